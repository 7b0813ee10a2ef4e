// Stand-in: hears the strategies and the connection of the com.dalralix.api stand-in's client.
package com.dalralix.api.system;

public interface ISystemListener
{
	void onStart(long processId);

	void onStop(long processId);

	void onConnect();

	void onDisconnect();
}
