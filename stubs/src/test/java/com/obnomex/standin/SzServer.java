package com.obnomex.standin;

import org.json.JSONObject;

/**
 * Stand-in of the token server of the SZ subscription (SZ_SWMHExternalAbo): SbServer's login and
 * issue check, but each code's statuses are answered under "subscriptionStatus".
 */
public class SzServer extends SbServer
{
	@Override
	protected JSONObject statuses(JSONObject statuses) throws Exception
	{
		return new JSONObject().put("subscriptionStatus", statuses);
	}
}
