/*
 * Drives order submission, fills, cancels, order and position lists, account figures and message
 * routing through the request protocol. The tests read semicolon-separated notices on a connection
 * that sent SubscribeOrders. Label, command, price, state and good-till time are read from fixed
 * fields of each OrderChange. The program refuses a label already in use, so every order label in
 * the class is distinct. The account test starts a program of its own so that no other test's
 * position counts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TradingTest
{
	private static SocketClient subscribed() throws Exception
	{
		SocketClient client = SocketClient.connect();
		client.send("SubscribeOrders");
		return client;
	}
	
	/** The OrderChange fields of the next change of the order with the client's id. */
	private static String[] orderChange(SocketClient client, String id) throws Exception
	{
		// Reads OrderChange notices in turn and skips those whose third field, the label, differs,
		// since notices of other orders can arrive in between.
		String[] change;
		do
			change = client.receive("OrderChange;").split(";");
		while (!change[2].equals(id));
		return change;
	}
	
	@Test
	void marketOrderFillsAndOpensAPosition() throws Exception
	{
		SocketClient client = subscribed();
		// After the command come label, type, price, stop price, instrument, amount, side and
		// good-till time.
		client.send("SubmitOrder;M1;Market;0;0;USD/JPY;100000;Buy;0");
		assertEquals("OPENED", orderChange(client, "M1")[8]);
		String[] filled = orderChange(client, "M1");
		assertEquals("BUY;100000;100000", String.join(";", filled[4], filled[5], filled[6]));
		assertEquals("FILLED", filled[8]);
		assertTrue(Double.parseDouble(filled[7]) > 1 && Long.parseLong(filled[9]) > 0);
		// The position notice follows the fill, and its commission field shows 3.00000 for 100000.
		String[] position = client.receive("PositionChange;").split(";");
		assertEquals("USD/JPY", position[2]);
		assertEquals("1", position[6]);
		assertEquals("3.00000", position[7]);
		// Reusing a label is refused even after the first order has filled.
		assertEquals("OrderSubmitRejected;M1;Label M1 is already in use.", client.ask("SubmitOrder;M1;Market;0;0;USD/JPY;100000;Buy;0"));
		// An unknown type gets a plain Error, not an order refusal.
		assertEquals("Error;Unknown order type: X", client.ask("SubmitOrder;M2;X;0;0;EUR/USD;100000;Buy;0"));
		assertTrue(client.ask("SubmitOrder;M3;Market;0;0;EUR/USD;0;Buy;0").startsWith("OrderSubmitRejected;M3;"));
		// a second fill reports the change of the position's commission, not its total
		client.send("SubmitOrder;M4;Market;0;0;USD/JPY;50000;Buy;0");
		assertEquals("1.50000", client.receive("PositionChange;").split(";")[7]);
	}
	
	@Test
	void waitingOrdersFillWhenTheirPriceIsReached() throws Exception
	{
		SocketClient client = subscribed();
		// One hour ahead, so that no waiting order can expire during the test. Field 10 of every
		// change must echo it.
		long goodTill = System.currentTimeMillis() + 3600000;
		// id;type;price;stopPrice;side, then the command, price and state that the order shows
		String[][] orders = {
			{ "W1;Limit;0.5;0;Buy", "BUYLIMIT;0.50000;OPENED" },
			{ "W2;Stop;0;9;Buy", "BUYSTOP;9.00000;OPENED" },
			{ "W3;StopLimit;9;9;Sell", "SELLSTOPLIMIT;9.00000;OPENED" },
			{ "F1;Limit;0.5;0;Sell", "SELLLIMIT;FILLED" },
			{ "F2;Stop;0;9;Sell", "SELLSTOP;FILLED" },
			{ "F3;StopLimit;9;0.5;Buy", "BUYSTOPLIMIT;FILLED" } };
		// The prices 0.5 and 9 lie far below and above EUR/USD, so waiting or filling does not
		// depend on where the price stands. W1 buys below the market and waits, while F1 sells
		// below it and fills at once.
		for (String[] order : orders)
		{
			String[] fields = order[0].split(";");
			client.send(String.join(";", "SubmitOrder", fields[0], fields[1], fields[2], fields[3], "EUR/USD", "50000", fields[4], "" + goodTill));
			String[] change = orderChange(client, fields[0]);
			// A filling order shows OPENED first, so its FILLED change is the second one read.
			boolean fills = order[1].endsWith("FILLED");
			if (fills)
				change = orderChange(client, fields[0]);
			// Filled orders are compared without the price, which comes from the market. Waiting
			// orders are compared with it; for example, W2 must show BUYSTOP;9.00000;OPENED.
			assertEquals(order[1], fills ? change[4] + ";" + change[8] : String.join(";", change[4], change[7], change[8]));
			assertEquals("" + goodTill, change[10]);
		}
	}
	
	@Test
	void cancelOnlyWaitingOrders() throws Exception
	{
		SocketClient client = subscribed();
		client.send("SubmitOrder;C1;Limit;0.5;0;EUR/USD;10000;Buy;0");
		orderChange(client, "C1");
		client.send("CancelOrder;C1");
		assertEquals("CANCELED", orderChange(client, "C1")[8]);
		client.send("SubmitOrder;C2;Market;0;0;EUR/USD;10000;Buy;0");
		orderChange(client, "C2");
		assertEquals("FILLED", orderChange(client, "C2")[8]);
		// C2 has filled, C1 is already canceled and Unknown was never submitted. Each is refused
		// with its label as the second field.
		for (String id : new String[] { "C2", "C1", "Unknown" })
		{
			client.send("CancelOrder;" + id);
			assertTrue(client.receive("OrderCancelRejected;").startsWith("OrderCancelRejected;" + id + ";"));
		}
	}
	
	@Test
	void ordersAndPositionsAreListedApart() throws Exception
	{
		SocketClient client = subscribed();
		client.send("SubmitOrder;P1;Market;0;0;AUD/USD;100000;Buy;0");
		client.receive("PositionChange;AUDUSD;");
		String orders = client.ask("GetOrders");
		assertTrue(orders.startsWith("Orders;"));
		// The list can span several lines, with only the first prefixed by Orders;, so each line
		// is matched on its own.
		assertTrue(orders.lines().anyMatch(line -> line.matches("(Orders;)?\\d+\\|P1\\|AUD/USD\\|\\d+\\|BUY\\|FILLED\\|0\\|100000\\|100000\\|[\\d.]+\\|\\d+\\|3.00000\\|0.00000\\|")), orders);
		assertFalse(orders.contains("AUDUSD"));
		String positions = client.ask("GetPositions");
		assertTrue(positions.startsWith("Positions;"));
		assertTrue(positions.lines().anyMatch(line -> line.matches("(Positions;)?AUD/USD\\|100000\\|[\\d.]+\\|\\d+\\|1")), positions);
		assertFalse(positions.contains("P1"));
		// Selling the same amount flattens the position, which drops out of GetPositions after the
		// order's two changes.
		client.send("SubmitOrder;P2;Market;0;0;AUD/USD;100000;Sell;0");
		orderChange(client, "P2");
		orderChange(client, "P2");
		assertFalse(client.ask("GetPositions").contains("AUD/USD"));
	}
	
	@Test
	void accountFollowsTheOpenPosition() throws Exception
	{
		// a program of its own, so that no other position counts
		SocketClient client = new SocketClient(Integer.parseInt(SocketClient.result(SocketClient.start("demo", "demo", "true", "true"))));
		client.send("SubscribeOrders");
		// Before any trade, both amounts equal 50,000.00000, written with a thousands separator.
		assertTrue(client.ask("GetAccount").matches("Account;1001;demo;USD;50,000.00000;50,000.00000"));
		client.send("SubmitOrder;E1;Market;0;0;USD/CHF;200000;Sell;0");
		client.receive("PositionChange;USDCHF;");
		client.send("SubscribeAccountUpdates");
		String[] update = client.receive("AccountUpdate;").split(";");
		assertEquals("1001", update[1]);
		double equity = Convert.toDouble(update[3]), usedMargin = Convert.toDouble(update[4]);
		// A sell of 200000 USD/CHF, whose base is the account currency, gives a used margin of
		// 2000, a hundredth of the amount. Field 5 must be equity minus that.
		assertEquals(2000, usedMargin, 1e-6);
		assertEquals(equity - usedMargin, Convert.toDouble(update[5]), 1e-4);
	}
	
	@Test
	void messagesAreRoutedByTheirSubscription() throws Exception
	{
		SocketClient client = SocketClient.connect();
		client.send("SubscribeMessages");
		client.send("SubmitOrder;B1;Market;0;0;GBP/USD;10000;Buy;0");
		SocketClient other = SocketClient.connect();
		other.send("Subscribe;USD/CHF");
		other.send("Unsubscribe;USD/CHF");
		// For one second the first connection sees no broker or datafeed message, as "Message;"
		// matches both names. SubscribeMessages alone routes neither, and the other connection's
		// Subscribe does not reach it.
		assertTrue(client.receiveFor(1000).stream().noneMatch(answer -> answer.contains("Message;")));
		client.send("SubscribeOrders");
		client.send("SubmitOrder;B2;Market;0;0;GBP/USD;10000;Buy;0");
		assertEquals("BrokerMessage;Order B2 accepted.", client.receive("BrokerMessage;"));
		client.send("Subscribe;USD/CHF");
		// A datafeed message goes to the connection that subscribed to the instrument.
		assertTrue(client.receive("DatafeedMessage;").contains("USD/CHF"));
	}
}
