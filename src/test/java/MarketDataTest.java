/*
 * Speaks the socket protocol to the program that SocketClient.connect starts once and shares
 * between tests. One test instead joins a Connector and a RequestHandler by hand over a loopback
 * socket. Requests and answers are semicolon-separated text. Answers are checked by pattern, by
 * time arithmetic and against one another. The tests cover tick and depth subscriptions, tick and
 * bar history by date and by count, symbol checks, pip values and time frames, and the removal of
 * a leaving client's listeners.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.junit.jupiter.api.Test;

class MarketDataTest
{
	private static final long Minute = 60000;
	
	/**
	 * Each line's first field is read as a time, e.g. "1000;1.1;..." gives 1000.
	 */
	private static long[] times(String answer)
	{
		return answer.lines().mapToLong(line -> Long.parseLong(line.split(";")[0])).toArray();
	}
	
	/** The next tick of the symbol; ticks of other subscribed symbols are skipped. */
	private static String tick(SocketClient client, String symbol) throws Exception
	{
		// The symbol is matched between semicolons, so EUR/USD can't match another symbol that
		// merely contains it.
		String tick;
		do
			tick = client.receive("Tick;");
		while (!tick.contains(";" + symbol + ";"));
		return tick;
	}
	
	@Test
	void subscribeSendsTicksUntilUnsubscribe() throws Exception
	{
		SocketClient client = SocketClient.connect();
		client.send("Subscribe;EUR/USD");
		// Prices carry decimals, volumes are whole numbers in Convert.toVolume's unit, and the
		// line ends with a semicolon.
		assertTrue(tick(client, "EUR/USD").matches("Tick;\\d+;EUR/USD;[\\d.]+;\\d+;[\\d.]+;\\d+;"));
		client.send("Subscribe;GBP/USD");
		tick(client, "GBP/USD");
		client.send("Unsubscribe;EUR/USD");
		// Ticks sent in the first 300 ms may predate the unsubscribe and are dropped. Only the
		// following second must have no EUR/USD.
		client.receiveFor(300);
		assertFalse(String.join("\n", client.receiveFor(1000)).contains("EUR/USD"));
		assertEquals("Error;Unknown symbol ABC/XYZ", client.ask("Subscribe;ABC/XYZ"));
	}
	
	@Test
	void marketDepthComesWithEachTick() throws Exception
	{
		SocketClient client = SocketClient.connect();
		client.send("SubscribeMarketDepth;USD/JPY");
		// EmptyStrategy fires a tick's ask rows first, from row 0. So the first depth line ends in
		// "1;0" and the next in "1;1".
		String[] best = client.receive("MarketDepth;").split(";");
		assertEquals("USD/JPY", best[1]);
		assertEquals("1", best[4]);
		assertEquals("0", best[5]);
		assertTrue(client.receive("MarketDepth;").matches("MarketDepth;USD/JPY;[\\d.]+;\\d+;1;1"));
		client.send("UnsubscribeMarketDepth;USD/JPY");
		client.receiveFor(300);
		assertFalse(String.join("\n", client.receiveFor(1000)).contains("MarketDepth"));
	}
	
	@Test
	void aClientThatLeavesIsNoLongerAListener() throws Exception
	{
		// one connector and one handler, joined as Starter joins them
		Connector connector = new Connector();
		connector.init();
		connector.connect("demo", "demo", true, true);
		Field depthListeners = EmptyStrategy.class.getDeclaredField("_marketDepthListeners");
		Field statusListeners = Connector.class.getDeclaredField("_eventListeners");
		depthListeners.setAccessible(true);
		statusListeners.setAccessible(true);
		try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
		{
			SocketClient client = new SocketClient(server.getLocalPort());
			// server.accept blocks until the client made above connects, which has already
			// happened.
			Thread handler = new Thread(new RequestHandler(server.accept(), connector));
			handler.start();
			client.send("SubscribeConnectionStatus");
			client.send("SubscribeMarketDepth;USD/JPY");
			client.receive("MarketDepth;");
			client.send("Close");
			// The handler has up to 5 s to end after "Close" and remove its listeners.
			handler.join(5000);
		}
		assertTrue(((List<?>)depthListeners.get(connector.getStrategy())).isEmpty());
		// The connection-status subscription must leave nothing in the Connector's
		// EventListenerList.
		assertEquals(0, ((EventListenerList)statusListeners.get(connector)).getListenerCount());
	}
	
	@Test
	void tickHistoryLiesInTheRange() throws Exception
	{
		SocketClient client = SocketClient.connect();
		long to = System.currentTimeMillis();
		String ticks = client.ask("Ticks;EUR/USD;" + (to - 3000) + ";" + to);
		// Each line is time;ask;askVolume;bid;bidVolume with no symbol or prefix, unlike the
		// subscription's Tick lines.
		assertTrue(ticks.lines().allMatch(line -> line.matches("\\d+;[\\d.]+;\\d+;[\\d.]+;\\d+")), ticks);
		assertTrue(times(ticks).length >= 10);
		for (long time : times(ticks))
			assertTrue(time >= to - 3000 && time <= to);
		// A ByDate request with the tick time frame over the same range must give the same text as
		// Ticks.
		assertEquals(ticks, client.ask("ByDate;EUR/USD;tick;1;" + (to - 3000) + ";" + to + ";0;GMT"));
	}
	
	@Test
	void barsByCountEndWithTheFormingBar() throws Exception
	{
		SocketClient client = SocketClient.connect();
		long now = System.currentTimeMillis();
		// The method field is 0, 1 or 2, the order of GetQuotesMethod (LAST, ASK, BID). The checks
		// below bear this out: 0 gives the mean and 1 stays above 2.
		String[] mean = client.ask("ByCount;EUR/USD;Minute;5;100;" + now + ";0;GMT").split("\n");
		String[] asks = client.ask("ByCount;EUR/USD;Minute;5;100;" + now + ";1;GMT").split("\n");
		String[] bids = client.ask("ByCount;EUR/USD;Minute;5;100;" + now + ";2;GMT").split("\n");
		// 100 bars plus the forming one give 101 lines.
		assertEquals(101, mean.length);
		long[] times = times(String.join("\n", mean));
		// The forming bar starts at now rounded down to five minutes: now = 1,000,000 ms gives
		// 1,000,000 − 1,000,000 % 300,000 = 900,000.
		assertEquals(now - now % (5 * Minute), times[100]);
		for (int i = 0; i < 100; i++)
		{
			assertEquals(5 * Minute, times[i + 1] - times[i]);
			String[] bar = mean[i].split(";");
			double ask = Double.parseDouble(asks[i].split(";")[1]), bid = Double.parseDouble(bids[i].split(";")[1]);
			// Fields are time;open;high;low;close, so bar[1] is the open. The mean open must equal
			// the average of the ask and bid opens within 1e-9.
			assertEquals((ask + bid) / 2, Double.parseDouble(bar[1]), 1e-9);
			assertTrue(ask > bid);
			assertTrue(Double.parseDouble(bar[3]) <= Math.min(Double.parseDouble(bar[1]), Double.parseDouble(bar[4])));
			assertTrue(Double.parseDouble(bar[2]) >= Math.max(Double.parseDouble(bar[1]), Double.parseDouble(bar[4])));
		}
		// Ticks can be loaded by date but not by count.
		assertEquals("Error;Load ticks by count is not supported.", client.ask("ByCount;EUR/USD;tick;1;10;" + now + ";0;GMT"));
	}
	
	@Test
	void barsByDateEndAtTheLastFormedBar() throws Exception
	{
		SocketClient client = SocketClient.connect();
		long now = System.currentTimeMillis();
		// current is the start of the hour holding now.
		long hour = 60 * Minute, current = now - now % hour;
		// From five hours before current to three hours after now gives six bars, ending at
		// current. Later hours add nothing.
		long[] times = times(client.ask("ByDate;EUR/USD;Hour;1;" + (current - 5 * hour) + ";" + (now + 3 * hour) + ";1;GMT"));
		assertEquals(6, times.length);
		assertEquals(current - 5 * hour, times[0]);
		assertEquals(current, times[5]);
		// from after the last formed bar: the start moves back to the bar before it
		assertEquals(current - 2 * hour, times(client.ask("ByDate;EUR/USD;Hour;1;" + now + ";" + (now + hour) + ";2;GMT"))[0]);
	}
	
	@Test
	void symbolsTimeFramesAndPipValues() throws Exception
	{
		SocketClient client = SocketClient.connect();
		assertEquals("true", client.ask("IsValidSymbol;EUR/USD"));
		assertEquals("false", client.ask("IsValidSymbol;ABC"));
		// Pip values come with five decimals.
		assertEquals("0.00010", client.ask("GetPipValue;EUR/USD"));
		assertEquals("0.01000", client.ask("GetPipValue;USD/JPY"));
		List<String> frames = client.ask("GetSupportedTimeFrames").lines().toList();
		assertEquals("SupportedTimeFrames;", frames.get(0));
		// The first line is a header, then one "count;Unit;" line per frame, e.g. "5;Minute;".
		assertTrue(frames.contains("5;Minute;") && frames.size() > 5);
		// Each frame line is turned back into a request for 2 ASK bars; "5;Minute;" gives
		// "ByCount;EUR/USD;Minute;5;2;now;1;GMT". No frame may answer with an error.
		for (String frame : frames.subList(1, frames.size()))
			assertFalse(client.ask("ByCount;EUR/USD;" + frame.split(";")[1] + ";" + frame.split(";")[0] + ";2;" + System.currentTimeMillis() + ";1;GMT").startsWith("Error"));
	}
}
