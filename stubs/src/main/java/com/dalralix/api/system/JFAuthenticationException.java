// Stand-in: thrown by the com.dalralix.api stand-in's client when a login is refused.
package com.dalralix.api.system;

public class JFAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JFAuthenticationException(String message)
	{
		super(message);
	}
}
