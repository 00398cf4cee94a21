package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the OAuth server of the FACT subscription (FACT_SWMHExternalAbo): the token grant at
 * /auth/login, the user at /REST/oauth/user ({"id"} of the account, for an "OAuth" access token)
 * and the grant check /REST/oauth/grant/check/<grant>/<userId>, "true" when the account's
 * "grants" hold the grant, else "false".
 */
public class FactServer extends ExtAboServer
{
	private static final String CHECK = "/REST/oauth/grant/check/";

	@Override
	protected void answer(HttpExchange ex, String path, String body) throws Exception
	{
		String login = login(ex.getRequestHeaders().getFirst("Authorization"));
		if(path.equals("/auth/login")) {
			grant(ex, body);
		}
		else if(login == null) {
			StandInServer.sendJson(ex, 401, new JSONObject().put("error", "invalid_token"));
		}
		else if(path.equals("/REST/oauth/user")) {
			StandInServer.sendJson(ex, 200, new JSONObject().put("id", account(login).getLong("id")));
		}
		else if(path.startsWith(CHECK) && path.endsWith("/" + account(login).getLong("id"))) {
			String grant = path.substring(CHECK.length(), path.lastIndexOf('/'));
			JSONArray grants = account(login).getJSONArray("grants");
			boolean granted = false;
			for(int i = 0; i < grants.length(); i++) {
				granted |= grants.getString(i).equals(grant);
			}
			send(ex, 200, "text/plain", String.valueOf(granted));
		}
		else {
			send(ex, 404, "text/plain", path);
		}
	}
}
