// Stand-in: the time zones of the com.dalralix.api stand-in.
package com.dalralix.api;

public enum JFTimeZone
{
	GMT, EET
}
