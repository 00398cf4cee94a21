/*
 * Builds adverts from the "adverts" array and finds one by device type id.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's adverts, one a device type.
 */
public class Adverts
{
	private final List<Advertisement> mAdverts = new ArrayList<Advertisement>();

	public Adverts(JSONObject json)
	{
		JSONArray list = json.optJSONArray("adverts");
		// A missing array leaves the list empty.
		for(int i = 0; list != null && i < list.length(); i++) {
			mAdverts.add(new Advertisement(list.optJSONObject(i)));
		}
	}

	public Advertisement getAdvertisementForId(int typeId)
	{
		// The first advert of the type wins; null when none has it.
		for(Advertisement a : mAdverts) {
			if(a.getTypeId() == typeId) {
				return a;
			}
		}
		return null;
	}
}
