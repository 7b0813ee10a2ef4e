/*
 * Takes the ticks one load returns, or the exception that ended it.
 */
import java.util.List;

interface ITicksListener
{
	void onTicks(List<Tick> ticks);
	
	void onError(Exception exception);
}
