// Stand-in: a message of the com.dalralix.api stand-in to its strategies.
package com.dalralix.api;

final class Message implements IMessage
{
	private final Type _type;
	private final IOrder _order;
	private final String _content;

	Message(Type type, IOrder order, String content)
	{
		_type = type;
		_order = order;
		_content = content;
	}

	public Type getType() { return _type; }
	public IOrder getOrder() { return _order; }
	public String getContent() { return _content; }
}
