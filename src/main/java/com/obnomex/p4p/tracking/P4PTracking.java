/*
 * Puts the download's parameters into a map as strings and posts them through Platform.report to
 * the download tracking path, formatted with the company id.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.C;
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
		Map<String, String> params = new HashMap<String, String>();
		params.put("document", String.valueOf(docId));
		// Background is sent as 1 or 0, and ts is passed on as given, in Unix seconds.
		params.put("background", inBackground ? "1" : "0");
		params.put("ts", String.valueOf(unixTs));
		Platform.report(String.format(Platform.PATH_TRACKING_DOWNLOAD, C.get.COMPANY_ID), params);
	}
}
