// Stand-in: a tick of the com.dalralix.api stand-in, with its market depth levels, best first.
// Volumes are in millions.
package com.dalralix.api;

public interface ITick
{
	long getTime();
	double getAsk();
	double getBid();
	double getAskVolume();
	double getBidVolume();
	double[] getAsks();
	double[] getBids();
	double[] getAskVolumes();
	double[] getBidVolumes();
}
