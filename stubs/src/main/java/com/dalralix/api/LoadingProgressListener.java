// Stand-in: hears the progress of a load of the com.dalralix.api stand-in's history.
package com.dalralix.api;

public interface LoadingProgressListener
{
	void dataLoaded(long start, long end, long currentPosition, String information);

	void loadingFinished(boolean allDataLoaded, long start, long end, long currentPosition);

	boolean stopJob();
}
