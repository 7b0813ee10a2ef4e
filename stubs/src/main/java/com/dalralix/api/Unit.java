// Stand-in: the time units of bars in the com.dalralix.api stand-in, each with its length and the
// numbers of units that divide a day evenly.
package com.dalralix.api;

public enum Unit
{
	Second(1000L, 1, 10, 30),
	Minute(60000L, 1, 5, 10, 15, 30),
	Hour(3600000L, 1, 4),
	Day(86400000L, 1);

	final long interval;
	final int[] compliantCounts;

	Unit(long interval, int... compliantCounts)
	{
		this.interval = interval;
		this.compliantCounts = compliantCounts;
	}
}
