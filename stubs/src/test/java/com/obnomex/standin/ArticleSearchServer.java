package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the article search service (main JSON parameter ArticleSearch), over the articles
 * of the platform stand-in's issues: the media items of each issue's PDF (the data folder's
 * <pdf name>.media.json). action=search&phrase=…[&pdf_places_id=[groupId]] gives the articles
 * whose title or text holds the phrase, without their content; action=content&articleId=…&issueId=…
 * gives one article with its content.
 */
public class ArticleSearchServer implements HttpHandler
{
	private final File mDataDir;
	private final PlatformServer mPlatform;

	public ArticleSearchServer(File dataDir, PlatformServer platform)
	{
		mDataDir = dataDir;
		mPlatform = platform;
	}

	/**
	 * Every issue of the platform, with its "groupId", "groupName" and "places": the ids of its
	 * group and the groups above.
	 */
	static List<JSONObject> issues(PlatformServer platform) throws Exception
	{
		List<JSONObject> res = new ArrayList<JSONObject>();
		JSONArray groups = platform.places().getJSONArray("groups");
		for(int i = 0; i < groups.length(); i++) {
			collect(groups.getJSONObject(i), new JSONArray(), res);
		}
		return res;
	}

	private static void collect(JSONObject group, JSONArray above, List<JSONObject> res) throws Exception
	{
		JSONArray places = new JSONArray(above.toString()).put(group.getInt("id"));
		JSONArray docs = group.optJSONArray("documents");
		for(int i = 0; docs != null && i < docs.length(); i++) {
			res.add(docs.getJSONObject(i).put("groupId", group.getInt("id")).put("groupName", group.optString("name")).put("places", places));
		}
		JSONArray subs = group.optJSONArray("subgroups");
		for(int i = 0; subs != null && i < subs.length(); i++) {
			collect(subs.getJSONObject(i), places, res);
		}
	}

	/**
	 * The articles of every issue in the services' form: articleId, issueId, page, category and
	 * content (with the page and the group's name), plus the issue's "released" and "places".
	 */
	static List<JSONObject> articles(File dataDir, PlatformServer platform) throws Exception
	{
		List<JSONObject> res = new ArrayList<JSONObject>();
		for(JSONObject issue : issues(platform)) {
			File media = new File(dataDir, issue.optString("pdf").replace(".pdf", ".media.json"));
			if(!media.exists()) {
				continue;
			}
			JSONArray pages = new JSONObject(new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8)).getJSONArray("pages");
			for(int p = 0; p < pages.length(); p++) {
				JSONArray items = pages.getJSONArray(p);
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if(!"article_json".equals(item.optString("media_type"))) {
						continue;
					}
					JSONObject content = item.getJSONObject("content").put("page", p + 1).put("pdfGroupName", issue.optString("groupName"));
					res.add(new JSONObject().put("articleId", item.getString("article_id")).put("issueId", issue.getInt("id")).put("page", p + 1)
							.put("category", item.optString("category")).put("content", content)
							.put("released", issue.getLong("release_date_full_ts")).put("places", issue.get("places")));
				}
			}
		}
		return res;
	}

	/**
	 * The article's title or text holds the phrase (case aside) and it is of a group the
	 * pdf_places_id parameter names, if there is one.
	 */
	static boolean matches(JSONObject article, String phrase, String placesParam) throws Exception
	{
		JSONObject content = article.optJSONObject("content");
		String text = (content.optString("title") + " " + content.optString("body")).toLowerCase();
		if(!text.contains(phrase.toLowerCase())) {
			return false;
		}
		JSONArray wanted = new JSONArray(placesParam == null ? "[]" : placesParam);
		JSONArray places = article.getJSONArray("places");
		for(int i = 0; i < wanted.length(); i++) {
			for(int j = 0; j < places.length(); j++) {
				if(wanted.getInt(i) == places.getInt(j)) {
					return true;
				}
			}
		}
		return placesParam == null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			Map<String, String> params = StandInServer.params(ex);
			String action = params.get("action");
			if("search".equals(action) && params.get("phrase") != null) {
				JSONArray res = new JSONArray();
				for(JSONObject a : articles(mDataDir, mPlatform)) {
					if(matches(a, params.get("phrase"), params.get("pdf_places_id"))) {
						a.remove("content");
						res.put(a);
					}
				}
				StandInServer.sendJson(ex, 200, res);
				return;
			}
			if("content".equals(action)) {
				for(JSONObject a : articles(mDataDir, mPlatform)) {
					if(a.getString("articleId").equals(params.get("articleId")) && String.valueOf(a.getInt("issueId")).equals(params.get("issueId"))) {
						StandInServer.sendJson(ex, 200, a);
						return;
					}
				}
			}
			StandInServer.sendJson(ex, 404, new JSONObject().put("status", "ERROR"));
		}
		catch(Exception e)
		{
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}
}
