/**
 * Holds a date-range history request, adding start and end times to the shared request fields;
 * toString prints instrument, period, side and both times.
 */
final class DateRangeHistoryRequest extends HistoryRequest
{
	private long _startDate;
	private long _endDate;
	
	public long getStartDate()
	{
		return _startDate;
	}
	
	public void setStartDate(long date)
	{
		_startDate = date;
	}
	
	public long getEndDate()
	{
		return _endDate;
	}
	
	public void setEndDate(long date)
	{
		_endDate = date;
	}
	
	@Override
	public String toString()
	{
		return String.format(
			"%s %s %s %d - %d",
			getInstrument().toString(),
			getPeriod().toString(),
			getSide().toString(),
			getStartDate(),
			getEndDate()
			);
	}
}
