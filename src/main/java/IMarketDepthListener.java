/*
 * Takes each depth level that EmptyStrategy fires from a subscribed instrument's tick.
 */
import com.dalralix.api.Instrument;

interface IMarketDepthListener
{
	void onMarketDepth(Instrument instrument, boolean isAsk, MarketDepthItem item);
}
