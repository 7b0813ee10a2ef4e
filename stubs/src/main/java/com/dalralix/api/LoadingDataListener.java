// Stand-in: receives the ticks and bars that the com.dalralix.api stand-in's history loads.
package com.dalralix.api;

public interface LoadingDataListener
{
	void newTick(Instrument instrument, long time, double ask, double bid, double askVol, double bidVol);

	void newBar(Instrument instrument, Period period, OfferSide side, long time, double open, double close,
			double low, double high, double vol);
}
