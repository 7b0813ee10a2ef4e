/**
 * Holds a bar-count history request: how many bars to read and the date the loader uses as end
 * date, plus a log-friendly summary from toString.
 */
final class BarsCountHistoryRequest extends HistoryRequest
{
	private long _date;
	private int _barsCount;

	public long getDate()
	{
		return _date;
	}
	
	public void setDate(long date)
	{
		_date = date;
	}
	
	public int getBarsCount()
	{
		return _barsCount;
	}
	
	public void setBarsCount(int count)
	{
		_barsCount = count;
	}
	
	@Override
	public String toString()
	{
		return String.format(
			"%s %s %s %d (date: %d)",
			getInstrument().toString(),
			getPeriod().toString(),
			getSide().toString(),
			getBarsCount(),
			getDate()
			);
	}
}
