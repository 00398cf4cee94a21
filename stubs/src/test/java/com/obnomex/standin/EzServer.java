package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

/**
 * Stand-in of the OAuth server of the EZ subscription (EZ_SWMHExternalAbo): the token grant at
 * /auth/login and the user at /REST/oauth/user for an "OAuth" access token: the account's
 * subscription, "subscription_valid_till" (seconds) and its newspaper codes "abo_zeitung".
 */
public class EzServer extends ExtAboServer
{
	@Override
	protected void answer(HttpExchange ex, String path, String body) throws Exception
	{
		String login = login(ex.getRequestHeaders().getFirst("Authorization"));
		if(path.equals("/auth/login")) {
			grant(ex, body);
		}
		else if(path.equals("/REST/oauth/user")) {
			StandInServer.sendJson(ex, login == null ? 401 : 200, login == null ? new JSONObject().put("error", "invalid_token") : account(login));
		}
		else {
			send(ex, 404, "text/plain", path);
		}
	}
}
