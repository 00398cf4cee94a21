package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in of the server of the BIET subscription (BIET_SWMHExternalAbo), for a client that sends
 * the basic-auth credentials it was made with (else 401): the login at /auth/login (form: source,
 * appid, username, password) and the check at /auth/issues?source=&appid=&username=&plenigoid=
 * answer the account: success, its "plenigoid", "permissions", "user_is_on_blacklist" (its
 * "blacklisted") and remaining_subscription_days up to its last day "till" (yyyy-MM-dd). Wrong
 * credentials or an unknown id get 403 with a message.
 */
public class BietServer extends ExtAboServer
{
	private final String mClient;

	public BietServer(String user, String password)
	{
		mClient = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void answer(HttpExchange ex, String path, String body) throws Exception
	{
		Map<String, String> in = StandInServer.form(path.equals("/auth/login") ? body : ex.getRequestURI().getRawQuery());
		String login = in.get("username");
		boolean known = path.equals("/auth/login") ? knows(login, in.get("password"))
				: account(login) != null && account(login).getString("plenigoid").equals(in.get("plenigoid"));
		if(!mClient.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			send(ex, 401, "text/plain", "unknown client");
		}
		else if(!known) {
			StandInServer.sendJson(ex, 403, new JSONObject().put("message", "Benutzername oder Passwort falsch."));
		}
		else {
			JSONObject account = account(login);
			long days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account.getString("till"))));
			StandInServer.sendJson(ex, 200, new JSONObject().put("success", true).put("plenigoid", account.getString("plenigoid"))
					.put("permissions", account.getJSONArray("permissions")).put("user_is_on_blacklist", account.optBoolean("blacklisted"))
					.put("remaining_subscription_days", days));
		}
	}
}
