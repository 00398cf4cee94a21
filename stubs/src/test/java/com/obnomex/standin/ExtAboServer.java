package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: what the stand-ins of the external subscription servers share (MhsServer, FactServer,
 * EzServer, SbServer, SzServer, BietServer, ZvwServer): their accounts (login, password and what
 * the account holds, as JSON), the tokens they hand out, the OAuth token grant of MhsServer,
 * FactServer and EzServer, and the reading of requests and writing of answers. Each subclass
 * answers its paths, relative to the path it is served under.
 */
public abstract class ExtAboServer implements HttpHandler
{
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, JSONObject> mAccounts = new HashMap<String, JSONObject>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, String> mRefreshTokens = new HashMap<String, String>();

	/**
	 * Adds the account, holding what the subclass reads from account.
	 */
	public synchronized ExtAboServer addAccount(String login, String password, JSONObject account)
	{
		mPasswords.put(login, password);
		mAccounts.put(login, account);
		return this;
	}

	protected abstract void answer(HttpExchange ex, String path, String body) throws Exception;

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try
		{
			synchronized(this)
			{
				answer(ex, ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()), body);
			}
		}
		catch(Exception e)
		{
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	protected boolean knows(String login, String password)
	{
		return login != null && password != null && password.equals(mPasswords.get(login));
	}

	protected JSONObject account(String login)
	{
		return login == null ? null : mAccounts.get(login);
	}

	/**
	 * The login of the first account whose key holds value, or null.
	 */
	protected String find(String key, String value)
	{
		for(Map.Entry<String, JSONObject> e : mAccounts.entrySet()) {
			if(e.getValue().optString(key).equals(value)) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * A new token for the login.
	 */
	protected String token(String login)
	{
		String token = UUID.randomUUID().toString();
		mTokens.put(token, login);
		return token;
	}

	/**
	 * The login of the token (given alone or after an Authorization scheme), null for an unknown one.
	 */
	protected String login(String token)
	{
		return token == null ? null : mTokens.get(token.substring(token.indexOf(' ') + 1));
	}

	protected void dropToken(String token)
	{
		mTokens.remove(token);
	}

	/**
	 * The number of access tokens that are still valid.
	 */
	public synchronized int sessions()
	{
		return mTokens.size();
	}

	/**
	 * The OAuth token endpoint: grant_type password (username, password) or refresh_token gives
	 * new tokens of the account; wrong credentials or an unknown refresh token get 401.
	 */
	protected void grant(HttpExchange ex, String body) throws Exception
	{
		Map<String, String> form = StandInServer.form(body);
		String login = null;
		if("password".equals(form.get("grant_type")) && knows(form.get("username"), form.get("password"))) {
			login = form.get("username");
		}
		else if("refresh_token".equals(form.get("grant_type"))) {
			login = mRefreshTokens.remove(form.get("refresh_token"));
		}
		if(login == null) {
			StandInServer.sendJson(ex, 401, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		String refresh = UUID.randomUUID().toString();
		mRefreshTokens.put(refresh, login);
		StandInServer.sendJson(ex, 200, new JSONObject().put("access_token", token(login)).put("token_type", "bearer").put("expires_in", 3600)
				.put("refresh_token", refresh).put("refresh_expires_in", 86400));
	}

	/**
	 * The text of the first element named tag in the XML, CDATA unwrapped; null when there is none.
	 */
	protected static String xml(String xml, String tag)
	{
		Matcher m = Pattern.compile("<(\\w+:)?" + tag + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</(\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : null;
	}

	protected static void send(HttpExchange ex, int code, String contentType, String text) throws IOException
	{
		StandInServer.send(ex, code, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
