// Stand-in: the com.dalralix.api stand-in's refusal of an outdated client; the stand-in never throws it.
package com.dalralix.api.system;

public class JFVersionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JFVersionException(String message)
	{
		super(message);
	}
}
