package com.obnomex.standin;

import com.obnomex.p4p.Platform;
import com.obnomex.pushlib.PushManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in of the publisher's platform server (P4P), on the paths that Platform writes. It serves
 * the main JSON, the pdf places and the adverts of its data folder (JSON with basic auth), and per
 * issue a cover image and a zip that holds the issue's PDF; it keeps the download reports it gets and
 * each device's switch of in-app news (on until switched off). An issue's zip also holds the media
 * JSON of its PDF (the data folder's <pdf name>.media.json, with the issue's id in each item), if
 * there is one. Each device's cloud bookmarks are kept (the newer record of an id wins, a deleted
 * one is dropped), and the reports of reading times. Issues are dated days_ago days before
 * today; touchDocument changes an issue as the publisher does when he uploads it again.
 */
public class PlatformServer implements HttpHandler
{
	private final File mDataDir;
	private final int mCompanyId;
	private final String mAuth;
	private final String mMainJsonPath;
	private final Map<Integer, Integer> mRevisions = new HashMap<Integer, Integer>();
	private final Map<String, Boolean> mPushStates = new HashMap<String, Boolean>();
	private final Map<String, String> mInAppSwitches = new HashMap<String, String>();
	private final List<String> mDownloadReports = new ArrayList<String>();
	private final List<String> mArticleReports = new ArrayList<String>();
	private final Map<String, Map<String, JSONObject>> mCloudBookmarks = new HashMap<String, Map<String, JSONObject>>();
	private String mBaseUrl;

	public PlatformServer(File dataDir, int companyId, String user, String password, String mainJsonPath)
	{
		mDataDir = dataDir;
		mCompanyId = companyId;
		mAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		mMainJsonPath = mainJsonPath;
	}

	/**
	 * The server's own URL, which the URLs in the places point at.
	 */
	public void setBaseUrl(String baseUrl)
	{
		mBaseUrl = baseUrl;
	}

	/**
	 * The issue is uploaded anew: its modification time moves on by an hour.
	 */
	public synchronized void touchDocument(int docId)
	{
		Integer rev = mRevisions.get(docId);
		mRevisions.put(docId, rev == null ? 1 : rev + 1);
	}

	/**
	 * Whether the device of this push registration id wants pushes; null when it never registered.
	 */
	public synchronized Boolean getPushState(String token)
	{
		return mPushStates.get(token);
	}

	/**
	 * The download reports received so far, each its form ("background=0&document=1002&ts=…").
	 */
	public synchronized List<String> getDownloadReports()
	{
		return new ArrayList<String>(mDownloadReports);
	}

	/**
	 * The reading time reports received so far, each its form ("article=a1&document=1001&seconds=5").
	 */
	public synchronized List<String> getArticleReports()
	{
		return new ArrayList<String>(mArticleReports);
	}

