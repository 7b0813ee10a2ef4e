// Stand-in: a message of the com.dalralix.api stand-in to a strategy.
package com.dalralix.api;

public interface IMessage
{
	enum Type
	{
		ORDER_SUBMIT_OK, ORDER_SUBMIT_REJECTED, ORDER_FILL_OK, ORDER_CANCEL_OK, ORDER_CANCEL_REJECTED,
		POSITION_CHANGED, INSTRUMENTS_SUBSCRIBED
	}

	Type getType();

	/** Null for a message about no order. */
	IOrder getOrder();

	String getContent();
}
