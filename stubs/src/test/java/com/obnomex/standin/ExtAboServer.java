package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in of the publisher's subscription auth server (main JSON parameter extAboBaseUrl), with
 * its users, codes and tokens kept in memory. Every call takes the app's client_id; login and the
 * token calls also its client_secret. /auth/login (username, password) gives {code}, or 401 for
 * an unknown user or a wrong password, and 423 once a user has failed three times in a row;
 * /auth/accesstoken (grant_type=authorization_code, code, used once) and /auth/refresh
 * (grant_type=refresh_token, refresh_token, used once) give {access_token, token_type,
 * refresh_token, expires_in}; /user/getuser (access_token, until it expires) gives the user's
 * products as a JSON string under arbitrary.dPriv; /auth/logout (access_token) drops the tokens.
 */
public class ExtAboServer implements HttpHandler
{
	private final String mClientId;
	private final String mClientSecret;
	private final Map<String, String[]> mUsers = new HashMap<String, String[]>();
	private final Map<String, Integer> mFailures = new HashMap<String, Integer>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<String, String> mRefreshTokens = new HashMap<String, String>();
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();
	private final Map<String, Long> mExpiry = new HashMap<String, Long>();
	private int mTokenLifetimeSeconds = 3600;
	private boolean mDown;

	public ExtAboServer(String clientId, String clientSecret)
	{
		mClientId = clientId;
		mClientSecret = clientSecret;
	}

	/**
	 * Adds a user with the products {productId: {ePaper, delivery_days, valid_til}}.
	 */
	public synchronized void addUser(String username, String password, JSONObject products)
	{
		mUsers.put(username, new String[]{ password, products.toString() });
	}

	/**
	 * The lifetime of the access tokens given from now on.
	 */
	public synchronized void setTokenLifetimeSeconds(int seconds)
	{
		mTokenLifetimeSeconds = seconds;
	}

	/**
	 * While down, each call's connection is dropped unanswered.
	 */
	public synchronized void setDown(boolean down)
	{
		mDown = down;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		if(mDown) {
			ex.close();
			return;
		}
		try
		{
			Map<String, String> p = StandInServer.params(ex);
			String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			boolean secret = mClientSecret.equals(p.get("client_secret"));
			if(!mClientId.equals(p.get("client_id"))) {
				StandInServer.sendJson(ex, 401, new JSONObject().put("error", "invalid_client"));
			}
			else if(path.equals("/auth/login") && secret) {
				String user = String.valueOf(p.get("username"));
				String[] known = mUsers.get(user);
				int failures = mFailures.getOrDefault(user, 0);
				if(known != null && failures < 3 && known[0].equals(p.get("password"))) {
					mFailures.remove(user);
					String code = UUID.randomUUID().toString();
					mCodes.put(code, user);
					StandInServer.sendJson(ex, 200, new JSONObject().put("code", code));
				}
				else {
					mFailures.put(user, failures + 1);
					StandInServer.sendJson(ex, failures < 3 ? 401 : 423, new JSONObject().put("error", "invalid_grant"));
				}
			}
			else if(path.equals("/auth/accesstoken") && secret && "authorization_code".equals(p.get("grant_type")) && mCodes.containsKey(p.get("code"))) {
				sendTokens(ex, mCodes.remove(p.get("code")));
			}
			else if(path.equals("/auth/refresh") && secret && "refresh_token".equals(p.get("grant_type")) && mRefreshTokens.containsKey(p.get("refresh_token"))) {
				sendTokens(ex, mRefreshTokens.remove(p.get("refresh_token")));
			}
			else if(path.equals("/user/getuser") && mAccessTokens.containsKey(p.get("access_token"))
					&& mExpiry.get(p.get("access_token")) > System.currentTimeMillis()) {
				String products = mUsers.get(mAccessTokens.get(p.get("access_token")))[1];
				StandInServer.sendJson(ex, 200, new JSONObject().put("arbitrary", new JSONObject().put("dPriv", products)));
			}
			else if(path.equals("/auth/logout")) {
				String user = mAccessTokens.remove(String.valueOf(p.get("access_token")));
				mRefreshTokens.values().removeIf(u -> u.equals(user));
				StandInServer.sendJson(ex, 200, new JSONObject().put("status", "ok"));
			}
			else {
				StandInServer.sendJson(ex, 401, new JSONObject().put("error", "invalid_request"));
			}
		}
		catch(Exception e)
		{
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private void sendTokens(HttpExchange ex, String user) throws Exception
	{
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		mAccessTokens.put(access, user);
		mExpiry.put(access, System.currentTimeMillis() + mTokenLifetimeSeconds * 1000L);
		mRefreshTokens.put(refresh, user);
		StandInServer.sendJson(ex, 200, new JSONObject().put("access_token", access).put("token_type", "Bearer")
				.put("refresh_token", refresh).put("expires_in", mTokenLifetimeSeconds));
	}
}
