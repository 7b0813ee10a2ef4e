import com.dalralix.api.IAccount;
import com.dalralix.api.IContext;
import com.dalralix.api.IEngine;
import com.dalralix.api.IMessage;
import com.dalralix.api.IOrder;
import com.dalralix.api.IStrategy;
import com.dalralix.api.ITick;
import com.dalralix.api.Instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one strategy that Connector runs. It trades nothing itself: it keeps the context it is started
 * with and passes ticks, market depth and messages on to the listeners of every RequestHandler.
 */
final class EmptyStrategy implements IStrategy
{
	private volatile IContext _context;
	private final List<ITickListener> _tickListeners = new CopyOnWriteArrayList<ITickListener>();
	private final List<IMarketDepthListener> _marketDepthListeners = new CopyOnWriteArrayList<IMarketDepthListener>();
	private final List<IOrderListener> _orderListeners = new CopyOnWriteArrayList<IOrderListener>();
	private final List<IMessageListener> _messageListeners = new CopyOnWriteArrayList<IMessageListener>();
	private final Set<Instrument> _marketDepthInstruments = ConcurrentHashMap.newKeySet();
	// the commission of each position at its last report, by position id
	private final Map<String, Double> _positionCommissions = new HashMap<String, Double>();
	
	public void onStart(IContext context)
	{
		_context = context;
	}
	
	public void onStop()
	{
	}
	
	public IContext getContext()
	{
		return _context;
	}
	
	public void onTick(Instrument instrument, ITick tick)
	{
		for (ITickListener listener : _tickListeners)
			listener.onTick(instrument, tick);
		
		if (!_marketDepthInstruments.contains(instrument))
			return;
		
		double[] asks = tick.getAsks();
		double[] askVolumes = tick.getAskVolumes();
		for (int i = 0; i < asks.length; i++)
			fireMarketDepth(instrument, true, new MarketDepthItem(asks[i], askVolumes[i], i));
		
		double[] bids = tick.getBids();
		double[] bidVolumes = tick.getBidVolumes();
		for (int i = 0; i < bids.length; i++)
			fireMarketDepth(instrument, false, new MarketDepthItem(bids[i], bidVolumes[i], i));
	}
	
	private void fireMarketDepth(Instrument instrument, boolean isAsk, MarketDepthItem item)
	{
		for (IMarketDepthListener listener : _marketDepthListeners)
			listener.onMarketDepth(instrument, isAsk, item);
	}
	
	/**
	 * A refused submit or cancel goes to the order listeners by the client's id (the order's label), a
	 * position (id equal to label) with the change of its commission, any other order with its
	 * commission. Every message then goes to the message listeners.
	 */
	public void onMessage(IMessage message)
	{
		IOrder order = message.getOrder();
		String text = message.getContent();
		if (order != null)
		{
			IMessage.Type type = message.getType();
			boolean isRejection = type == IMessage.Type.ORDER_SUBMIT_REJECTED || type == IMessage.Type.ORDER_CANCEL_REJECTED;
			boolean isPosition = order.getId().equals(order.getLabel());
			double commissionChange = 0;
			if (isPosition && !isRejection)
			{
				Double reported = order.getState() == IOrder.State.CLOSED 
						? _positionCommissions.remove(order.getId())
						: _positionCommissions.put(order.getId(), order.getCommissionInUSD());
				commissionChange = order.getCommissionInUSD() - (reported == null ? 0 : reported);
			}
			
			for (IOrderListener listener : _orderListeners)
			{
				if (type == IMessage.Type.ORDER_SUBMIT_REJECTED)
					listener.onOrderSubmitRejected(order.getLabel(), text);
				else if (type == IMessage.Type.ORDER_CANCEL_REJECTED)
					listener.onOrderCancelRejected(order.getLabel(), text);
				else if (isPosition)
					listener.onPositionChanged(order, commissionChange);
				else
					listener.onOrderChanged(order, order.getCommissionInUSD(), text);
			}
		}
		
		for (IMessageListener listener : _messageListeners)
		{
			if (order != null)
				listener.onBrokerMessage(text, message.getType());
			else
				listener.onDatafeedMessage(text, message.getType());
		}
	}
	
