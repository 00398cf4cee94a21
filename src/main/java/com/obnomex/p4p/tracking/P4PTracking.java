package com.obnomex.p4p.tracking;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's issue downloads to the platform.
 */
public class P4PTracking
{
	/**
	 * Reports a started download of the issue, whether it runs in the background, and when.
	 */
	public void setDownloadProperties(int docId, boolean inBackground, long unixTs)
	{
		final Map<String, String> params = new HashMap<String, String>();
		params.put("document", String.valueOf(docId));
		params.put("background", inBackground ? "1" : "0");
		params.put("ts", String.valueOf(unixTs));
		P4PAsyncTask.P4P_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				P4PHttp http = App.get().p4pHttp();
				http.POST(C.get.BASE_URL + String.format(Platform.PATH_TRACKING_DOWNLOAD, C.get.COMPANY_ID),
						http.getAuthorizedHttpClientBasicAuth(C.get.HTTP_USER, C.get.HTTP_PASSWORD)).postParams(params).execSync();
			}
		});
	}
}
