// Stand-in: the order engine of the com.dalralix.api stand-in.
package com.dalralix.api;

import java.util.List;

public interface IEngine
{
	enum OrderCommand
	{
		BUY, SELL, BUYLIMIT, SELLLIMIT, BUYSTOP, SELLSTOP, BUYSTOPLIMIT, SELLSTOPLIMIT
	}

	/**
	 * The amount is in millions of the base currency. Acceptance, refusal and fills come back as
	 * messages.
	 */
	IOrder submitOrder(String label, Instrument instrument, OrderCommand command, double amount, double price,
			double stopPrice, long goodTillTime) throws JFException;

	/** The waiting and filled orders, and the positions (an order whose id equals its label). */
	List<IOrder> getOrders() throws JFException;
}
