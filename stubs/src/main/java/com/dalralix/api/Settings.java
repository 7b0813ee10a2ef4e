// Stand-in: reads the settings of the com.dalralix.api stand-in from dalralix-stub.properties;
// a system property of the same name overrides each one.
package com.dalralix.api;

import java.io.InputStream;
import java.util.Properties;

public final class Settings
{
	private static final Properties _properties = new Properties();

	static
	{
		try (InputStream stream = Settings.class.getResourceAsStream("/dalralix-stub.properties"))
		{
			_properties.load(stream);
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("dalralix-stub.properties not found", ex);
		}
	}

	public static String get(String key)
	{
		return System.getProperty("dalralix." + key, _properties.getProperty("dalralix." + key));
	}

	public static double getDouble(String key)
	{
		return Double.parseDouble(get(key));
	}

	public static long getLong(String key)
	{
		return Long.parseLong(get(key));
	}
}
