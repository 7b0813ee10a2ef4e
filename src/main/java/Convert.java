/*
 * Static helpers that turn caller text and numbers into platform types: US-locale number parsing
 * and formatting, quote method codes, volume scaling, and lookups of time zones, instruments and
 * periods, with unknown names turned into exceptions naming the value.
 */
import com.dalralix.api.Instrument;
import com.dalralix.api.JFTimeZone;
import com.dalralix.api.Period;
import com.dalralix.api.Unit;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

final class Convert
{
	private static final NumberFormat _numberFormat;
	
	/**
	 * US locale fixes '.' as the decimal separator; with at least five fraction digits, 1.5
	 * formats as 1.50000.
	 */
	static
	{
		_numberFormat = NumberFormat.getNumberInstance(Locale.US);
		_numberFormat.setMinimumFractionDigits(5); 
	}
	
	public static double toDouble(String value) throws ParseException
	{
		return _numberFormat.parse(value).doubleValue();
	}
	
	public static String toString(double value)
	{
		return _numberFormat.format(value);
	}
	
	/**
	 * 1 maps to ASK, 2 to BID, and any other code, such as 0 or 3, to LAST.
	 */
	public static GetQuotesMethod toGetQuotesMethod(int value)
	{
		switch (value)
		{
			case 1:
				return GetQuotesMethod.ASK;
			case 2:
				return GetQuotesMethod.BID;
			default:
				return GetQuotesMethod.LAST;
		}
	}

	/**
	 * Scales by one million and rounds, so 0.5 becomes 500000 and 1.2345678 becomes 1234568.
	 */
	public static long toVolume(double quantity)
	{
		return Math.round(quantity * 1000000);
	}
	
	public static JFTimeZone toTimeZone(String value) throws Exception
	{
		try
		{
			return JFTimeZone.valueOf(value);
		}
		catch(Exception ex)
		{
			throw new Exception("Unknown time zone: " + value);
		}
	}
	
	public static Instrument toInstrument(String value) throws Exception
	{
		Instrument instrument = Instrument.fromString(value);
	
		if(instrument == null) 
		{
			throw new Exception("Unknown symbol " + value);
		}
		
		return instrument;
	}

	/**
	 * parseInt and valueOf throw on malformed or unknown input; interval "5" with a valid unit
	 * name yields a custom period of five such units.
	 */
	public static Period toPeriod(String unit, String interval, String timeZone) throws Exception
	{
		int barSize = Integer.parseInt(interval);
		Unit periodicity = Unit.valueOf(unit);
		
		return Period.createCustomPeriod(periodicity, barSize);
	}
}
