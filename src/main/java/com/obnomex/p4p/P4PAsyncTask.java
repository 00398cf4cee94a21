/*
 * Gives AsyncTask subclasses one shared executor of three threads, so up to three tasks run at
 * once while the rest wait in an unbounded queue.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An AsyncTask that runs on the framework's own small thread pool.
 */
public abstract class P4PAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	public static final Executor P4P_EXECUTOR;

	static
	{
		ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Lets even the three core threads end after 30 idle seconds, so an unused pool holds no
		// threads.
		executor.allowCoreThreadTimeOut(true);
		P4P_EXECUTOR = executor;
	}

	@SafeVarargs
	public final void executeOnP4PExecutor(Params... params)
	{
		executeOnExecutor(P4P_EXECUTOR, params);
	}
}
