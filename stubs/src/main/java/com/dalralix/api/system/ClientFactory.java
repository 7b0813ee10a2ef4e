// Stand-in: hands out the com.dalralix.api stand-in's client.
package com.dalralix.api.system;

public final class ClientFactory
{
	public static IClient getDefaultInstance()
	{
		return new Client();
	}
}
