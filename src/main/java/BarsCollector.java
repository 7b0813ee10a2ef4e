import java.util.List;

/**
 * Collects the ask and the bid bars of one request, which may come on different threads.
 * isCompleted answers true once, to the caller that finds every needed list in, so the bars are
 * sent once.
 */
final class BarsCollector
{
	private final boolean _needAsks;
	private final boolean _needBids;
	private List<Bar> _askBars;
	private List<Bar> _bidBars;
	private boolean _isReported;
	
	public BarsCollector(boolean needAsks, boolean needBids)
	{
		_needAsks = needAsks;
		_needBids = needBids;
	}
	
	public synchronized List<Bar> getAskBars()
	{
		return _askBars;
	}
	
	public synchronized void setAskBars(List<Bar> bars)
	{
		_askBars = bars;
	}
	
	public synchronized List<Bar> getBidBars()
	{
		return _bidBars;
	}
	
	public synchronized void setBidBars(List<Bar> bars)
	{
		_bidBars = bars;
	}
	
	public synchronized boolean isCompleted()
	{
		if (_isReported || (_needAsks && _askBars == null) || (_needBids && _bidBars == null))
			return false;
		
		_isReported = true;
		return true;
	}
}
