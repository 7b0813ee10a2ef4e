/**
 * An order as the client submits it. The id is the client's own; the quantity is in the unit of
 * Convert.toVolume.
 */
final class Order
{
	/**
	 * The client's own id: EmptyStrategy submits it as the order's label and, to cancel, looks for
	 * the engine order whose label equals it.
	 */
	private String _id;
	private OrderType _type;
	private OrderSide _side;
	private String _symbol;
	/**
	 * EmptyStrategy.submitOrder divides this by 1,000,000 to get millions, so 250000 becomes 0.25.
	 */
	private int _quantity;
	/**
	 * Passed to the engine unchanged, as are the stop price and the good-till time.
	 */
	private double _price;
	private double _stopPrice;
	private long _goodTillTime;
	
	public String getId()
	{
		return _id;
	}
	
	public void setId(String id)
	{
		_id = id;
	}
	
	public OrderType getType()
	{
		return _type;
	}
	
	public void setType(OrderType type)
	{
		_type = type;
	}
	
	public OrderSide getSide()
	{
		return _side;
	}
	
	public void setSide(OrderSide side)
	{
		_side = side;
	}
	
	public String getSymbol()
	{
		return _symbol;
	}
	
	public void setSymbol(String symbol)
	{
		_symbol = symbol;
	}
	
	public int getQuantity()
	{
		return _quantity;
	}
	
	public void setQuantity(int quantity)
	{
		_quantity = quantity;
	}
	
	public double getPrice()
	{
		return _price;
	}
	
	public void setPrice(double price)
	{
		_price = price;
	}
	
	public double getStopPrice()
	{
		return _stopPrice;
	}
	
	public void setStopPrice(double stopPrice)
	{
		_stopPrice = stopPrice;
	}
	
	public long getGoodTillTime()
	{
		return _goodTillTime;
	}
	
	public void setGoodTillTime(long goodTillTime)
	{
		_goodTillTime = goodTillTime;
	}
}