	public void addTickListener(ITickListener listener)
	{
		_tickListeners.add(listener);
	}
	
	public void removeTickListener(ITickListener listener)
	{
		_tickListeners.remove(listener);
	}
	
	public void addMarketDepthListener(IMarketDepthListener listener)
	{
		_marketDepthListeners.add(listener);
	}
	
	public void removeMarketDepthListener(IMarketDepthListener listener)
	{
		_marketDepthListeners.remove(listener);
	}
	
	public void addOrderListener(IOrderListener listener)
	{
		_orderListeners.add(listener);
	}
	
	public void removeOrderListener(IOrderListener listener)
	{
		_orderListeners.remove(listener);
	}
	
	public void addMessageListener(IMessageListener listener)
	{
		_messageListeners.add(listener);
	}
	
	public void removeMessageListener(IMessageListener listener)
	{
		_messageListeners.remove(listener);
	}
	
	/**
	 * The context's set changes only when the instrument is new to it, so the feed hands ticks of
	 * just the subscribed instruments.
	 */
	public synchronized void subscribeToInstrument(Instrument instrument)
	{
		Set<Instrument> instruments = new HashSet<Instrument>(_context.getSubscribedInstruments());
		if (instruments.add(instrument))
			_context.setSubscribedInstruments(instruments);
	}
	
	public synchronized void unsubscribeFromInstrument(Instrument instrument)
	{
		Set<Instrument> instruments = new HashSet<Instrument>(_context.getSubscribedInstruments());
		if (instruments.remove(instrument))
			_context.setSubscribedInstruments(instruments);
	}
	
	/**
	 * Market depth comes with the ticks, so the instrument is subscribed too.
	 */
	public void subscribeMarketDepth(String symbol) throws Exception
	{
		Instrument instrument = Convert.toInstrument(symbol);
		_marketDepthInstruments.add(instrument);
		subscribeToInstrument(instrument);
	}
	
	public void unsubscribeMarketDepth(String symbol) throws Exception
	{
		_marketDepthInstruments.remove(Convert.toInstrument(symbol));
	}
	
	public double getPipValue(String symbol) throws Exception
	{
		return Convert.toInstrument(symbol).getPipValue();
	}
	
	/**
	 * The client's id becomes the order's label; the quantity goes back from the unit of
	 * Convert.toVolume to millions. RequestHandler leaves the prices that the type doesn't use at 0.
	 */
	public void submitOrder(Order order) throws Exception
	{
		Instrument instrument = Convert.toInstrument(order.getSymbol());
		_context.getEngine().submitOrder(
				order.getId(), 
				instrument, 
				toOrderCommand(order.getType(), order.getSide()), 
				order.getQuantity() / 1000000.0, 
				order.getPrice(), 
				order.getStopPrice(), 
				order.getGoodTillTime());
	}
	
	/**
	 * BUY or SELL, followed by the type's name for any type but MARKET, e.g. SELLSTOPLIMIT.
	 */
	static IEngine.OrderCommand toOrderCommand(OrderType type, OrderSide side)
	{
		String command = side == OrderSide.BUY ? "BUY" : "SELL";
		if (type != OrderType.MARKET)
			command += type.name();
		
		return IEngine.OrderCommand.valueOf(command);
	}
	
	public void cancelOrder(String id) throws Exception
	{
		for (IOrder order : _context.getEngine().getOrders())
		{
			if (order.getLabel().equals(id))
			{
				order.close();
				return;
			}
		}
		
		for (IOrderListener listener : _orderListeners)
			listener.onOrderCancelRejected(id, "Order " + id + " not found.");
	}
	
	public List<IOrder> getOrders() throws Exception
	{
		return _context.getEngine().getOrders();
	}
	
	public IAccount getAccount()
	{
		return _context.getAccount();
	}
}
