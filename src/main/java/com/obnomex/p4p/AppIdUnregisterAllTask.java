/*
 * Sends an "unregisterall" request through the helper shared with AppIdUnregisterTask, which
 * clears the stored id on success, then reports the outcome to the listener on the main thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Unlinks every device from the App-ID, this one included.
 */
public class AppIdUnregisterAllTask extends AsyncTask<Void, Void, Boolean>
{
	private final String mAppId;
	private final AppIdUnregisterAllTaskListener mListener;

	public interface AppIdUnregisterAllTaskListener
	{
		void appIdUnregisterAllCompleted(boolean success);
	}

	public AppIdUnregisterAllTask(String appId, AppIdUnregisterAllTaskListener listener)
	{
		mAppId = appId;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids)
	{
		return AppIdUnregisterTask.unregister("unregisterall", mAppId);
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		mListener.appIdUnregisterAllCompleted(success);
	}
}
