/*
 * Wraps one advert's JSON and reads each field on demand, with fixed defaults when a field is
 * absent.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * One advert of the platform's adverts JSON.
 */
public class Advertisement
{
	private final JSONObject mJson;

	public Advertisement(JSONObject json)
	{
		mJson = json;
	}

	/**
	 * 1 = smartphone, 2 = tablet portrait, 3 = tablet landscape.
	 */
	public int getTypeId()
	{
		return mJson.optInt("type_id");
	}

	public String getLinkUrl()
	{
		// Null when absent, as is the image; a missing group id reads as -1 and a missing type as
		// 0.
		return mJson.optString("link_url", null);
	}

	public String getImage()
	{
		return mJson.optString("image", null);
	}

	public String getModified()
	{
		return mJson.optString("modified", "");
	}

	public int getPdfGroupId()
	{
		return mJson.optInt("pdf_group_id", -1);
	}
}
