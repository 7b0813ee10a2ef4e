/*
 * Takes the bars one load returns, or the exception that ended it.
 */
import java.util.List;

interface IBarsListener
{
	void onBars(List<Bar> bars);
	
	void onError(Exception exception);
}
