// Stand-in: the history of the com.dalralix.api stand-in.
package com.dalralix.api;

public interface IHistory
{
	long getBarStart(Period period, long time) throws JFException;

	long getPreviousBarStart(Period period, long time) throws JFException;

	/** Shift 0 is the forming bar, 1 the last formed one. */
	IBar getBar(Instrument instrument, Period period, OfferSide side, int shift) throws JFException;

	/** The bar at time and numberOfCandlesBefore - 1 before it, then numberOfCandlesAfter after it. */
	void readBars(Instrument instrument, Period period, OfferSide side, Filter filter, int numberOfCandlesBefore,
			long time, int numberOfCandlesAfter, LoadingDataListener listener,
			LoadingProgressListener progressListener) throws JFException;

	void readBars(Instrument instrument, Period period, OfferSide side, long from, long to,
			LoadingDataListener listener, LoadingProgressListener progressListener) throws JFException;

	void readTicks(Instrument instrument, long from, long to, LoadingDataListener listener,
			LoadingProgressListener progressListener) throws JFException;
}
