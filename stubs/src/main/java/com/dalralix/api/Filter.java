// Stand-in: the bar filters of the com.dalralix.api stand-in; it has no gaps to filter.
package com.dalralix.api;

public enum Filter
{
	NO_FILTER
}
