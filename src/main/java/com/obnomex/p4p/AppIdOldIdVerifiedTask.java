/*
 * Does nothing unless an App-ID is stored. The id is cleared only when the platform is reached and
 * answers with a false status, so an offline check keeps it.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Asks the platform whether this device is still linked to the App-ID that the settings keep
 * (another device may have unlinked all); when it is not, the settings drop the id.
 */
public class AppIdOldIdVerifiedTask extends AsyncTask<Void, Void, Void>
{
	public AppIdOldIdVerifiedTask(AppState state)
	{
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		String appId = Settings.get().getAppId();
		if(appId != null) {
			Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> r = Platform.appId("verify", appId);
			if(r.comStatus && !r.result.status) {
				Settings.get().setAppId(null);
			}
		}
		return null;
	}
}
