/*
 * Reads the main JSON once, in the constructor, into maps and message objects and serves them
 * through getters. Absent sections become empty maps, an empty message list or a null hello
 * message.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform's main JSON: the app's parameters, the feedback mail addresses per country, the
 * hello message and the in-app messages.
 */
public class MainJSON
{
	private final Map<String, String> mParameters;
	private final Map<String, String> mFeedbackEmails;
	private final HelloMessage mHelloMessage;
	private final List<HelloMessage> mInAppMessages = new ArrayList<HelloMessage>();

	public MainJSON(JSONObject json)
	{
		mParameters = toMap(json.optJSONObject("parameters"));
		mFeedbackEmails = toMap(json.optJSONObject("feedback_emails"));
		JSONObject hello = json.optJSONObject("hello_message");
		mHelloMessage = hello != null ? new HelloMessage(hello) : null;
		JSONArray inApp = json.optJSONArray("inapp_messages");
		for(int i = 0; inApp != null && i < inApp.length(); i++) {
			mInAppMessages.add(new HelloMessage(inApp.optJSONObject(i)));
		}
	}

	private static Map<String, String> toMap(JSONObject json)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if(json != null) {
			for(Iterator<String> it = json.keys(); it.hasNext(); ) {
				String key = it.next();
				// Every value is kept as its string form, so numbers and booleans come back as
				// text.
				map.put(key, json.optString(key));
			}
		}
		return map;
	}

	public String getParameter(String key)
	{
		return mParameters.get(key);
	}

	public int getIntParameter(String key, int def)
	{
		try
		{
			// Surrounding spaces are allowed, so " 12 " gives 12; a missing key or a value such as
			// "12a" gives def.
			return Integer.parseInt(mParameters.get(key).trim());
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public Map<String, String> getParameters()
	{
		// Returns the map itself, not a copy, so changes to it show in getParameter.
		return mParameters;
	}

	public Map<String, String> getFeedbackEmails()
	{
		// Also the map itself, keyed as in the JSON's "feedback_emails" object.
		return mFeedbackEmails;
	}

	public HelloMessage getHelloMessageObject()
	{
		return mHelloMessage;
	}

	/**
	 * The in-app messages, oldest first.
	 */
	public List<HelloMessage> getInAppMessages()
	{
		return mInAppMessages;
	}
}
