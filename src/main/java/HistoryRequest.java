/*
 * Base for history requests, carrying instrument, period, offer side, history source, result
 * listener and a retry counter shared by every attempt on the same request object. HistoryLoader
 * fills it through setters and reads it during loading.
 */
import com.dalralix.api.IHistory;
import com.dalralix.api.Instrument;
import com.dalralix.api.OfferSide;
import com.dalralix.api.Period;

abstract class HistoryRequest
{
	//max number of retries on history request
	final int MaxRetries = 10;

	private Instrument _instrument;
	private Period _period;
	private OfferSide _side;
	private IBarsListener _listener;
	private IHistory _history;
	/**
	 * Starts at 0 and is never reset, so one request gets at most MaxRetries retries across all
	 * its attempts.
	 */
	private int _retriesCount;

	public Instrument getInstrument()
	{
		return _instrument;
	}

	public void setInstrument(Instrument instrument)
	{
		_instrument = instrument;
	}

	public Period getPeriod()
	{
		return _period;
	}

	public void setPeriod(Period period)
	{
		_period = period;
	}

	public OfferSide getSide()
	{
		return _side;
	}

	public void setSide(OfferSide side)
	{
		_side = side;
	}

	public IBarsListener getListener()
	{
		return _listener;
	}

	public void setListener(IBarsListener listener)
	{
		_listener = listener;
	}

	public IHistory getHistory()
	{
		return _history;
	}

	public void setHistory(IHistory history)
	{
		_history = history;
	}

	public int getRetriesCount()
	{
		return _retriesCount;
	}

	/**
	 * Counts the attempt before checking, so calls one through ten return true and the eleventh
	 * returns false.
	 */
	public boolean nextRetry()
	{
		_retriesCount++;
		if (_retriesCount <= MaxRetries)
		{
			return true;
		}

		return false;
	}
}
