/*
 * Sends an "unregister" request in the background and reports success to the listener on the main
 * thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Unlinks this device from its App-ID; on success the settings keep no id.
 */
public class AppIdUnregisterTask extends AsyncTask<Void, Void, Boolean>
{
	private final String mAppId;
	private final AppIdUnregisterTaskListener mListener;

	public interface AppIdUnregisterTaskListener
	{
		void appIdUnregisterCompleted(boolean success);
	}

	public AppIdUnregisterTask(String appId, AppIdUnregisterTaskListener listener)
	{
		mAppId = appId;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids)
	{
		return unregister("unregister", mAppId);
	}

	/**
	 * Shared with AppIdUnregisterAllTask: it returns true, and clears the stored id, only when the
	 * platform is reached and accepts. An unreachable platform and a refusal both give false.
	 */
	static boolean unregister(String action, String appId)
	{
		Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> r = Platform.appId(action, appId);
		if(r.comStatus && r.result.status) {
			Settings.get().setAppId(null);
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		mListener.appIdUnregisterCompleted(success);
	}
}
