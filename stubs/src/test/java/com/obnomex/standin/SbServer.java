package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in of the token server of the SB subscription (SB_SWMHExternalAbo): a JSON login at
 * /auth/login ({username, pw, hwId, clientApplication}) gives a token, the account's
 * subscriptions (its "subscriptions": product code -> last day, yyyy-MM-dd) as
 * subscriptionInformation, ACTIVE until their last day, and "showAccountMigrationMessage" (its
 * "migrate"); /auth/issues answers each issue id of issueIdsForProducts ({CODE: ["code-yyyy-MM-dd"]})
 * VALID when the token's account subscribes to the code up to that day, else INVALID. Wrong
 * credentials or an unknown token get 403.
 */
public class SbServer extends ExtAboServer
{
	@Override
	protected void answer(HttpExchange ex, String path, String body) throws Exception
	{
		JSONObject in = new JSONObject(body);
		String today = String.format("%tF", System.currentTimeMillis());
		if(path.equals("/auth/login") && knows(in.optString("username"), in.optString("pw"))) {
			JSONObject account = account(in.getString("username"));
			JSONArray information = new JSONArray();
			for(Iterator<String> codes = account.getJSONObject("subscriptions").keys(); codes.hasNext(); ) {
				String code = codes.next();
				boolean active = account.getJSONObject("subscriptions").getString(code).compareTo(today) >= 0;
				information.put(new JSONObject().put("subscritpionName", code).put("state", active ? "ACTIVE" : "EXPIRED"));
			}
			StandInServer.sendJson(ex, 200, new JSONObject().put("token", token(in.getString("username"))).put("subscriptionInformation", information)
					.put("showAccountMigrationMessage", account.optBoolean("migrate")));
		}
		else if(path.equals("/auth/issues") && login(in.optString("token", null)) != null) {
			JSONObject subscriptions = account(login(in.getString("token"))).getJSONObject("subscriptions");
			JSONObject products = in.getJSONObject("issueIdsForProducts");
			JSONObject out = new JSONObject();
			for(Iterator<String> codes = products.keys(); codes.hasNext(); ) {
				String code = codes.next();
				JSONObject statuses = new JSONObject();
				for(int i = 0; i < products.getJSONArray(code).length(); i++) {
					String id = products.getJSONArray(code).getString(i);
					String day = id.substring(code.length() + 1);
					statuses.put(id, day.compareTo(subscriptions.optString(code, "")) <= 0 ? "VALID" : "INVALID");
				}
				out.put(code, statuses(statuses));
			}
			StandInServer.sendJson(ex, 200, new JSONObject().put("subscriptionStatusForProducts", out));
		}
		else {
			StandInServer.sendJson(ex, 403, new JSONObject().put("message", "forbidden"));
		}
	}

	/**
	 * A code's entry of subscriptionStatusForProducts.
	 */
	protected JSONObject statuses(JSONObject statuses) throws Exception
	{
		return statuses;
	}
}
