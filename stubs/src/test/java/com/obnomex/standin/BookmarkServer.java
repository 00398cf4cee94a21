package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the bookmark ("Merkzettel") service (main JSON parameter Bookmarks), kept in memory
 * per app id. action=list&appid gives the issues of the platform stand-in that hold bookmarks, each
 * with its bookmarks under "mz" (id, page, articleStr, which is empty for a page, and the issue's
 * cover as the page's thumb); action=add (appid, bookmarks={"bookmarks":[{document,page,article}]})
 * and action=del (appid, ids=12,15) change them and answer {"status":"ok"}.
 */
public class BookmarkServer implements HttpHandler
{
	private final PlatformServer mPlatform;
	private final Map<String, List<JSONObject>> mBookmarks = new HashMap<String, List<JSONObject>>();
	private int mNextId = 1;

	public BookmarkServer(PlatformServer platform)
	{
		mPlatform = platform;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			Map<String, String> p = StandInServer.params(ex);
			List<JSONObject> marks = mBookmarks.computeIfAbsent(String.valueOf(p.get("appid")), k -> new ArrayList<JSONObject>());
			if("list".equals(p.get("action"))) {
				JSONArray res = new JSONArray();
				for(JSONObject issue : ArticleSearchServer.issues(mPlatform)) {
					JSONArray mz = new JSONArray();
					for(JSONObject m : marks) {
						if(m.getInt("document") == issue.getInt("id")) {
							String article = m.getString("article");
							mz.put(new JSONObject().put("id", m.getInt("id")).put("page", m.getInt("page"))
									.put("articleStr", article.equals("-1") ? "" : article).put("thumb", article.equals("-1") ? issue.optString("cover") : ""));
						}
					}
					if(mz.length() > 0) {
						res.put(issue.put("mz", mz));
					}
				}
				StandInServer.sendJson(ex, 200, res);
				return;
			}
			if("add".equals(p.get("action"))) {
				JSONArray added = new JSONObject(p.get("bookmarks")).getJSONArray("bookmarks");
				for(int i = 0; i < added.length(); i++) {
					JSONObject a = added.getJSONObject(i);
					boolean known = false;
					for(JSONObject m : marks) {
						known |= m.getInt("document") == a.getInt("document") && m.getInt("page") == a.getInt("page")
								&& m.getString("article").equals(a.getString("article"));
					}
					if(!known) {
						marks.add(new JSONObject(a.toString()).put("id", mNextId++));
					}
				}
			}
			else if("del".equals(p.get("action"))) {
				List<String> ids = Arrays.asList(String.valueOf(p.get("ids")).split(","));
				marks.removeIf(m -> ids.contains(String.valueOf(m.optInt("id"))));
			}
			else {
				StandInServer.sendJson(ex, 400, new JSONObject().put("status", "error"));
				return;
			}
			StandInServer.sendJson(ex, 200, new JSONObject().put("status", "ok"));
		}
		catch(Exception e)
		{
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}
}
