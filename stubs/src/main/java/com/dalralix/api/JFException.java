// Stand-in: the checked exception of the com.dalralix.api stand-in.
package com.dalralix.api;

public class JFException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JFException(String message)
	{
		super(message);
	}
}
