/*
 * Builds HistoryLoader on an IHistory made with java.lang.reflect.Proxy whose readBars calls first
 * throw, then finish incomplete, then deliver one bar. The IContext given to the loader answers
 * every call with that history. _loads counts readBars calls across every loader one test builds,
 * and _results keeps whatever reaches the IBarsListener, bars or exception. Each test therefore
 * checks both how many loads one request cost and that exactly one outcome came out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralix.api.IContext;
import com.dalralix.api.IHistory;
import com.dalralix.api.Instrument;
import com.dalralix.api.JFException;
import com.dalralix.api.LoadingDataListener;
import com.dalralix.api.LoadingProgressListener;
import com.dalralix.api.OfferSide;
import com.dalralix.api.Period;
import com.dalralix.api.Unit;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The retries of HistoryLoader, against a history whose loads fail a given number of times.
 */
class HistoryLoaderTest
{
	private int _loads;
	private final List<Object> _results = new ArrayList<Object>();
	
	/** The first failures loads throw a JFException; then incomplete ones finish incomplete, the next with a bar. */
	private HistoryLoader loader(int failures, int incomplete)
	{
		// Only getBarStart and readBars do anything here: getBarStart hands back its second
		// argument unchanged, and every other method returns null. readBars gets its progress
		// listener as the last argument and its data listener as the one before it.
		IHistory history = (IHistory)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHistory.class }, (proxy, method, args) -> {
			if (method.getName().equals("getBarStart"))
				return args[1];
			if (!method.getName().equals("readBars"))
				return null;
			LoadingProgressListener progress = (LoadingProgressListener)args[args.length - 1];
			// _loads is raised before the comparison, so with failures at 9 calls one to nine
			// throw and call ten is the first that can go further.
			if (++_loads <= failures)
				throw new JFException("failed load " + _loads);
			// A load finishing with false counts as incomplete. After that comes a bar with open
			// 1, close 2, low 0.5, high 3 and volume 0.25, as the assertions below read it back.
			if (_loads <= failures + incomplete)
				progress.loadingFinished(false, 0, 0, 0);
			else
			{
				((LoadingDataListener)args[args.length - 2]).newBar(Instrument.EURUSD, null, OfferSide.BID, 60000, 1, 2, 0.5, 3, 0.25);
				progress.loadingFinished(true, 0, 0, 0);
			}
			return null;
		});
		return new HistoryLoader((IContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IContext.class },
				(proxy, method, args) -> history));
	}
	
	private IBarsListener listener()
	{
		return new IBarsListener()
		{
			public void onBars(List<Bar> bars)
			{
				_results.add(bars);
			}
			
			public void onError(Exception exception)
			{
				_results.add(exception);
			}
		};
	}
	
	@Test
	void failedLoadsAreRetried() throws Exception
	{
		Period period = Period.createCustomPeriod(Unit.Minute, 1);
		loader(9, 1).requestHistory(Instrument.EURUSD, period, OfferSide.BID, 10, 120000L, listener());
		// Nine failures plus one incomplete load plus the successful one give 11 loads.
		assertEquals(11, _loads);
		assertEquals(1, _results.size());
		Bar bar = ((List<Bar>)_results.get(0)).get(0);
		// The 0.25 given to newBar comes back as 250000 in Convert.toVolume's unit.
		assertEquals(250000, bar.getVolume());
		assertEquals(3, bar.getHigh());
		assertEquals(0.5, bar.getLow());
		assertEquals(2, bar.getClose());
	}
	
	@Test
	void tenFailedRetriesEndInAnError() throws Exception
	{
		loader(11, 0).requestHistory(Instrument.EURUSD, Period.createCustomPeriod(Unit.Hour, 1), OfferSide.ASK, 0L, 7200000L, listener());
		// The first load and ten retries all throw, 11 loads in all, and then onError gets a
		// JFException.
		assertEquals(11, _loads);
		assertEquals(1, _results.size());
		assertTrue(_results.get(0) instanceof JFException);
	}
	
	@Test
	void loadsThatKeepFinishingIncompleteEndInAnError() throws Exception
	{
		loader(0, 100).requestHistory(Instrument.EURUSD, Period.createCustomPeriod(Unit.Hour, 1), OfferSide.BID, 0L, 7200000L, listener());
		// Both loaders share _loads and _results, so the counts below add up over the two
		// requests.
		loader(0, 100).requestHistory(Instrument.EURUSD, Period.createCustomPeriod(Unit.Minute, 1), OfferSide.BID, 10, 120000L, listener());
		// Each request stops after 11 loads that all finish incomplete: 2 × 11 = 22, and each ends
		// with one error.
		assertEquals(22, _loads);
		assertEquals(2, _results.size());
		assertTrue(_results.get(0) instanceof JFException && _results.get(1) instanceof JFException);
	}
}
