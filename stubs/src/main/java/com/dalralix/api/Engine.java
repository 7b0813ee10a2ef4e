// Stand-in: the order engine and the account of the com.dalralix.api stand-in. Orders fill at the
// price model's current prices; each instrument has one net position, shown as an order whose id
// equals its label. Every change reaches the strategies as a message.
package com.dalralix.api;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Engine implements IEngine, IAccount
{
	private static final double Units = 1000000;
	private final String _userName;
	private final Consumer<IMessage> _messages;
	private final List<EngineOrder> _orders = new ArrayList<EngineOrder>();
	private final Map<Instrument, EngineOrder> _positions = new LinkedHashMap<Instrument, EngineOrder>();
	private double _balance = Settings.getDouble("account.balance");
	private long _lastId = 0;

	public Engine(String userName, Consumer<IMessage> messages)
	{
		_userName = userName;
		_messages = messages;
	}

	public synchronized IOrder submitOrder(String label, Instrument instrument, OrderCommand command, double amount,
			double price, double stopPrice, long goodTillTime)
	{
		long now = System.currentTimeMillis();
		EngineOrder order = new EngineOrder(String.valueOf(++_lastId), label, instrument, command, amount, now);
		order.openPrice = command.name().contains("LIMIT") ? price : stopPrice;
		order.limitPrice = price;
		order.stopPrice = stopPrice;
		order.goodTillTime = goodTillTime;
		if (amount <= 0 || findByLabel(label) != null)
		{
			order.state = IOrder.State.CANCELED;
			post(IMessage.Type.ORDER_SUBMIT_REJECTED, order, amount <= 0 ? "Amount must be positive."
					: "Label " + label + " is already in use.");
			return order;
		}
		_orders.add(order);
		order.state = IOrder.State.OPENED;
		post(IMessage.Type.ORDER_SUBMIT_OK, order, "Order " + label + " accepted.");
		fillIfReached(order, PriceModel.tickTime(now));
		return order;
	}

	public synchronized List<IOrder> getOrders()
	{
		List<IOrder> orders = new ArrayList<IOrder>(_orders);
		orders.addAll(_positions.values());
		return orders;
	}

	/** Called by the feed each step: fills the waiting orders whose price is reached, drops the expired. */
	public synchronized void checkPending(long time)
	{
		for (EngineOrder order : new ArrayList<EngineOrder>(_orders))
		{
			if (order.state != IOrder.State.OPENED)
				continue;
			if (order.goodTillTime > 0 && time > order.goodTillTime)
				cancel(order, "Order " + order.label + " expired.");
			else
				fillIfReached(order, time);
		}
	}

	private EngineOrder findByLabel(String label)
	{
		for (IOrder order : getOrders())
		{
			if (order.getLabel().equals(label))
				return (EngineOrder)order;
		}
		return null;
	}

	private void fillIfReached(EngineOrder order, long time)
	{
		String command = order.command.name();
		boolean buy = order.isLong();
		double market = PriceModel.price(order.instrument, buy ? OfferSide.ASK : OfferSide.BID, time);
		if (command.contains("STOP") && !order.triggered)
			order.triggered = buy ? market >= order.stopPrice : market <= order.stopPrice;
		boolean limitReached = buy ? market <= order.limitPrice : market >= order.limitPrice;
		if ((command.contains("STOP") && !order.triggered) || (command.contains("LIMIT") && !limitReached))
			return;

		order.state = IOrder.State.FILLED;
		order.openPrice = market;
		order.fillTime = time;
		order.commission = Settings.getDouble("commission.rate") * order.amount * Units;
		post(IMessage.Type.ORDER_FILL_OK, order, "Order " + order.label + " filled at " + market + ".");
		addToPosition(order, market, time);
	}

	private void addToPosition(EngineOrder fill, double price, long time)
	{
		Instrument instrument = fill.instrument;
		EngineOrder position = _positions.get(instrument);
		if (position == null)
		{
			String id = instrument.name();
			position = new EngineOrder(id, id, instrument, fill.command, 0, time);
			_positions.put(instrument, position);
		}
		double before = position.signedAmount();
		double change = fill.signedAmount();
		double after = Math.round((before + change) * Units) / Units;
		if (before * change < 0)
		{
			double closed = Math.min(Math.abs(before), Math.abs(change));
			_balance += toAccountCurrency(instrument, (price - position.openPrice) * Math.signum(before) * closed * Units, price);
		}
		if (before == 0 || before * after < 0)
			position.openPrice = price;
		else if (before * change > 0)
			position.openPrice = (position.openPrice * Math.abs(before) + price * Math.abs(change)) / Math.abs(after);
		position.amount = Math.abs(after);
		position.requestedAmount = position.amount;
		position.command = after >= 0 ? OrderCommand.BUY : OrderCommand.SELL;
		position.commission += fill.commission;
		position.fillTime = time;
		position.state = IOrder.State.FILLED;
		if (after == 0)
		{
			position.state = IOrder.State.CLOSED;
			position.closeTime = time;
			_positions.remove(instrument);
		}
		post(IMessage.Type.POSITION_CHANGED, position, "Position " + instrument + " " + position.state + ", amount "
				+ position.signedAmount() + " at " + position.openPrice + ".");
	}

	private synchronized void cancel(EngineOrder order, String reason)
	{
		if (order.state != IOrder.State.OPENED)
		{
			post(IMessage.Type.ORDER_CANCEL_REJECTED, order, "Order " + order.label + " is " + order.state + ".");
			return;
		}
		order.state = IOrder.State.CANCELED;
		order.closeTime = System.currentTimeMillis();
		_orders.remove(order);
		post(IMessage.Type.ORDER_CANCEL_OK, order, reason);
	}

	private void post(IMessage.Type type, EngineOrder order, String content)
	{
		_messages.accept(new Message(type, order.copy(), content));
	}

	/** Prices of pairs quoted in the account currency need no conversion; the others have it as base. */
	private double toAccountCurrency(Instrument instrument, double value, double price)
	{
		return instrument.toString().endsWith(getAccountCurrency().getCurrencyCode()) ? value : value / price;
	}

	public String getAccountId() { return Settings.get("account.id"); }
	public String getUserName() { return _userName; }
	public Currency getAccountCurrency() { return Currency.getInstance(Settings.get("account.currency")); }
	public synchronized double getBalance() { return _balance; }

	public synchronized double getEquity()
	{
		double equity = _balance;
		long time = PriceModel.tickTime(System.currentTimeMillis());
		for (EngineOrder position : _positions.values())
		{
			double close = PriceModel.price(position.instrument, position.isLong() ? OfferSide.BID : OfferSide.ASK, time);
			equity += toAccountCurrency(position.instrument,
					(close - position.openPrice) * position.signedAmount() * Units, close);
		}
		return equity;
	}

	public synchronized double getUsedMargin()
	{
		double margin = 0;
		for (EngineOrder position : _positions.values())
		{
			double notional = position.amount * Units * position.openPrice;
			margin += toAccountCurrency(position.instrument, notional, position.openPrice);
		}
		return margin / Settings.getDouble("account.leverage");
	}

	private final class EngineOrder implements IOrder, Cloneable
	{
		final String id;
		final String label;
		final Instrument instrument;
		final long creationTime;
		OrderCommand command;
		State state = State.CREATED;
		double amount, requestedAmount, openPrice, limitPrice, stopPrice, commission;
		long fillTime, closeTime, goodTillTime;
		boolean triggered;

		EngineOrder(String id, String label, Instrument instrument, OrderCommand command, double amount, long time)
		{
			this.id = id;
			this.label = label;
			this.instrument = instrument;
			this.command = command;
			this.amount = amount;
			this.requestedAmount = amount;
			this.creationTime = time;
		}

		double signedAmount()
		{
			return isLong() ? amount : -amount;
		}

		/** Messages carry the order as it was when they were posted. */
		EngineOrder copy()
		{
			try
			{
				return (EngineOrder)clone();
			}
			catch (CloneNotSupportedException ex)
			{
				throw new IllegalStateException(ex);
			}
		}

		public String getId() { return id; }
		public String getLabel() { return label; }
		public Instrument getInstrument() { return instrument; }
		public OrderCommand getOrderCommand() { return command; }
		public State getState() { return state; }
		public boolean isLong() { return command.name().startsWith("BUY"); }
		public double getRequestedAmount() { return requestedAmount; }
		public double getAmount() { return amount; }
		public double getOpenPrice() { return openPrice; }
		public double getStopLossPrice() { return 0; } // this stand-in sets no stop loss
		public double getCommissionInUSD() { return commission; }
		public long getCreationTime() { return creationTime; }
		public long getFillTime() { return fillTime; }
		public long getCloseTime() { return closeTime; }
		public long getGoodTillTime() { return goodTillTime; }

		public void close()
		{
			cancel(this, "Order " + label + " cancelled.");
		}

		@Override
		public String toString()
		{
			return command + " " + amount + " " + instrument + " " + state + " at " + openPrice;
		}
	}
}
