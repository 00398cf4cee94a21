/*
 * Keeps the index of the shown article and the start time of the running reading. Each ending,
 * whether a new article or a pause, measures the elapsed realtime since the start and reports it,
 * and a resume restarts the clock for the same article. All entry points lock on the tracker, so
 * onArticleRead runs while that lock is held.
 */
package com.obnomex.p4p.tracking;

import android.os.SystemClock;

/**
 * Measures how long each article of the article view is read. The view says which article it shows
 * and when it pauses or resumes; each reading that ends is handed to onArticleRead.
 */
public abstract class ArticleTimeTracker
{
	private int mIdx = -1;
	/**
	 * -1 while no reading runs.
	 */
	private long mStartMillis = -1;

	/**
	 * The article at idx is shown now; the reading of the one before ends.
	 */
	public synchronized void articleShown(int idx)
	{
		stop();
		mIdx = idx;
		mStartMillis = SystemClock.elapsedRealtime();
	}

	public synchronized void pause()
	{
		stop();
	}

	public synchronized void resume()
	{
		// Restarts only after a pause; a resume while a reading runs keeps the first start.
		if(mIdx >= 0 && mStartMillis < 0) {
			mStartMillis = SystemClock.elapsedRealtime();
		}
	}

	private void stop()
	{
		if(mIdx >= 0 && mStartMillis >= 0) {
			// elapsedRealtime keeps counting while the device sleeps and is not moved by clock
			// changes; a start at 10000 and a stop at 25500 give 15500 ms.
			long millis = SystemClock.elapsedRealtime() - mStartMillis;
			// Reset before the callback, so a second pause reports nothing.
			mStartMillis = -1;
			onArticleRead(mIdx, millis);
		}
	}

	protected abstract void onArticleRead(int idx, long millis);
}
