// Stand-in: what the com.dalralix.api stand-in hands a started strategy.
package com.dalralix.api;

import java.util.Set;

public interface IContext
{
	IHistory getHistory();

	IEngine getEngine();

	IAccount getAccount();

	Set<Instrument> getSubscribedInstruments();

	/** The feed then hands the strategy ticks of just these instruments. */
	void setSubscribedInstruments(Set<Instrument> instruments);
}
