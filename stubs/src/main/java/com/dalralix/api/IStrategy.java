// Stand-in: a strategy that the com.dalralix.api stand-in runs; all calls come on its one thread.
package com.dalralix.api;

public interface IStrategy
{
	void onStart(IContext context) throws JFException;

	void onTick(Instrument instrument, ITick tick) throws JFException;

	void onMessage(IMessage message) throws JFException;

	void onStop() throws JFException;
}
