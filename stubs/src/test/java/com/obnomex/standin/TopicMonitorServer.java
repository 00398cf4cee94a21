package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in of the topic monitor service (main JSON parameter TopicMonitor), kept in memory. Each app
 * id has its folders (a name and a search phrase); a folder holds the articles of the platform
 * stand-in's issues that ArticleSearchServer finds for its phrase, less those deleted from it; the
 * list gives each folder the count of its articles (one per article id) and the time of the newest.
 * Actions: list&appid, add (name, phrase, appid; a name the app has already is refused with the
 * error the app looks for), get&folderId[&timestamp][&pdf_places_id][&onlyid=true], del&folderId,
 * delitem&folderId&docId=a,b, activate&appid, deactivate&appid&date.
 */
public class TopicMonitorServer implements HttpHandler
{
	private final File mDataDir;
	private final PlatformServer mPlatform;
	private final Map<Integer, JSONObject> mFolders = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, Set<String>> mDeleted = new LinkedHashMap<Integer, Set<String>>();
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
	private int mNextId = 1;

	public TopicMonitorServer(File dataDir, PlatformServer platform)
	{
		mDataDir = dataDir;
		mPlatform = platform;
		mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The folder's articles that match the places parameter, if any.
	 */
	private List<JSONObject> articles(int folderId, String placesParam) throws Exception
	{
		List<JSONObject> res = new ArrayList<JSONObject>();
		for(JSONObject a : ArticleSearchServer.articles(mDataDir, mPlatform)) {
			if(!mDeleted.get(folderId).contains(a.getString("articleId"))
					&& ArticleSearchServer.matches(a, mFolders.get(folderId).getString("phrase"), placesParam)) {
				res.add(a);
			}
		}
		return res;
	}

	private static JSONObject status(String error) throws Exception
	{
		return error == null ? new JSONObject().put("status", "OK") : new JSONObject().put("status", "ERROR").put("errorMessage", error);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			Map<String, String> p = StandInServer.params(ex);
			String action = String.valueOf(p.get("action"));
			String appId = p.get("appid");
			Integer folderId = p.containsKey("folderId") ? Integer.valueOf(p.get("folderId")) : null;
			if(folderId != null && !mFolders.containsKey(folderId)) {
				StandInServer.sendJson(ex, 200, status("no such folder"));
			}
			else if(action.equals("list")) {
				JSONArray res = new JSONArray();
				for(JSONObject f : mFolders.values()) {
					if(f.getString("appid").equals(appId)) {
						long latest = 0;
						Set<String> ids = new HashSet<String>();
						for(JSONObject a : articles(f.getInt("id"), null)) {
							latest = Math.max(latest, a.getLong("released"));
							ids.add(a.getString("articleId"));
						}
						res.put(new JSONObject(f.toString()).put("count", ids.size())
								.put("timestamp", latest == 0 ? "" : mFormat.format(latest * 1000L)));
					}
				}
				StandInServer.sendJson(ex, 200, res);
			}
			else if(action.equals("add")) {
				String name = p.get("name");
				String phrase = p.get("phrase");
				boolean used = false;
				for(JSONObject f : mFolders.values()) {
					used |= f.getString("appid").equals(appId) && f.getString("name").equals(name);
				}
				if(appId == null || name == null || name.isEmpty() || phrase == null || phrase.isEmpty()) {
					StandInServer.sendJson(ex, 200, status("name and phrase are required"));
				}
				else if(used) {
					StandInServer.sendJson(ex, 200, status("for this phrase is already definied folder: " + name));
				}
				else {
					int id = mNextId++;
					mFolders.put(id, new JSONObject().put("id", id).put("appid", appId).put("name", name).put("phrase", phrase));
					mDeleted.put(id, new HashSet<String>());
					StandInServer.sendJson(ex, 200, status(null));
				}
			}
			else if(action.equals("get") && folderId != null) {
				String since = p.get("timestamp");
				JSONArray res = new JSONArray();
				for(JSONObject a : articles(folderId, p.get("pdf_places_id"))) {
					if(since == null || a.getLong("released") * 1000L > mFormat.parse(since).getTime()) {
						String id = a.getString("articleId");
						res.put("true".equals(p.get("onlyid")) ? (id.matches("\\d+") ? (Object) Integer.valueOf(id) : id) : a);
					}
				}
				StandInServer.sendJson(ex, 200, res);
			}
			else if(action.equals("del") && folderId != null) {
				mFolders.remove(folderId);
				StandInServer.sendJson(ex, 200, status(null));
			}
			else if(action.equals("delitem") && folderId != null) {
				mDeleted.get(folderId).addAll(Arrays.asList(String.valueOf(p.get("docId")).split(",")));
				StandInServer.sendJson(ex, 200, status(null));
			}
			else if(action.equals("activate") || action.equals("deactivate")) {
				StandInServer.sendJson(ex, 200, status(null));
			}
			else {
				StandInServer.sendJson(ex, 400, status("unknown action"));
			}
		}
		catch(Exception e)
		{
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}
}
