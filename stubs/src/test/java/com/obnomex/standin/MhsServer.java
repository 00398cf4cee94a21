package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

/**
 * Stand-in of the OAuth server of the MHS subscriptions (MHS_SWMHExternalAbo, SB_MHS_SWMHExternalAbo):
 * the token grant at /auth/login, the user info at /userinfo/ (the account's JSON, its
 * payprivileges, for the bearer of an access token) and /logout/?id_token_hint=, which ends the
 * token.
 */
public class MhsServer extends ExtAboServer
{
	@Override
	protected void answer(HttpExchange ex, String path, String body) throws Exception
	{
		if(path.equals("/auth/login")) {
			grant(ex, body);
		}
		else if(path.equals("/userinfo/")) {
			String login = login(ex.getRequestHeaders().getFirst("Authorization"));
			StandInServer.sendJson(ex, login == null ? 401 : 200, login == null ? new JSONObject().put("error", "invalid_token") : account(login));
		}
		else if(path.equals("/logout/")) {
			dropToken(StandInServer.form(ex.getRequestURI().getRawQuery()).get("id_token_hint"));
			send(ex, 200, "text/plain", "logged out");
		}
		else {
			send(ex, 404, "text/plain", path);
		}
	}
}
