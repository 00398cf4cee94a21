package com.obnomex.p4p.model;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's main JSON: the app's parameters, the feedback mail addresses per country and the
 * hello message.
 */
public class MainJSON
{
	private final Map<String, String> mParameters;
	private final Map<String, String> mFeedbackEmails;
	private final HelloMessage mHelloMessage;

	public MainJSON(JSONObject json)
	{
		mParameters = toMap(json.optJSONObject("parameters"));
		mFeedbackEmails = toMap(json.optJSONObject("feedback_emails"));
		JSONObject hello = json.optJSONObject("hello_message");
		mHelloMessage = hello != null ? new HelloMessage(hello) : null;
	}

	private static Map<String, String> toMap(JSONObject json)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if(json != null) {
			for(Iterator<String> it = json.keys(); it.hasNext(); ) {
				String key = it.next();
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
			return Integer.parseInt(mParameters.get(key).trim());
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public Map<String, String> getParameters()
	{
		return mParameters;
	}

	public Map<String, String> getFeedbackEmails()
	{
		return mFeedbackEmails;
	}

	public HelloMessage getHelloMessageObject()
	{
		return mHelloMessage;
	}
}
