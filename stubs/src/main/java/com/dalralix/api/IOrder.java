// Stand-in: an order or a position of the com.dalralix.api stand-in.
package com.dalralix.api;

public interface IOrder
{
	enum State
	{
		CREATED, OPENED, FILLED, CLOSED, CANCELED
	}

	String getId();
	String getLabel();
	Instrument getInstrument();
	IEngine.OrderCommand getOrderCommand();
	State getState();
	boolean isLong();
	double getRequestedAmount();
	double getAmount();
	double getOpenPrice();
	double getStopLossPrice();
	double getCommissionInUSD();
	long getCreationTime();
	long getFillTime();
	long getCloseTime();
	long getGoodTillTime();

	/** Cancels a waiting order; for any other the engine answers with a refusal message. */
	void close() throws JFException;
}