	/**
	 * The device's cloud bookmarks after the changes of the form's "changes".
	 */
	private synchronized JSONObject syncCloudBookmarks(String udid, String form) throws Exception
	{
		Map<String, JSONObject> records = mCloudBookmarks.computeIfAbsent(udid, k -> new HashMap<String, JSONObject>());
		JSONArray changes = new JSONArray(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
		for(int i = 0; i < changes.length(); i++) {
			JSONObject c = changes.getJSONObject(i);
			JSONObject old = records.get(c.getString("id"));
			if(old == null || old.getLong("modified") <= c.getLong("modified")) {
				records.put(c.getString("id"), c);
			}
		}
		records.values().removeIf(r -> r.optBoolean("deleted"));
		return new JSONObject().put("bookmarks", new JSONArray(records.values()));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher doc = pattern(Platform.PATH_DOCUMENT, "([a-z_]+)").matcher(path);
			Matcher ad = pattern(Platform.PATH_ADVERT_IMAGE).matcher(path);
			if(doc.matches()) {
				JSONObject d = findDocument(Integer.parseInt(doc.group(2)));
				if(d == null) {
					StandInServer.send(ex, 404, "text/plain", new byte[0]);
				}
				else if(doc.group(3).startsWith("cover")) {
					StandInServer.send(ex, 200, "image/png", png(d.optInt("id") % 2 == 0 ? Color.BLUE : Color.ORANGE));
				}
				else {
					StandInServer.send(ex, 200, "application/zip", zip(d));
				}
			}
			else if(ad.matches()) {
				StandInServer.send(ex, 200, "image/png", png(Color.GREEN));
			}
			else if(!mAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"p4p\"");
				StandInServer.send(ex, 401, "text/plain", new byte[0]);
			}
			else if(path.equals(String.format(PushManager.PATH_PUSH, mCompanyId))) {
				Map<String, String> params = StandInServer.form(form);
				String token = params.get("token");
				if(token == null || token.isEmpty()) {
					StandInServer.send(ex, 400, "text/plain", new byte[0]);
				}
				else {
					synchronized(this) {
						mPushStates.put(token, "1".equals(params.get("enabled")));
					}
					StandInServer.sendJson(ex, 200, new JSONObject().put("status", "ok"));
				}
			}
			else if(path.equals(mMainJsonPath)) {
				// the outside services' URLs of the parameters point at this server
				StandInServer.sendJson(ex, 200, new JSONObject(read("main.json").toString().replace("{base}", mBaseUrl)));
			}
			else if(path.equals(String.format(Platform.PATH_PLACES, mCompanyId))) {
				StandInServer.sendJson(ex, 200, places());
			}
			else if(path.equals(String.format(Platform.PATH_TRACKING_DOWNLOAD, mCompanyId))) {
				synchronized(this) {
					mDownloadReports.add(URLDecoder.decode(form, "UTF-8"));
				}
				StandInServer.send(ex, 200, "text/plain", new byte[0]);
			}
			else if(path.equals(String.format(Platform.PATH_LIFE_SWITCHES, mCompanyId))) {
				String udid = ex.getRequestURI().getQuery();
				synchronized(this) {
					if(form.startsWith("inapp=")) {
						mInAppSwitches.put(udid, form.substring(6));
					}
					StandInServer.sendJson(ex, 200, new JSONObject().put("inapp", Integer.parseInt(mInAppSwitches.getOrDefault(udid, "1"))));
				}
			}
			else if(path.equals(String.format(Platform.PATH_CLOUD_BOOKMARKS, mCompanyId))) {
				StandInServer.sendJson(ex, 200, syncCloudBookmarks(ex.getRequestURI().getQuery(), form));
			}
			else if(path.equals(String.format(Platform.PATH_TRACKING_ARTICLE, mCompanyId))) {
				synchronized(this) {
					mArticleReports.add(URLDecoder.decode(form, "UTF-8"));
				}
				StandInServer.send(ex, 200, "text/plain", new byte[0]);
			}
			else if(path.equals(String.format(Platform.PATH_ADVERTS, mCompanyId))) {
				JSONObject adverts = read("adverts.json");
				JSONArray list = adverts.getJSONArray("adverts");
				for(int i = 0; i < list.length(); i++) {
					JSONObject a = list.getJSONObject(i);
					a.put("image", mBaseUrl + String.format(Platform.PATH_ADVERT_IMAGE, mCompanyId, a.getInt("type_id")));
				}
				StandInServer.sendJson(ex, 200, adverts);
			}
			else {
				StandInServer.send(ex, 404, "text/plain", new byte[0]);
			}
		}
		catch(Exception e)
		{
			StandInServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The regex of a path format: %d is a number, %s the given group.
	 */
	private Pattern pattern(String format, String... strings)
	{
		String company = String.format(Platform.PATH_COMPANY, mCompanyId);
		String rest = format.substring(Platform.PATH_COMPANY.length()).replace("%d", "(\\d+)");
		for(String s : strings) {
			rest = rest.replaceFirst("%s", s);
		}
		return Pattern.compile(Pattern.quote(company) + rest);
	}

	private JSONObject read(String name) throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * The places of the data folder with each issue's dates, size and URLs filled in.
	 */
	public synchronized JSONObject places() throws Exception
	{
		JSONObject places = read("places.json");
		JSONArray groups = places.getJSONArray("groups");
		for(int i = 0; i < groups.length(); i++) {
			fill(groups.getJSONObject(i));
		}
		return places;
	}

	private void fill(JSONObject group) throws Exception
	{
		JSONArray docs = group.optJSONArray("documents");
		for(int i = 0; docs != null && i < docs.length(); i++) {
			JSONObject d = docs.getJSONObject(i);
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			day.add(Calendar.DAY_OF_YEAR, -d.getInt("days_ago"));
			long released = day.getTimeInMillis() / 1000L;
			Integer rev = mRevisions.get(d.getInt("id"));
			d.put("release_date_full_ts", released);
			d.put("pdf_update_ts", released + 3600L * (rev == null ? 0 : rev));
			d.put("pdf_size", zip(d).length);
			for(String kind : new String[]{ Platform.DOC_COVER, Platform.DOC_COVER_LARGE, Platform.DOC_ZIP, Platform.DOC_PREVIEW_ZIP }) {
				d.put(kind, mBaseUrl + Platform.documentPath(mCompanyId, group.getInt("id"), d.getInt("id"), kind));
			}
		}
		JSONArray subs = group.optJSONArray("subgroups");
		for(int i = 0; subs != null && i < subs.length(); i++) {
			fill(subs.getJSONObject(i));
		}
	}

	private JSONObject findDocument(int id) throws Exception
	{
		for(JSONObject d : ArticleSearchServer.issues(this)) {
			if(d.optInt("id") == id) {
				return d;
			}
		}
		return null;
	}

	/**
	 * The issue's zip: its PDF named after the issue and the word index of its pages.
	 */
	private byte[] zip(JSONObject doc) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] pdf = Files.readAllBytes(new File(mDataDir, doc.optString("pdf")).toPath());
		try(ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry(doc.optInt("id") + ".pdf"));
			zip.write(pdf);
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("wordindex.json"));
			zip.write(wordIndex(new String(pdf, StandardCharsets.ISO_8859_1)).toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			File media = new File(mDataDir, doc.optString("pdf").replace(".pdf", ".media.json"));
			if(media.exists()) {
				String json = new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8);
				zip.putNextEntry(new ZipEntry("media.json"));
				zip.write(json.replace("\"document_id\": 0", "\"document_id\": " + doc.optInt("id")).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * {"words": {word: [page numbers]}} from the text shown by each page of a plain PDF.
	 */
	private static JSONObject wordIndex(String pdf) throws Exception
	{
		Map<String, Set<Integer>> words = new TreeMap<String, Set<Integer>>();
		Matcher page = Pattern.compile("(?s)/Type\\s*/Page\\b.*?/Contents\\s+(\\d+)\\s+0\\s+R").matcher(pdf);
		for(int no = 1; page.find(); no++) {
			Matcher content = Pattern.compile("(?s)\\n" + page.group(1) + " 0 obj.*?stream(.*?)endstream").matcher(pdf);
			Matcher text = Pattern.compile("\\(([^)]*)\\)\\s*Tj").matcher(content.find() ? content.group(1) : "");
			while(text.find()) {
				for(String w : text.group(1).toLowerCase().split("\\W+")) {
					if(!w.isEmpty()) {
						words.computeIfAbsent(w, k -> new TreeSet<Integer>()).add(no);
					}
				}
			}
		}
		JSONObject index = new JSONObject();
		for(Map.Entry<String, Set<Integer>> e : words.entrySet()) {
			index.put(e.getKey(), new JSONArray(e.getValue()));
		}
		return new JSONObject().put("words", index);
	}

	private static byte[] png(Color color) throws IOException
	{
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < img.getWidth(); x++) {
			for(int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
