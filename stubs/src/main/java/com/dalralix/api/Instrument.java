// Stand-in: the instruments of the com.dalralix.api stand-in, each with its pip value and the
// price level of the stand-in's price model.
package com.dalralix.api;

public enum Instrument
{
	EURUSD("EUR/USD", 0.0001, 1.085),
	GBPUSD("GBP/USD", 0.0001, 1.27),
	AUDUSD("AUD/USD", 0.0001, 0.66),
	USDCHF("USD/CHF", 0.0001, 0.88),
	USDJPY("USD/JPY", 0.01, 150.0);

	private final String _name;
	private final double _pipValue;
	final double basePrice;

	Instrument(String name, double pipValue, double basePrice)
	{
		_name = name;
		_pipValue = pipValue;
		this.basePrice = basePrice;
	}

	public double getPipValue()
	{
		return _pipValue;
	}

	/** Null when no instrument has that name. */
	public static Instrument fromString(String name)
	{
		for (Instrument instrument : values())
		{
			if (instrument._name.equals(name))
				return instrument;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
