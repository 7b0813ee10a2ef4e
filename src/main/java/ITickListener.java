/*
 * Takes every tick EmptyStrategy is given, whatever its instrument.
 */
import com.dalralix.api.ITick;
import com.dalralix.api.Instrument;

interface ITickListener
{
	void onTick(Instrument instrument, ITick tick);
}
