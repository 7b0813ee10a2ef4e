// Stand-in: a bar of the com.dalralix.api stand-in.
package com.dalralix.api;

public interface IBar
{
	long getTime();
	double getOpen();
	double getHigh();
	double getLow();
	double getClose();
	double getVolume();
}
