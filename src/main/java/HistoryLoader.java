/*
 * Reads bar and tick history through the strategy context and hands results to listener callbacks.
 * Each public bar request fills a request object and passes it to loadHistorySafe, which picks the
 * bar-count or date-range loader by the request's runtime type and retries start failures. Loaders
 * clamp the end time to the last formed bar and collect bars from readBars. When loading finishes,
 * they append the still-forming bar if it is newer and call onBars. An incomplete load re-enters
 * loadHistorySafe with the same request. Request failures reach the listener's onError rather than
 * propagating to the caller.
 */
import com.dalralix.api.Filter;
import com.dalralix.api.IBar;
import com.dalralix.api.IContext;
import com.dalralix.api.IHistory;
import com.dalralix.api.Instrument;
import com.dalralix.api.JFException;
import com.dalralix.api.LoadingDataListener;
import com.dalralix.api.LoadingProgressListener;
import com.dalralix.api.OfferSide;
import com.dalralix.api.Period;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HistoryLoader
{
	private static final Logger _log = LoggerFactory.getLogger(HistoryLoader.class);
	/**
	 * Null when built before a strategy started; every request method then replies with an empty
	 * list at once.
	 */
	private final IContext _context;

	public HistoryLoader(IContext context)
	{
		_context = context;
	}
	
	/**
	 * Both ends are snapped to their bar start before loading, e.g. with hourly bars 10:37 becomes
	 * 10:00.
	 */
	public void requestHistory(Instrument instrument, Period period, OfferSide side, long from, long to, IBarsListener listener)
	{
		try
		{
			ArrayList<Bar> bars = new ArrayList<Bar>();
			if(_context == null)
			{
				listener.onBars(bars);
				return;
			}
	
			IHistory history = _context.getHistory();
			DateRangeHistoryRequest request = new DateRangeHistoryRequest();
			request.setHistory(history);
			request.setInstrument(instrument);
			request.setPeriod(period);
			request.setSide(side);
			request.setStartDate(history.getBarStart(period, from));
			request.setEndDate(history.getBarStart(period, to));
			request.setListener(listener);
		
			loadHistorySafe(request);
		}
		catch(Exception exception)
		{
			// Catches failures from getHistory or getBarStart while building the request; load
			// failures are handled inside loadHistorySafe.
			listener.onError(exception);
		}
	}
	
	/**
	 * Unlike the range variant, the date is stored raw and only snapped to a bar start inside the
	 * bar-count loader.
	 */
	public void requestHistory(
			Instrument instrument, 
			Period period, 
			OfferSide side, 
			int barsCount, 
			long date, 
			IBarsListener listener)
	{
		try
		{
			if(_context == null)
			{
				listener.onBars(new ArrayList<Bar>());
				return;
			}

			BarsCountHistoryRequest request = new BarsCountHistoryRequest();
			request.setHistory(_context.getHistory());
			request.setInstrument(instrument);
			request.setPeriod(period);
			request.setSide(side);
			request.setBarsCount(barsCount);
			request.setDate(date);
			request.setListener(listener);

			loadHistorySafe(request);
		}
		catch(Exception exception)
		{
			listener.onError(exception);
		}
	}

	/**
	 * A JFException thrown while starting a load is retried, up to MaxRetries. Any other
	 * exception goes straight to onError. An incomplete async load counts a retry too and re-enters
	 * here with the same request object, so the retry count carries over.
	 */
	private void loadHistorySafe(HistoryRequest request)
	{
		boolean isCompleted = false;
		
		// Completion here means the load was started without throwing; the bars themselves reach
		// the listener later from loadingFinished.
		while(!isCompleted)
		{
			try 
			{
				if(request instanceof BarsCountHistoryRequest)
				{
					loadHistoryAsync((BarsCountHistoryRequest)request);
				}
				else
				{
					loadHistoryAsync((DateRangeHistoryRequest)request);
				}
				
				isCompleted = true;
			}
			catch (JFException e)
			{	
				// Retries immediately, with no pause, and the count is shared with retries for
				// incomplete loads.
				if(request.nextRetry())
				{
					_log.debug(String.format("History request failed, retrying %d: %s ", 
							request.getRetriesCount(), e.getMessage()));
				}
				else
				{
					_log.debug("History request failed: " + e.getMessage());
					request.getListener().onError(e);
					isCompleted = true;
				}
			}
			catch (Exception e)
			{	
				request.getListener().onError(e);
				isCompleted = true;
			}
		} 
	}
	
	/**
	 * Loads barsCount bars with the request date as end date, clamped to the last formed bar.
	 */
	private void loadHistoryAsync(final BarsCountHistoryRequest request)
			throws Exception
	{
		final IHistory history = request.getHistory();

		long normalizedDate = history.getBarStart(request.getPeriod(),
				request.getDate());
		// Shift 1 is taken as the last formed bar; shift 0, read later, as the bar still forming.
		IBar lastFormedBar = history.getBar(request.getInstrument(),
				request.getPeriod(), request.getSide(), 1);

		if (lastFormedBar != null)
		{
			long currentBarTime = history.getBarStart(request.getPeriod(),
					lastFormedBar.getTime());

			// A date later than the last formed bar is pulled back to it, e.g. a request for 15:00
			// with the last formed hourly bar at 13:00 loads up to 13:00.
			if (normalizedDate > currentBarTime)
			{
				normalizedDate = currentBarTime;
			}
		}

		final ArrayList<Bar> bars = new ArrayList<Bar>();
		// Capacity hint only; the list still grows past 100 bars.
		bars.ensureCapacity(100);
		_log.debug(String.format("Loading bars... %s (end date: %d)",
				request, normalizedDate));

		history.readBars(request.getInstrument(), request.getPeriod(),
				request.getSide(), Filter.NO_FILTER, request.getBarsCount(),
				normalizedDate, 10, new LoadingDataListener()
				{
					public void newTick(Instrument instrument, long time,
							double ask, double bid, double askVol,
							double bidVol)
					{
					}

					public void newBar(Instrument instrument, Period period,
							OfferSide side, long time, double open,
							double close, double low, double high, double vol)
					{
						bars.add(new Bar(time, open, high, low, close, vol));
					}
				}, new LoadingProgressListener()
				{
					public void dataLoaded(long start, long end,
							long currentPosition, String information)
					{
					}

					public void loadingFinished(boolean allDataLoaded,
							long start, long end, long currentPosition)
					{
						// The forming bar is appended only when it is newer than the last loaded
						// bar, so it is not added twice; an empty result gets nothing appended.
						if (allDataLoaded)
						{
							try
							{
								IBar currentBar = history.getBar(
										request.getInstrument(),
										request.getPeriod(),
										request.getSide(), 0);
								if (currentBar != null && bars.size() > 0)
								{
									Bar lastBar = bars.get(bars.size() - 1);

									if (lastBar.getTime() < currentBar.getTime())
									{
										bars.add(new Bar(currentBar));
									}
								}
							} catch (Exception ex)
							{
								// Failing to read the forming bar is only logged; the loaded bars
								// are still delivered.
								_log.debug(ex.toString());
							}

							request.getListener().onBars(bars);
						} else if (request.nextRetry())
						{
							_log.debug("Load failed. Retrying...");
							loadHistorySafe(request);
						} else
						{
							// Reached once nextRetry returns false, i.e. after the request's
							// shared retry budget is used up.
							request.getListener().onError(new JFException("History load failed: not all data loaded."));
						}
					}

					public boolean stopJob()
					{
						// Returning false lets the load run to completion.
						return false;
					}
				});
	}

	/**
	 * Same flow as the bar-count loader, but reads a time span and may move the start so the span
	 * is never empty.
	 */
	private void loadHistoryAsync(final DateRangeHistoryRequest request)
			throws Exception
	{
		final IHistory history = request.getHistory();

		long endDate = request.getEndDate();
		IBar lastFormedBar = history.getBar(request.getInstrument(),
				request.getPeriod(), request.getSide(), 1);

		if (lastFormedBar != null)
		{
			long lastBarTime = history.getBarStart(request.getPeriod(),
					lastFormedBar.getTime());

			if (endDate > lastBarTime)
			{
				endDate = lastBarTime;
			}
		}

		long startDate = request.getStartDate();

		// If clamping pulled the end before the start, the start moves one bar before the end,
		// e.g. hourly bars from 14:00 with the end clamped to 12:00 load 11:00 to 12:00.
		if (startDate > endDate)
		{
			startDate = history.getPreviousBarStart(request.getPeriod(),
					endDate);
		}

		final ArrayList<Bar> bars = new ArrayList<Bar>();
		bars.ensureCapacity(100);
		_log.debug(String.format(
				"Loading bars... %s (start date: %d, end date: %d)", request,
				startDate, endDate));

		history.readBars(request.getInstrument(), request.getPeriod(),
				request.getSide(), startDate, endDate, new LoadingDataListener()
				{
					public void newTick(Instrument instrument, long time,
							double ask, double bid, double askVol,
							double bidVol)
					{
					}

					public void newBar(Instrument instrument, Period period,
							OfferSide side, long time, double open,
							double close, double low, double high, double vol)
					{
						bars.add(new Bar(time, open, high, low, close, vol));
					}
				}, new LoadingProgressListener()
				{
					public void dataLoaded(long start, long end,
							long currentPosition, String information)
					{
					}

					public void loadingFinished(boolean allDataLoaded,
							long start, long end, long currentPosition)
					{
						if (allDataLoaded)
						{
							try
							{
								IBar currentBar = history.getBar(
										request.getInstrument(),
										request.getPeriod(),
										request.getSide(), 0);
								if (currentBar != null && bars.size() > 0)
								{
									Bar lastBar = bars.get(bars.size() - 1);

									if (lastBar.getTime() < currentBar.getTime())
									{
										bars.add(new Bar(currentBar));
									}
								}
							} catch (Exception ex)
							{
								_log.debug(ex.toString());
							}

							request.getListener().onBars(bars);
						} else if (request.nextRetry())
						{
							_log.debug("Load failed. Retrying...");
							loadHistorySafe(request);
						} else
						{
							request.getListener().onError(new JFException("History load failed: not all data loaded."));
						}
					}

					public boolean stopJob()
					{
						return false;
					}
				});
	}

	/**
	 * Ticks are not retried: loadingFinished delivers whatever arrived, whether or not all data
	 * loaded. Only exceptions thrown while starting reach onError, and from and to are passed on
	 * unsnapped.
	 */
	public void requestTicks(final Instrument instrument, long from, long to, final ITicksListener listener)
	{
		try
		{
			final ArrayList<Tick> ticks = new ArrayList<Tick>();

			if(_context == null)
			{
				listener.onTicks(ticks);
				return;
			}
			
			_log.debug(String.format("Loading ticks... %s (start date: %d, end date: %d)", 
					instrument, from, to));
			ticks.ensureCapacity(10000);
			
			_context.getHistory().readTicks(instrument, from, to, new LoadingDataListener()
			{
				public void newTick(Instrument instrument, long time, double ask, double bid, double askVol, double bidVol)
				{
					ticks.add(new Tick(time, ask, askVol, bid, bidVol));
				}
				
				public void newBar(Instrument instrument, Period period, OfferSide side, long time, 
									double open, double close, double low, double high, double vol) {}
			}, new LoadingProgressListener()
			{
				public void dataLoaded(long start, long end, long currentPosition, String information) {}
				public void loadingFinished(boolean allDataLoaded, long start, long end, long currentPosition)
				{
					listener.onTicks(ticks);
				}

				public boolean stopJob() { return false; }
			});
		}
		catch(Exception ex)
		{
			listener.onError(ex);
		}
	}
}
