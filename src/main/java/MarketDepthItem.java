/**
 * One level of market depth. The size is in millions, as tick volumes are.
 */
final class MarketDepthItem
{
	private final double _price;
	private final double _size;
	private final int _rowNumber;
	
	public MarketDepthItem(double price, double size, int rowNumber)
	{
		_price = price;
		_size = size;
		_rowNumber = rowNumber;
	}
	
	public double getPrice()
	{
		return _price;
	}
	
	public double getSize()
	{
		return _size;
	}
	
	public int getRowNumber()
	{
		return _rowNumber;
	}
}
