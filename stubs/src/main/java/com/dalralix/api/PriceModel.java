// Stand-in: the one deterministic price model of the com.dalralix.api stand-in. A price is a sum of
// waves over the instrument's price level, a function of the instrument and the time alone; the
// ask lies one pip above the bid. Ticks fall at a fixed step (the feed step setting).
package com.dalralix.api;

public final class PriceModel
{
	private static final int DepthLevels = 3;
	private static final int MaxSamplesPerBar = 600;

	public static long step()
	{
		return Settings.getLong("feed.step.ms");
	}

	/** The time of the last tick at or before time. */
	public static long tickTime(long time)
	{
		return time - Math.floorMod(time, step());
	}

	/** Points are tenths of a pip. */
	private static long scale(Instrument instrument)
	{
		return Math.round(10 / instrument.getPipValue());
	}

	public static double price(Instrument instrument, OfferSide side, long time)
	{
		double t = time / 1000.0;
		double phase = instrument.ordinal() * 1.3;
		double wave = 0.004 * Math.sin(t * 2 * Math.PI / 86400 + phase)
				+ 0.0015 * Math.sin(t * 2 * Math.PI / 3600 + 2 * phase)
				+ 0.0004 * Math.sin(t * 2 * Math.PI / 300 + 3 * phase)
				+ 0.0001 * Math.sin(t * 2 * Math.PI / 7 + phase);
		long mid = Math.round(instrument.basePrice * (1 + wave) * scale(instrument));
		return (mid + (side == OfferSide.ASK ? 5 : -5)) / (double)scale(instrument);
	}

	/** In millions. */
	static double volume(Instrument instrument, long time)
	{
		return 1 + Math.floorMod(time / 1000 * 7 + instrument.ordinal() * 3, 10) * 0.25;
	}

	public static ITick tick(Instrument instrument, long time)
	{
		Tick tick = new Tick();
		tick.time = time;
		double scale = scale(instrument);
		long ask = Math.round(price(instrument, OfferSide.ASK, time) * scale);
		long bid = Math.round(price(instrument, OfferSide.BID, time) * scale);
		// each level lies one pip (10 points) further from the best price
		for (int level = 0; level < DepthLevels; level++)
		{
			tick.asks[level] = (ask + level * 10) / scale;
			tick.bids[level] = (bid - level * 10) / scale;
			tick.askVolumes[level] = volume(instrument, time + level * 1000) * (level + 1);
			tick.bidVolumes[level] = volume(instrument, time + level * 1000 + 500) * (level + 1);
		}
		return tick;
	}

	/** The bar of the samples in [start, end): open first, close last, high and low the extremes. */
	static IBar bar(Instrument instrument, OfferSide side, long start, long end)
	{
		long step = step();
		long stride = step * Math.max(1, (end - start) / step / MaxSamplesPerBar);
		Bar bar = new Bar();
		bar.time = start;
		bar.open = price(instrument, side, start);
		bar.high = bar.open;
		bar.low = bar.open;
		for (long t = start; t < end; t += stride)
		{
			bar.close = price(instrument, side, t);
			bar.high = Math.max(bar.high, bar.close);
			bar.low = Math.min(bar.low, bar.close);
			bar.volume += volume(instrument, t) * stride / step;
		}
		return bar;
	}

	private static final class Tick implements ITick
	{
		long time;
		final double[] asks = new double[DepthLevels];
		final double[] bids = new double[DepthLevels];
		final double[] askVolumes = new double[DepthLevels];
		final double[] bidVolumes = new double[DepthLevels];

		public long getTime() { return time; }
		public double getAsk() { return asks[0]; }
		public double getBid() { return bids[0]; }
		public double getAskVolume() { return askVolumes[0]; }
		public double getBidVolume() { return bidVolumes[0]; }
		public double[] getAsks() { return asks; }
		public double[] getBids() { return bids; }
		public double[] getAskVolumes() { return askVolumes; }
		public double[] getBidVolumes() { return bidVolumes; }
	}

	private static final class Bar implements IBar
	{
		long time;
		double open, high, low, close, volume;

		public long getTime() { return time; }
		public double getOpen() { return open; }
		public double getHigh() { return high; }
		public double getLow() { return low; }
		public double getClose() { return close; }
		public double getVolume() { return volume; }
	}
}
