/*
 * Serves one client socket as a bridge to a trading strategy. run reads length-prefixed ASCII
 * requests, and processRequest splits each one on ';' and dispatches it by its first field.
 * Replies and pushed events go back through writeToSocket with a four-byte length prefix.
 * Subscribe requests register the handler as a tick, order, market depth, message or
 * connection-status listener, so later callbacks on other threads write to the same socket,
 * serialized by a lock on the output stream. History requests reply asynchronously from loader
 * callbacks, and an optional timer pushes account updates, while disconnect removes every
 * listener, stops the timer and closes the socket once the read loop ends.
 */
import com.dalralix.api.IAccount;
import com.dalralix.api.IMessage;
import com.dalralix.api.IOrder;
import com.dalralix.api.ITick;
import com.dalralix.api.Instrument;
import com.dalralix.api.OfferSide;
import com.dalralix.api.Period;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RequestHandler implements Runnable, ITickListener, IOrderListener, IMarketDepthListener, IMessageListener, IConnectionStatusListener
{
	/**
	 * Read timeout in milliseconds; a client that sends nothing, not even a heartbeat, for 60
	 * seconds makes read throw SocketTimeoutException and ends the session.
	 */
	private static final int SocketTimeout = 60000;
	/**
	 * Delay and period in milliseconds for the account-update timer, so the first AccountUpdate
	 * arrives 4 seconds after subscribing and then every 4 seconds.
	 */
	private static final long UpdateAccountInterval = 4000;

	private static final Logger _log = LoggerFactory.getLogger(RequestHandler.class);

	/**
	 * Shared by all handlers; each constructor takes the next value, so the first connection is
	 * numbered 1, and that number tags every log line of the session.
	 */
	private static final AtomicInteger _lastConnectionNumber = new AtomicInteger(0);

	private final Socket _client;
	private final Connector _connector;
	private final EmptyStrategy _strategy;
	private final int _connectionNumber;
	/**
	 * Fetched on first write and then used as the lock that keeps replies from the reader thread,
	 * listener callbacks and the timer from interleaving on the wire.
	 */
	private OutputStream _outputStream;
	/**
	 * Null until account updates are requested; a repeated request cancels the old timer and
	 * replaces it.
	 */
	private Timer _accountUpdatesTimer;

	/**
	 * Also gates datafeed messages, which are forwarded only once ticks were subscribed.
	 */
	private boolean _isSubscribedToTicks;
	/**
	 * Also gates broker messages; set by SubscribeOrders and by CancelOrder.
	 */
	private boolean _isSubscribedToOrders;
	private boolean _isSubscribedToMarketDepth;
	private boolean _isSubscribedToMessages;
	private boolean _isSubscribedToConnectionStatus;

	public RequestHandler(Socket client, Connector connector)
	{
		_client = client;
		_connector = connector;
		_strategy = _connector.getStrategy();
		_connectionNumber = _lastConnectionNumber.incrementAndGet();
	}

	@Override
	public void run()
	{
		try
		{
			// Applies to every read below, including the length byte, so idle time between
			// requests counts against the timeout.
			_client.setSoTimeout(SocketTimeout);
			InputStream inStream = _client.getInputStream();
			for (;;)
			{
				if (!_client.isConnected())
					break;

				// read request length (a single byte)
				int inReqLen = inStream.read();
				// A return of -1 means end of stream and 0 is an empty frame; both end the
				// session, and a single length byte caps a request at 255 bytes.
				if (inReqLen <= 0)
					break;

				byte[] requestBytes = new byte[inReqLen];
				int pos = 0;
				// read may return fewer bytes than asked, so the loop keeps reading until the
				// frame is full; a stream that ends early breaks out with pos short of inReqLen.
				while (pos < inReqLen)
				{
					int bytesRead = inStream.read(requestBytes, pos, inReqLen - pos);
					if (bytesRead <= 0)
						break;

					pos += bytesRead;
				}

				// A partial frame cannot be parsed, so the session ends rather than waiting for
				// the rest.
				if (pos != inReqLen)
					break;

				String request = new String(requestBytes, "US-ASCII");
				// Bare heartbeats only keep the read timeout from expiring; they get no reply and
				// are not logged.
				if (isHeartbeatRequest(request))
					continue;

				logDebug("Processing request: " + request);
				try
				{
					// Close returns from inside the try, so the finally block below still runs
					// disconnect.
					if (isCloseRequest(request))
						return;
					processRequest(request);
				}
				catch (Exception e)
				{
					// A failed request sends "Error;" plus the exception message and the loop
					// continues with the next request, so one bad request does not drop the
					// connection.
					logException("Failed to process request: '" + request + "'.", e);
					sendExceptionToSocket(e);
				}
			}
		}
		catch (SocketException e)
		{
			logException("Socket error in request handler", e);
		}
		catch (SocketTimeoutException e)
		{
			logException("Socket timed out in request handler.", e);
		}
		catch (Exception ex)
		{
			// Any other failure ends the loop; the error is sent to the client only if the socket
			// still reports connected.
			logException("Unexpected exception in request handler.", ex);
			sendExceptionToSocketSafe(ex);
		}
		finally
		{
			// Runs on every exit path, including the Close return.
			disconnect();
		}
	}
	
	/**
	 * Can run more than once, from run's finally and from sendResult after a failed write, so each
	 * step tolerates repeats: listeners are removed whether or not they were added, and timer and
	 * close errors are swallowed.
	 */
	private void disconnect()
	{
		logDebug("Disconnected.");

		_strategy.removeTickListener(this);
		_strategy.removeOrderListener(this);
		_strategy.removeMessageListener(this);
		_strategy.removeMarketDepthListener(this);
		_connector.removeConnectionStatusListener(this);
		try
		{
			if (_accountUpdatesTimer != null)
				_accountUpdatesTimer.cancel();
		}
		catch (Exception ex)
		{}

		if (_client.isConnected())
		{
			try
			{
				_client.close();
			}
			catch (Exception ex)
			{}
		}
	}

	private void logDebug(String message)
	{
		_log.debug(String.format("Connection %d - %s", _connectionNumber, message));
	}

	private void logException(String message, Throwable exception)
	{
		// Puts the exception message and the full stack trace into one error entry.
		_log.error(String.format("Connection %d - %s Error: %s\r\n%s", _connectionNumber, message, exception.getMessage(), getStackTraceString(exception)));
	}

	/**
	 * Returns an empty string for null, otherwise the text printStackTrace writes into an
	 * in-memory writer.
	 */
	private static String getStackTraceString(Throwable exception)
	{
		if (exception == null)
			return "";

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try
		{
			exception.printStackTrace(pw);
			return sw.getBuffer().toString();
		}
		finally
		{
			try
			{
				sw.close();
				pw.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Error replies use the same framing as results, with the exception message after "Error;"; a
	 * null message becomes the text "null".
	 */
	private void sendExceptionToSocket(Throwable ex) throws Exception
	{
		writeToSocket("Error;" + ex.getMessage());
	}

	/**
	 * Used where the caller cannot propagate, such as loader callbacks; any failure while
	 * reporting is dropped.
	 */
	private void sendExceptionToSocketSafe(Throwable ex)
	{
		try
		{
			if (_client.isConnected())
				sendExceptionToSocket(ex);
		}
		catch (Exception e2)
		{
		}
	}

	private boolean isCloseRequest(String request)
	{
		return request.equalsIgnoreCase("Close");
	}

	private boolean isHeartbeatRequest(String request)
	{
		return request.equalsIgnoreCase("Heartbeat");
	}

	/**
	 * Field 0 selects the handler, compared ignoring case, and each handler checks its own field
	 * count. String.split drops trailing empty strings, so "Subscribe;" yields one field and fails
	 * its count check, and a request of only semicolons yields zero fields and hits the
	 * empty-request error.
	 */
	private void processRequest(String request) throws Exception
	{
		String[] requestParts = request.split(";");
		if (requestParts.length <= 0)
			throw new Exception("Empty request.");

		String command = requestParts[0];
		// run skips bare heartbeats before dispatch; this branch ignores heartbeats carrying extra
		// fields, such as "Heartbeat;x".
		if (command.equalsIgnoreCase("Heartbeat"))
		{
			return;
		}
		else if (command.equalsIgnoreCase("Subscribe"))
		{
			processSubscribeRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("Unsubscribe"))
		{
			processUnsubscribeRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("Ticks"))
		{
			processGetTicksRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("IsValidSymbol"))
		{
			processIsValidSymbol(requestParts);
		}
		else if (command.equalsIgnoreCase("ByCount"))
		{
			processGetHistoryByCountRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("ByDate"))
		{
			processGetHistoryByDateRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("SubmitOrder"))
		{
			processSubmitOrderRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("GetAccount"))
		{
			processGetAccountRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("GetOrders"))
		{
			processGetOrdersRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("CancelOrder"))
		{
			processCancelOrder(requestParts);
		}
		else if (command.equalsIgnoreCase("SubscribeOrders"))
		{
			processSubscribeOrdersRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("SubscribeMessages"))
		{
			processSubscribeMessagesRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("SubscribeMarketDepth"))
		{
			processSubscribeMarketDepthRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("UnsubscribeMarketDepth"))
		{
			processUnsubscribeMarketDepthRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("GetPipValue"))
		{
			processGetPipValueRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("GetPositions"))
		{
			processGetPositionsRequest(requestParts);
		}
		else if (command.equalsIgnoreCase("SubscribeConnectionStatus"))
		{
			processSubscribeConnectionStatus(requestParts);
		}

		else if (command.equalsIgnoreCase("SubscribeAccountUpdates"))
		{
			processSubscribeAccountUpdatesRequest(requestParts);
		}

		else if (command.equalsIgnoreCase("GetSupportedTimeFrames"))
		{
			processGetSupportedTimeFrames(requestParts);
		}
		else if (command.equalsIgnoreCase("Close"))
		{
			// run returns on a bare Close before dispatch, so only a Close with extra fields, such
			// as "Close;x", reaches this branch.
			assert (false);
		}
		else if (command.equalsIgnoreCase("Stop"))
		{
			// Terminates the whole JVM, which ends every other client connection as well.
			System.exit(0);
		}
		else
		{
			// Propagates to run's catch, which reports it to the client as an Error reply.
			throw new Exception("Unknown request command: '" + command + "'");
		}
	}

	/**
	 * Adds the tick listener only on the first Subscribe so subscribing more instruments does not
	 * register this handler twice; every call still subscribes the named instrument.
	 */
	private void processSubscribeRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for subscribe request.");

		if (!_isSubscribedToTicks)
		{
			_isSubscribedToTicks = true;
			_strategy.addTickListener(this);
		}

		_strategy.subscribeToInstrument(Convert.toInstrument(requestParts[1]));
	}

	/**
	 * Leaves the tick listener registered even when no instruments remain subscribed.
	 */
	private void processUnsubscribeRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for unsubscibe request.");

		_strategy.unsubscribeFromInstrument(Convert.toInstrument(requestParts[1]));
	}

	/**
	 * Same once-only listener pattern as ticks, but the symbol text is passed to the strategy
	 * unconverted.
	 */
	private void processSubscribeMarketDepthRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for market depth subscribe request.");

		if (!_isSubscribedToMarketDepth)
		{
			_isSubscribedToMarketDepth = true;
			_strategy.addMarketDepthListener(this);
		}

		_strategy.subscribeMarketDepth(requestParts[1]);
	}

	private void processUnsubscribeMarketDepthRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for market depth unsubscribe request.");

		_strategy.unsubscribeMarketDepth(requestParts[1]);
	}

	/**
	 * Takes no parameters, checks no field count and sends no direct reply; the timer runs on its
	 * own thread and calls processAccountUpdate every UpdateAccountInterval.
	 */
	private void processSubscribeAccountUpdatesRequest(String[] requestParts) throws Exception
	{
		final TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					processAccountUpdate();
				}
				catch (Exception e)
				{
					// Catching here matters because an exception escaping a TimerTask kills the
					// Timer's thread and stops all later updates.
					logException("An exception has occurred in processAccountUpdate.", e);
				}
			}
		};
		// Cancelling first leaves at most one account timer per handler.
		if (_accountUpdatesTimer != null)
			_accountUpdatesTimer.cancel();
		_accountUpdatesTimer = new Timer();
		_accountUpdatesTimer.schedule(task, UpdateAccountInterval, UpdateAccountInterval);
	}
	/**
	 * Replies asynchronously: requestTicks returns at once and the listener later sends the tick
	 * lines, or an Error reply on failure. Fields are instrument, then from and to times as longs.
	 */
	private void processGetTicksRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 4)
			throw new Exception("Invalid number of parameters for get ticks request");

		final Instrument instrument = Convert.toInstrument(requestParts[1]);
		long fromDate = Long.parseLong(requestParts[2]);
		long toDate = Long.parseLong(requestParts[3]);
		HistoryLoader historyLoader = _connector.createHistoryLoader();
		historyLoader.requestTicks(instrument, fromDate, toDate, new ITicksListener()
		{
			public void onTicks(List<Tick> ticks)
			{
				try
				{
					sendResult(addTicksToResult(ticks));
				}
				catch (Throwable ex)
				{
					logException("Send ticks failed", ex);
					sendExceptionToSocketSafe(ex);
				}
			}
			public void onError(Exception exception)
			{
				logException(String.format("Request %s ticks failed.", instrument), exception);
				sendExceptionToSocketSafe(exception);
			}
		});
	}

	/**
	 * Replies "true" or "false" depending on whether Instrument.fromString recognizes the symbol;
	 * unlike other handlers it does not go through Convert.
	 */
	private void processIsValidSymbol(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for is valid symbol request.");

		String symbol = requestParts[1];
		Instrument instrument = Instrument.fromString(symbol);
		if (instrument == null)
			writeToSocket("false");
		else
			writeToSocket("true");
	}

	/**
	 * Reply is a header line, then one "units;UNIT;" line per period; a period of 5 units of unit
	 * U gives the line "5;U;".
	 */
	private void processGetSupportedTimeFrames(String[] requestParts) throws Exception
	{
		if (requestParts.length != 1)
			throw new Exception("Invalid number of parameters for supported time frames request.");

		List<Period> supportedPeriods = Period.generateAllCompliantPeriods();
		StringBuilder sb = new StringBuilder("SupportedTimeFrames;\n");
		for (Period period : supportedPeriods)
		{
			sb.append(period.getNumOfUnits());
			sb.append(';');
			sb.append(period.getUnit().name());
			sb.append(";\n");
		}
		writeToSocket(sb.toString());
	}

	/**
	 * Fields: 1 instrument, 2 periodicity, 3 and 7 passed along with it to Convert.toPeriod, 4 bar
	 * count, 5 date, 6 quote method code. Tick, volume and range periodicities are refused before
	 * any other field is parsed.
	 */
	private void processGetHistoryByCountRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 8)
			throw new Exception("Invalid number of parameters for get history by count request.");

		String periodicity = requestParts[2];
		if (periodicity.equalsIgnoreCase("tick") || periodicity.equalsIgnoreCase("volume") || periodicity.equalsIgnoreCase("range"))
		{
			// tick history requests by count are not supported.
			throw new Exception("Load ticks by count is not supported.");
		}

		final Instrument instrument = Convert.toInstrument(requestParts[1]);
		final Period period = Convert.toPeriod(periodicity, requestParts[3], requestParts[7]);
		int barsCount = Integer.parseInt(requestParts[4]);
		long date = Long.parseLong(requestParts[5]);

		final GetQuotesMethod getQuotesMethod = Convert.toGetQuotesMethod(Integer.parseInt(requestParts[6]));
		HistoryLoader historyLoader = _connector.createHistoryLoader();
		// BID requests only bids, ASK only asks, and any other method both sides, which
		// addBarsToResult later averages.
		boolean needAsks = getQuotesMethod != GetQuotesMethod.BID;
		boolean needBids = getQuotesMethod != GetQuotesMethod.ASK;
		// Shared by both callbacks; each stores its side, and sendBars runs only once isCompleted
		// is true.
		final BarsCollector barsCollector = new BarsCollector(needAsks, needBids);
		_strategy.subscribeToInstrument(instrument);
		if (needAsks)
		{
			historyLoader.requestHistory(instrument, period, OfferSide.ASK, barsCount, date, new IBarsListener()
			{
				public void onBars(List<Bar> bars)
				{
					barsCollector.setAskBars(bars);
					if (barsCollector.isCompleted())
						sendBars(barsCollector, getQuotesMethod);
				}
				public void onError(Exception exception)
				{
					logException(String.format("Request %s %s failed.", instrument.toString(), period.toString()), exception);
					// Each failing side sends its own Error reply.
					sendExceptionToSocketSafe(exception);
				}
			});
		}
		if (needBids)
		{
			historyLoader.requestHistory(instrument, period, OfferSide.BID, barsCount, date, new IBarsListener()
			{
				public void onBars(List<Bar> bars)
				{
					barsCollector.setBidBars(bars);
					if (barsCollector.isCompleted())
						sendBars(barsCollector, getQuotesMethod);
				}
				public void onError(Exception exception)
				{
					logException(String.format("Request %s %s failed.", instrument.toString(), period.toString()), exception);
					sendExceptionToSocketSafe(exception);
				}
			});
		}
	}

	/**
	 * Same field layout as ByCount except that 4 and 5 are from and to times. Tick, volume and
	 * range periodicities are served as raw ticks, ignoring the quote method and fields 3 and 7.
	 */
	private void processGetHistoryByDateRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 8)
			throw new Exception("Invalid number of parameters for get history by date request.");

		final Instrument instrument = Convert.toInstrument(requestParts[1]);
		String periodicity = requestParts[2];
		long fromDate = Long.parseLong(requestParts[4]);
		long toDate = Long.parseLong(requestParts[5]);
		final GetQuotesMethod getQuotesMethod = Convert.toGetQuotesMethod(Integer.parseInt(requestParts[6]));
		HistoryLoader historyLoader = _connector.createHistoryLoader();
		
		_strategy.subscribeToInstrument(instrument);

		if (periodicity.equalsIgnoreCase("tick") || periodicity.equalsIgnoreCase("volume") || periodicity.equalsIgnoreCase("range"))
		{
			historyLoader.requestTicks(instrument, fromDate, toDate, new ITicksListener()
			{
				public void onTicks(List<Tick> ticks)
				{
					try
					{
						sendResult(addTicksToResult(ticks));
					}
					catch (Throwable ex)
					{
						logException("Send ticks failed", ex);
						sendExceptionToSocketSafe(ex);
					}
				}
				public void onError(Exception exception)
				{
					logException(String.format("Request %s ticks failed.", instrument.toString()), exception);
					sendExceptionToSocketSafe(exception);
				}
			});
		}
		else
		{
			// Parsed only for bar requests, so period text in a tick request is never checked.
			final Period period = Convert.toPeriod(periodicity, requestParts[3], requestParts[7]);
			boolean needAsks = getQuotesMethod != GetQuotesMethod.BID;
			boolean needBids = getQuotesMethod != GetQuotesMethod.ASK;
			final BarsCollector barsCollector = new BarsCollector(needAsks, needBids);
			if (needAsks)
			{
				historyLoader.requestHistory(instrument, period, OfferSide.ASK, fromDate, toDate, new IBarsListener()
				{
					public void onBars(List<Bar> bars)
					{
						barsCollector.setAskBars(bars);
						if (barsCollector.isCompleted())
							sendBars(barsCollector, getQuotesMethod);
					}
					public void onError(Exception exception)
					{
						logException(String.format("Request %s %s failed.", instrument.toString(), period.toString()), exception);
						sendExceptionToSocketSafe(exception);
					}
				});
			}
			if (needBids)
			{
				historyLoader.requestHistory(instrument, period, OfferSide.BID, fromDate, toDate, new IBarsListener()
				{
					public void onBars(List<Bar> bars)
					{
						barsCollector.setBidBars(bars);
						if (barsCollector.isCompleted())
							sendBars(barsCollector, getQuotesMethod);
					}
					public void onError(Exception exception)
					{
						logException(String.format("Request %s %s failed.", instrument.toString(), period.toString()), exception);
						sendExceptionToSocketSafe(exception);
					}
				});
			}
		}
	}

	/**
	 * The listener is added at most once, however many SubscribeOrders requests arrive.
	 */
	private void processSubscribeOrdersRequest(String[] requestParts)
	{
		if (!_isSubscribedToOrders)
		{
			_strategy.addOrderListener(this);
			_isSubscribedToOrders = true;
		}
	}

	private void processSubscribeMessagesRequest(String[] requestParts)
	{
		if (!_isSubscribedToMessages)
		{
			_strategy.addMessageListener(this);
			_isSubscribedToMessages = true;
		}
	}

	/**
	 * Fields: 1 id, 2 type, 3 price, 4 stop price, 5 symbol, 6 quantity, 7 side, 8 good-till time.
	 * Every field must be present even when unused, and because split drops trailing empty strings
	 * the last one must be non-empty, e.g. "SubmitOrder;a1;Market;0;0;S;1000;Buy;0".
	 */
	private void processSubmitOrderRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 9)
			throw new Exception("Invalid number of parameters for submit order request.");

		Order order = new Order();
		OrderType orderType = convertToOrderType(requestParts[2]);
		order.setId(requestParts[1]);
		order.setType(orderType);
		order.setSide(convertToOrderSide(requestParts[7]));
		order.setSymbol(requestParts[5]);
		order.setQuantity(Integer.parseInt(requestParts[6]));
		
		// Price is parsed only for LIMIT and STOPLIMIT, and stop price only for STOP and
		// STOPLIMIT; unused values stay 0 and their text is never parsed.
		double price = 0;
		if (order.getType() == OrderType.LIMIT || orderType == OrderType.STOPLIMIT)
			price = Convert.toDouble(requestParts[3]);
		
		order.setPrice(price);
		
		double stopPrice = 0;
		if (orderType == OrderType.STOP || orderType == OrderType.STOPLIMIT)
			stopPrice = Convert.toDouble(requestParts[4]);

		order.setStopPrice(stopPrice);

		// Market orders ignore field 8 and carry 0.
		long goodTillTime = 0;
		if (orderType != OrderType.MARKET)
			goodTillTime = Long.parseLong(requestParts[8]);
		
		order.setGoodTillTime(goodTillTime);
		_strategy.submitOrder(order);
	}

	/**
	 * Logs each order, then replies with "Orders;" followed by one record per order whose id
	 * differs from its label.
	 */
	private void processGetOrdersRequest(String[] requestParts) throws Exception
	{
		List<IOrder> orders = _strategy.getOrders();
		logDebug("Begin GetOrders");
		for (IOrder order : orders)
		{
			logDebug(order.toString() + " (id: " + order.getId() + ", label: " + order.getLabel() + ")");
		}

		StringBuilder sb = new StringBuilder("Orders;");
		addOrdersToResult(orders, sb);
		logDebug(sb.toString());
		logDebug("End GetOrders");

		writeToSocket(sb.toString());
	}

	private void processGetAccountRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 1)
			throw new Exception("Invalid number of parameters for get account request.");

		IAccount account = _strategy.getAccount();
		writeToSocket(serializeAccount(account));
	}

	/**
	 * Called from the timer thread, so its write contends for the output-stream lock with the
	 * reader and the callbacks.
	 */
	private void processAccountUpdate() throws Exception
	{
		IAccount account = _strategy.getAccount();
		writeToSocket(serializeAccountUpdate(account));
	}

	/**
	 * Registers for order events first, so the outcome of the cancel reaches the client as an
	 * order change or a cancel rejection.
	 */
	private void processCancelOrder(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for cancel order request.");

		if (!_isSubscribedToOrders)
		{
			_isSubscribedToOrders = true;
			_strategy.addOrderListener(this);
		}

		_strategy.cancelOrder(requestParts[1]);
	}

	private void processGetPipValueRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 2)
			throw new Exception("Invalid number of parameters for get pip value request.");

		double pipValue = _strategy.getPipValue(requestParts[1]);
		writeToSocket(Convert.toString(pipValue));
	}

	/**
	 * Uses the same order list as GetOrders but keeps only entries whose id equals their label.
	 */
	private void processGetPositionsRequest(String[] requestParts) throws Exception
	{
		if (requestParts.length != 1)
			throw new Exception("Invalid number of parameters for get positions request.");

		List<IOrder> orders = _strategy.getOrders();
		logDebug("Begin GetPositions");
		for (IOrder order : orders)
		{
			logDebug(order.toString() + " (id: " + order.getId() + ", label: " + order.getLabel() + ")");
		}

		StringBuilder sb = new StringBuilder("Positions;");
		addPositionsToResult(orders, sb);
		logDebug(sb.toString());

		writeToSocket(sb.toString());
	}

	/**
	 * Connection status events come from the connector rather than the strategy, and the callbacks
	 * also check the flag.
	 */
	private void processSubscribeConnectionStatus(String[] requestParts) throws Exception
	{
		if (!_isSubscribedToConnectionStatus)
		{
			_isSubscribedToConnectionStatus = true;
			_connector.addConnectionStatusListener(this);
		}
	}

	private OrderType convertToOrderType(String orderType) throws Exception
	{
		if (orderType.equalsIgnoreCase("Market"))
			return OrderType.MARKET;
		if (orderType.equalsIgnoreCase("Limit"))
			return OrderType.LIMIT;
		if (orderType.equalsIgnoreCase("Stop"))
			return OrderType.STOP;
		if (orderType.equalsIgnoreCase("StopLimit"))
			return OrderType.STOPLIMIT;

		throw new Exception("Unknown order type: " + orderType);
	}

	private OrderSide convertToOrderSide(String orderSide) throws Exception
	{
		if (orderSide.equalsIgnoreCase("Buy"))
			return OrderSide.BUY;
		if (orderSide.equalsIgnoreCase("Sell"))
			return OrderSide.SELL;

		throw new Exception("Unknown order side: " + orderSide);
	}

	/**
	 * Produces "Tick;time;instrument;ask;askVolume;bid;bidVolume;" with a trailing separator;
	 * volumes go through Convert.toVolume and are truncated to int.
	 */
	private String serializeTick(Instrument instrument, ITick tick)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Tick;");
		sb.append(tick.getTime());
		sb.append(";");
		sb.append(instrument.toString());
		sb.append(";");
		sb.append(Convert.toString(tick.getAsk()));
		sb.append(";");
		sb.append((int)Convert.toVolume(tick.getAskVolume()));
		sb.append(";");
		sb.append(Convert.toString(tick.getBid()));
		sb.append(";");
		sb.append((int)Convert.toVolume(tick.getBidVolume()));
		sb.append(";");

		return sb.toString();
	}

	/**
	 * A null account still yields five fields, all empty: "Account;;;;;".
	 */
	private String serializeAccount(IAccount account)
	{
		StringBuilder sb = new StringBuilder("Account;");

		if (account != null)
		{
			sb.append(account.getAccountId());
			sb.append(";");
			sb.append(account.getUserName());
			sb.append(";");
			sb.append(account.getAccountCurrency().toString());
			sb.append(";");
			sb.append(Convert.toString(account.getBalance()));
			sb.append(";");
			sb.append(Convert.toString(account.getEquity()));
		}
		else
		{
			sb.append(";;;;");
		}

		return sb.toString();
	}

	private String serializeAccountUpdate(IAccount account)
	{
		StringBuilder sb = new StringBuilder("AccountUpdate;");

		if (account != null)
		{
			sb.append(account.getAccountId());
			sb.append(";");
			sb.append(Convert.toString(account.getBalance()));
			sb.append(";");
			sb.append(Convert.toString(account.getEquity()));
			sb.append(";");
			sb.append(Convert.toString(account.getUsedMargin()));
			sb.append(";");
			// Free margin is equity minus used margin, e.g. equity 1000 and used margin 250 give
			// 750.
			sb.append(Convert.toString(account.getEquity() - account.getUsedMargin()));
		}
		else
		{
			// Null gives "AccountUpdate;;;;;", five empty fields matching the five values above.
			sb.append(";;;;");
		}

		return sb.toString();
	}

	private String serializeOrderChange(IOrder order, double commission, String orderMessage) throws Exception
	{
		IOrder.State state = order.getState();
		// Filled amount is reported only for FILLED or CLOSED orders; every other state sends 0.
		double filledAmount = (state == IOrder.State.FILLED || state == IOrder.State.CLOSED) ? order.getAmount() : 0;

		StringBuilder sb = new StringBuilder("OrderChange;");
		sb.append(order.getId());
		sb.append(";");
		sb.append(order.getLabel());
		sb.append(";");
		sb.append(order.getInstrument());
		sb.append(";");
		sb.append(order.getOrderCommand().toString());
		sb.append(";");
		sb.append((int)Convert.toVolume(order.getRequestedAmount()));
		sb.append(";");
		sb.append((int)Convert.toVolume(filledAmount));
		sb.append(";");
		sb.append(Convert.toString(order.getOpenPrice()));
		sb.append(";");
		sb.append(state.toString());
		sb.append(";");

		// The time field is the fill time for FILLED, the close time for CLOSED and 0 otherwise.
		switch (order.getState())
		{
		case FILLED:
			sb.append(order.getFillTime());
			sb.append(";");
			break;

		case CLOSED:
			sb.append(order.getCloseTime());
			sb.append(";");
			break;

		default:
			sb.append("0;");
			break;
		}

		sb.append(order.getGoodTillTime());
		sb.append(";");
		sb.append(Convert.toString(commission));
		sb.append(";");
		// Semicolons in the free-text message are escaped so splitting the line on ';' still
		// yields the same field count.
		sb.append(orderMessage.replace(";", "{semicolon}"));

		return sb.toString();
	}

	/**
	 * Always sends the fill time, and sends 1 for long and 0 for short.
	 */
	private String serializePositionChange(IOrder order, double commissionChange)
	{
		StringBuilder sb = new StringBuilder("PositionChange;");
		sb.append(order.getLabel());
		sb.append(";");
		sb.append(order.getInstrument());
		sb.append(";");
		sb.append((int)Convert.toVolume(order.getAmount()));
		sb.append(";");
		sb.append(Convert.toString(order.getOpenPrice()));
		sb.append(";");
		sb.append(order.getFillTime());
		sb.append(";");
		sb.append(order.isLong() ? '1' : '0');
		sb.append(";");
		sb.append(Convert.toString(commissionChange));		
		return sb.toString();
	}


	/**
	 * Runs on a loader callback thread; failures are logged and reported as an Error reply rather
	 * than thrown.
	 */
	private void sendBars(BarsCollector barsCollector, GetQuotesMethod getQuotesMethod)
	{
		try
		{
			writeToSocket(addBarsToResult(barsCollector.getAskBars(), barsCollector.getBidBars(), getQuotesMethod));
		}
		catch (Throwable ex)
		{
			logException("Send bars failed", ex);
			sendExceptionToSocketSafe(ex);
		}
	}

	/**
	 * Returns an empty string when a needed side is missing.
	 */
	private String addBarsToResult(List<Bar> askBars, List<Bar> bidBars, GetQuotesMethod getQuotesMethod) throws Throwable
	{
		boolean useAsk = getQuotesMethod != GetQuotesMethod.BID;
		boolean useBid = getQuotesMethod != GetQuotesMethod.ASK;

		if (useAsk && askBars == null)
			return "";

		if (useBid && bidBars == null)
			return "";

		int linesCount;
		// For a single side the other list is aliased to it, so the loop bounds hold and the
		// unused side is never read.
		if (getQuotesMethod == GetQuotesMethod.ASK)
		{
			bidBars = askBars;
			linesCount = askBars.size();
		}
		else if (getQuotesMethod == GetQuotesMethod.BID)
		{
			askBars = bidBars;
			linesCount = bidBars.size();
		}
		else
		{
			linesCount = askBars.size() + bidBars.size();
		}

		int roughLineWidth = 80;
		// Estimate of 80 characters per line; it only sizes the buffer.
		StringBuilder res = new StringBuilder(linesCount * roughLineWidth);

		// Walks both lists like a merge on bar time, which needs both in ascending order. For
		// example, ask times 1,2,4 and bid times 2,3,4 emit only bars 2 and 4, because 1 and 3
		// each lack a match.
		for (int i = 0, j = 0; i < askBars.size() && j < bidBars.size();)
		{
			Bar askBar = useAsk ? askBars.get(i) : null;
			Bar bidBar = useBid ? bidBars.get(j) : null;

			// With one side the comparison is forced to 0, so every bar of that side is emitted.
			long compare = useAsk && useBid ? askBar.getTime() - bidBar.getTime() : 0;

			if (compare == 0)
			{
				long time;
				double open, high, low, close;
				long volume;
				switch (getQuotesMethod)
				{
				case ASK:
					time = askBar.getTime();
					open = askBar.getOpen();
					high = askBar.getHigh();
					low = askBar.getLow();
					close = askBar.getClose();
					volume = askBar.getVolume();
					break;

				case BID:
					time = bidBar.getTime();
					open = bidBar.getOpen();
					high = bidBar.getHigh();
					low = bidBar.getLow();
					close = bidBar.getClose();
					volume = bidBar.getVolume();
					break;

				default:
					time = askBar.getTime();
					open = (askBar.getOpen() + bidBar.getOpen()) / 2;
					high = (askBar.getHigh() + bidBar.getHigh()) / 2;
					low = (askBar.getLow() + bidBar.getLow()) / 2;
					close = (askBar.getClose() + bidBar.getClose()) / 2;
					// Volume averages use integer division, so 5 and 6 give 5.
					volume = (askBar.getVolume() + bidBar.getVolume()) / 2;
					break;
				}

				// Newlines go only between lines, never after the last one.
				if (res.length() > 0)
					res.append("\n");

				res.append(time);
				res.append(";");
				res.append(open);
				res.append(";");
				res.append(high);
				res.append(";");
				res.append(low);
				res.append(";");
				res.append(close);
				res.append(";");
				res.append(volume);

				i++; j++;
				continue;
			}

			if (compare < 0)
				i++;
			else
				j++;

		}

		return res.toString();
	}

	/**
	 * One "time;ask;askVolume;bid;bidVolume" line per tick, with no prefix and with raw values
	 * that are not passed through Convert.
	 */
	private String addTicksToResult(List<Tick> ticks) throws Throwable
	{
		if (ticks == null)
			return "";
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < ticks.size(); i++)
		{
			Tick tick = ticks.get(i);
			if (i > 0)
				res.append("\n");
			res.append(tick.getTime());
			res.append(";");
			res.append(tick.getAsk());
			res.append(";");
			res.append(tick.getAskVolume());
			res.append(";");
			res.append(tick.getBid());
			res.append(";");
			res.append(tick.getBidVolume());
		}

		return res.toString();
	}

	/**
	 * Keeps only orders whose id differs from their label, the opposite of addPositionsToResult;
	 * fields are separated by '|' and each record ends with '|'. headerLength puts newlines only
	 * between records, never right after the prefix.
	 */
	private void addOrdersToResult(List<IOrder> orders, StringBuilder res)
	{
		int headerLength = res.length();
		for (int i = 0; i < orders.size(); i++)
		{
			IOrder order = orders.get(i);

			String id = order.getId();
			String label = order.getLabel();

			if (!id.equalsIgnoreCase(label))
			{
				IOrder.State state = order.getState();
				long updateTime = 0;
				// Update time is the close time for CLOSED, the fill time for FILLED and 0
				// otherwise.
				if (state == IOrder.State.CLOSED)
					updateTime = order.getCloseTime();
				else if (state == IOrder.State.FILLED)
					updateTime = order.getFillTime();

				double filledAmount = (state == IOrder.State.FILLED || state == IOrder.State.CLOSED) ? order.getAmount() : 0;
				if (res.length() > headerLength)
					res.append("\n");

				res.append(id);
				res.append("|");
				res.append(label);
				res.append("|");
				res.append(order.getInstrument().toString());
				res.append("|");
				res.append(order.getCreationTime());
				res.append("|");
				res.append(order.getOrderCommand().toString());
				res.append("|");
				res.append(state.toString());
				res.append("|");
				res.append(order.getGoodTillTime());
				res.append("|");
				res.append(Convert.toVolume(order.getRequestedAmount()));
				res.append("|");
				res.append(Convert.toVolume(filledAmount));
				res.append("|");
				res.append(Convert.toString(order.getOpenPrice()));
				res.append("|");
				res.append(updateTime);
				res.append("|");
				res.append(Convert.toString(order.getCommissionInUSD()));
				res.append("|");
				res.append(Convert.toString(order.getStopLossPrice()));
				res.append("|");
			}
		}
	}

	/**
	 * Keeps only entries whose id equals their label, compared ignoring case; an entry with a null
	 * id is skipped.
	 */
	private void addPositionsToResult(List<IOrder> orders, StringBuilder res)
	{
		int headerLength = res.length();
		for (int i = 0; i < orders.size(); i++)
		{
			IOrder order = orders.get(i);

			String id = order.getId();
			String label = order.getLabel();

			if (id != null && id.equalsIgnoreCase(label))
			{
				if (res.length() > headerLength)
					res.append("\n");
				
				res.append(order.getInstrument().toString());
				res.append("|");
				res.append(Convert.toVolume(order.getAmount()));
				res.append("|");
				res.append(Convert.toString(order.getOpenPrice()));
				res.append("|");
				res.append(order.getFillTime());
				res.append("|");				
				res.append(order.isLong() ? '1' : '0');
				
			}
		}
	}

	/**
	 * The side field is 1 for ask and 0 for bid.
	 */
	private String serializeMarketDepth(Instrument instrument, MarketDepthItem item, boolean isAsk)
	{
		StringBuilder res = new StringBuilder("MarketDepth;");
		res.append(instrument.toString());
		res.append(";");
		res.append(Convert.toString(item.getPrice()));
		res.append(";");
		res.append(Convert.toVolume(item.getSize()));
		res.append(";");
		res.append(isAsk ? '1' : '0');
		res.append(";");
		res.append(item.getRowNumber());

		return res.toString();
	}

	/**
	 * Frames each message with its byte length as four little-endian bytes, e.g. 300 bytes give
	 * 44, 1, 0, 0, unlike requests, which use one length byte. US-ASCII encoding keeps the byte
	 * count equal to the character count.
	 */
	private void writeToSocket(String message) throws Exception
	{
		final byte[] responseBytes = message.getBytes("US-ASCII");
		if (_outputStream == null)
		{
			_outputStream = _client.getOutputStream();
		}
		// The lock makes the prefix and body one unit, so concurrent writers cannot interleave
		// frames.
		synchronized (_outputStream)
		{
			_outputStream.write((byte)responseBytes.length);
			_outputStream.write((byte)(responseBytes.length>>8));
			_outputStream.write((byte)(responseBytes.length>>16));
			_outputStream.write((byte)(responseBytes.length>>24));
			_outputStream.write(responseBytes);
			_outputStream.flush();
		}
	}

	/**
	 * Serves listener callbacks, which cannot throw: a failed write drops the whole connection
	 * through disconnect instead of propagating.
	 */
	private void sendResult(String res)
	{
		try
		{
			writeToSocket(res);
		}
		catch (Exception e)
		{
			disconnect();
		}
	}

	@Override
	public void onTick(Instrument instrument, ITick tick)
	{
		// Write failures are handled inside sendResult, which disconnects the client.
		sendResult(serializeTick(instrument, tick));
	}

	@Override
	public void onOrderSubmitRejected(String orderId, String rejectReason)
	{
		// sendResult already swallows write failures, so this catch only covers errors outside the
		// write.
		try
		{
			sendResult(String.format("OrderSubmitRejected;%s;%s", orderId, rejectReason));
		}
		catch (Exception e)
		{
			logException("An exception has occurred in onOrderSubmitRejected.", e);
		}
	}

	@Override
	public void onOrderCancelRejected(String orderId, String rejectReason)
	{
		try
		{
			sendResult(String.format("OrderCancelRejected;%s;%s", orderId, rejectReason));
		}
		catch (Exception e)
		{
			logException("An exception has occurred in onOrderCancelRejected.", e);
		}
	}

	@Override
	public void onOrderChanged(IOrder order, double commission, String orderMessage)
	{
		try
		{
			sendResult(serializeOrderChange(order, commission, orderMessage));
		}
		catch (Exception e)
		{
			logException("An exception has occurred in onOrderChanged.", e);
		}
	}

	@Override
	public void onPositionChanged(IOrder order, double commissionChange) 
	{
		try
		{
			// Only FILLED orders are forwarded as position changes; other states send nothing.
			if (order.getState() == IOrder.State.FILLED)
			{
				sendResult(serializePositionChange(order, commissionChange));
			}
		}
		catch (Exception e)
		{
			logException("An exception has occurred in onOrderChanged.", e);
		}
	}

	@Override
	public void onMarketDepth(Instrument instrument, boolean isAsk, MarketDepthItem item)
	{
		sendResult(serializeMarketDepth(instrument, item, isAsk));
	}

	@Override
	public void onDatafeedMessage(String message, IMessage.Type messageType)
	{
		// Datafeed messages follow the tick subscription, while SubscribeMessages only registers
		// the listener.
		if (_isSubscribedToTicks)
			sendResult("DatafeedMessage;" + message);
	}

	@Override
	public void onBrokerMessage(String message, IMessage.Type messageType)
	{
		// Broker messages go out only once order events were subscribed.
		if (_isSubscribedToOrders)
			sendResult("BrokerMessage;" + message);
	}

	@Override
	public void onReconnecting()
	{
		// Status events reach the socket only after SubscribeConnectionStatus.
		if (_isSubscribedToConnectionStatus)
			sendResult("ConnectionStatus;Reconnecting");
	}

	@Override
	public void onConnected()
	{
		if (_isSubscribedToConnectionStatus)
			sendResult("ConnectionStatus;Connected");
	}
}
