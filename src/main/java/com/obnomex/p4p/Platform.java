package com.obnomex.p4p;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform server's calls (blocking, run them off the main thread) and their result types.
 * The platform's paths are written here and nowhere else, all below C.BASE_URL:
 * <pre>
 * C.MAIN_JSON_PATH                                           the main JSON
 * /pdf/company/{companyId}/pdfplaces                         groups, subgroups and issues
 * /pdf/company/{companyId}/adverts                           the adverts
 * /pdf/company/{companyId}/advert/{typeId}/image             an advert's image
 * /pdf/company/{companyId}/tracking/download                 report of a download (POST document, background, ts)
 * /pdf/company/{companyId}/life/switches?udid={udid}         the device's switches (GET; POST inapp saves them)
 * /pdf/company/{companyId}/pdfplace/{groupId}/document/{documentId}/{cover|cover_large|zip|preview_zip}
 * /pdf/company/{companyId}/tracking/article                  report of an article's reading time (POST document, article, seconds)
 * /pdf/company/{companyId}/cloud/bookmarks?udid={udid}       the device's cloud bookmarks (POST changes: the records set or deleted since)
 * </pre>
 * Every request carries the basic auth of C.HTTP_USER and C.HTTP_PASSWORD.
 */
public final class Platform
{
	public static final String PATH_COMPANY = "/pdf/company/%d";
	public static final String PATH_PLACES = PATH_COMPANY + "/pdfplaces";
	public static final String PATH_ADVERTS = PATH_COMPANY + "/adverts";
	public static final String PATH_ADVERT_IMAGE = PATH_COMPANY + "/advert/%d/image";
	public static final String PATH_TRACKING_DOWNLOAD = PATH_COMPANY + "/tracking/download";
	public static final String PATH_LIFE_SWITCHES = PATH_COMPANY + "/life/switches";
	public static final String PATH_DOCUMENT = PATH_COMPANY + "/pdfplace/%d/document/%d/%s";
	public static final String PATH_TRACKING_ARTICLE = PATH_COMPANY + "/tracking/article";
	public static final String PATH_CLOUD_BOOKMARKS = PATH_COMPANY + "/cloud/bookmarks";

	public static final String DOC_COVER = "cover";
	public static final String DOC_COVER_LARGE = "cover_large";
	public static final String DOC_ZIP = "zip";
	public static final String DOC_PREVIEW_ZIP = "preview_zip";

	private Platform()
	{
	}

	public static class PlatformResult<T>
	{
		/**
		 * False when the server could not be reached or answered with an error.
		 */
		public boolean comStatus = true;
		public T result;
	}

	/**
	 * One purchase or subscription that the platform or a store has recorded.
	 */
	public static class PaymentsResult
	{
		public String productId;
		public String transactionId;
		/** The purchased issue, or -1 for a subscription. */
		public int docId = -1;
		/** The group of a subscription. */
		public int groupId = -1;
		public Date validFrom;
		public Date validTo;
		public boolean printAbo;
	}

	public static String documentPath(int companyId, int groupId, int documentId, String kind)
	{
		return String.format(PATH_DOCUMENT, companyId, groupId, documentId, kind);
	}

	public static PlatformResult<JSONObject> loadMainJSON()
	{
		return getJSON(C.get.MAIN_JSON_PATH);
	}

	public static PlatformResult<JSONObject> loadPdfPlaces()
	{
		return getJSON(String.format(PATH_PLACES, C.get.COMPANY_ID));
	}

	public static PlatformResult<JSONObject> loadAdverts()
	{
		return getJSON(String.format(PATH_ADVERTS, C.get.COMPANY_ID));
	}

	/**
	 * Hands the device's changed cloud bookmarks to the platform; the result is the device's list
	 * as the platform keeps it afterwards.
	 */
	public static PlatformResult<JSONArray> syncCloudBookmarks(String udid, JSONArray changes)
	{
		PlatformResult<JSONArray> res = new PlatformResult<JSONArray>();
		P4PHttp http = App.get().p4pHttp();
		Map<String, String> params = new HashMap<String, String>();
		params.put("changes", changes.toString());
		P4PHttp.Response r = http.POST(C.get.BASE_URL + String.format(PATH_CLOUD_BOOKMARKS, C.get.COMPANY_ID) + "?udid=" + udid,
				http.getAuthorizedHttpClientBasicAuth(C.get.HTTP_USER, C.get.HTTP_PASSWORD)).postParams(params).execSync();
		try
		{
			if(r.code() != 200) {
				throw new IllegalStateException("HTTP " + r.code());
			}
			res.result = new JSONObject(r.getContentStr()).getJSONArray("bookmarks");
		}
		catch(Exception e)
		{
			res.comStatus = false;
		}
		return res;
	}

	private static PlatformResult<JSONObject> getJSON(String path)
	{
		PlatformResult<JSONObject> res = new PlatformResult<JSONObject>();
		P4PHttp http = App.get().p4pHttp();
		P4PHttp.Response r = http.GET(C.get.BASE_URL + path, http.getAuthorizedHttpClientBasicAuth(C.get.HTTP_USER, C.get.HTTP_PASSWORD)).execSync();
		try
		{
			if(r.code() != 200) {
				throw new IllegalStateException("HTTP " + r.code());
			}
			res.result = new JSONObject(r.getContentStr());
		}
		catch(Exception e)
		{
			res.comStatus = false;
		}
		return res;
	}
}
