// Stand-in: the history of the com.dalralix.api stand-in, read from its price model. Only formed
// bars and past ticks are loaded, on the caller's thread.
package com.dalralix.api;

final class History implements IHistory
{
	public long getBarStart(Period period, long time)
	{
		return time - Math.floorMod(time, period.getInterval());
	}

	public long getPreviousBarStart(Period period, long time)
	{
		return getBarStart(period, time) - period.getInterval();
	}

	public IBar getBar(Instrument instrument, Period period, OfferSide side, int shift)
	{
		long now = System.currentTimeMillis();
		long start = getBarStart(period, now) - shift * period.getInterval();
		return PriceModel.bar(instrument, side, start, shift == 0 ? now + 1 : start + period.getInterval());
	}

	public void readBars(Instrument instrument, Period period, OfferSide side, Filter filter, int numberOfCandlesBefore,
			long time, int numberOfCandlesAfter, LoadingDataListener listener, LoadingProgressListener progressListener)
	{
		long at = getBarStart(period, time);
		readBars(instrument, period, side, at - (numberOfCandlesBefore - 1) * period.getInterval(),
				at + numberOfCandlesAfter * period.getInterval(), listener, progressListener);
	}

	public void readBars(Instrument instrument, Period period, OfferSide side, long from, long to,
			LoadingDataListener listener, LoadingProgressListener progressListener)
	{
		long interval = period.getInterval();
		long first = getBarStart(period, from);
		if (first < from)
			first += interval;
		long last = Math.min(getBarStart(period, to), getPreviousBarStart(period, System.currentTimeMillis()));
		for (long start = first; start <= last; start += interval)
		{
			IBar bar = PriceModel.bar(instrument, side, start, start + interval);
			listener.newBar(instrument, period, side, start, bar.getOpen(), bar.getClose(), bar.getLow(), bar.getHigh(),
					bar.getVolume());
		}
		progressListener.loadingFinished(true, from, to, last);
	}

	public void readTicks(Instrument instrument, long from, long to, LoadingDataListener listener,
			LoadingProgressListener progressListener)
	{
		long step = PriceModel.step();
		long last = Math.min(to, System.currentTimeMillis());
		for (long time = -Math.floorDiv(-from, step) * step; time <= last; time += step)
		{
			ITick tick = PriceModel.tick(instrument, time);
			listener.newTick(instrument, time, tick.getAsk(), tick.getBid(), tick.getAskVolume(), tick.getBidVolume());
		}
		progressListener.loadingFinished(true, from, to, last);
	}
}
