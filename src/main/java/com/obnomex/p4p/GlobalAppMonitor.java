/*
 * Counts started activities under one class-wide lock; the app counts as active while the count is
 * above zero.
 */
package com.obnomex.p4p;

import android.app.Activity;

/**
 * Counts the app's started activities: the app is active while one of them is visible.
 */
public class GlobalAppMonitor
{
	private static int sStarted = 0;

	public static synchronized void componentStart(Activity activity)
	{
		sStarted++;
	}

	public static synchronized void componentStop(Activity activity)
	{
		// The guard keeps the count from going negative when a stop arrives without a matching
		// start.
		if(sStarted > 0) {
			sStarted--;
		}
	}

	public static synchronized boolean isAppActive()
	{
		return sStarted > 0;
	}
}
