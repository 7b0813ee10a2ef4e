// Stand-in: the context of a strategy that the com.dalralix.api stand-in runs.
package com.dalralix.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class Context implements IContext
{
	private final IHistory _history = new History();
	private final Engine _engine;
	private final Consumer<IMessage> _messages;
	private Set<Instrument> _subscribedInstruments = Collections.emptySet();

	public Context(Engine engine, Consumer<IMessage> messages)
	{
		_engine = engine;
		_messages = messages;
	}

	public IHistory getHistory() { return _history; }
	public IEngine getEngine() { return _engine; }
	public IAccount getAccount() { return _engine; }

	public synchronized Set<Instrument> getSubscribedInstruments()
	{
		return _subscribedInstruments;
	}

	public void setSubscribedInstruments(Set<Instrument> instruments)
	{
		synchronized (this)
		{
			_subscribedInstruments = Collections.unmodifiableSet(new HashSet<Instrument>(instruments));
		}
		_messages.accept(new Message(IMessage.Type.INSTRUMENTS_SUBSCRIBED, null,
				"Subscribed instruments: " + instruments));
	}
}
