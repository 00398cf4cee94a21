/*
 * Sends a "register" request in the background and reports the result to the listener on the main
 * thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Links this device to an App-ID on the platform, so that it shares the purchases of the other
 * devices of that id; on success the id is kept in the settings.
 */
public class AppIdRegisterTask extends AsyncTask<Void, Void, Platform.AppIdRegisterDeviceResult>
{
	private final String mAppId;
	private final AppIdRegisterTaskListener mListener;

	public interface AppIdRegisterTaskListener
	{
		/**
		 * @param result null when the platform could not be reached
		 */
		void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result);
	}

	public AppIdRegisterTask(String appId, AppIdRegisterTaskListener listener)
	{
		mAppId = appId;
		mListener = listener;
	}

	@Override
	protected Platform.AppIdRegisterDeviceResult doInBackground(Void... voids)
	{
		Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> r = Platform.appId("register", mAppId);
		// Stores the id the platform returns, which may differ from the one sent; a refusal stores
		// nothing.
		if(r.comStatus && r.result.status) {
			Settings.get().setAppId(r.result.appId);
		}
		// The listener gets the result even on a refusal, and gets null only when the platform was
		// unreachable.
		return r.comStatus ? r.result : null;
	}

	@Override
	protected void onPostExecute(Platform.AppIdRegisterDeviceResult result)
	{
		mListener.appIdRegisterCompleted(result);
	}
}
