/*
 * Every request is built from C.BASE_URL plus a path formatted with the company id and sent
 * through App's P4PHttp with basic auth. The answer becomes a PlatformResult whose comStatus tells
 * whether a 200 JSON object came back. Content calls return that raw JSON. Account calls add the
 * device fields from accountParams and map the payments array into PaymentsResult subclasses
 * through payments and payment. Reports whose answer is not needed go through report on the shared
 * P4P executor.
 */
package com.obnomex.p4p;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.amazon.PayLibAmazon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import okhttp3.OkHttpClient;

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
 * /pdf/company/{companyId}/account/purchase                  a store purchase or a free issue to verify and record
 * /pdf/company/{companyId}/account/payments                  all that the device (and its App-ID) has; store receipts to add
 * /pdf/company/{companyId}/account/coupon                    redeem a coupon code
 * /pdf/company/{companyId}/account/probeabo                  the trial subscription of a group, once a device
 * /pdf/company/{companyId}/account/appid/{register|unregister|unregisterall|verify}   link devices with an App-ID
 * /pdf/company/{companyId}/account/extabo                    report of an external subscription (groups, product, active)
 * /pdf/company/{companyId}/tracking/article                  report of an article's reading time (POST document, article, seconds)
 * /pdf/company/{companyId}/cloud/bookmarks?udid={udid}       the device's cloud bookmarks (POST changes: the records set or deleted since)
 * </pre>
 * The account calls are POST forms that carry the device (udid) and its App-ID (appid) and answer
 * JSON: {"status":true|false, "payments":[{"product","transaction","document","group","valid_from",
 * "valid_to","print"}], "appid"}, dates in seconds. A payments answer without the App-ID that the
 * settings keep goes to App.appIdGetOldIdFromUserOrUnregister.
 * Every request carries the basic auth of C.HTTP_USER and C.HTTP_PASSWORD.
 */
public final class Platform
{
	/**
	 * The %d is the company id, and every path below extends this one, so callers format with
	 * C.get.COMPANY_ID first.
	 */
	public static final String PATH_COMPANY = "/pdf/company/%d";
	public static final String PATH_PLACES = PATH_COMPANY + "/pdfplaces";
	public static final String PATH_ADVERTS = PATH_COMPANY + "/adverts";
	public static final String PATH_ADVERT_IMAGE = PATH_COMPANY + "/advert/%d/image";
	public static final String PATH_TRACKING_DOWNLOAD = PATH_COMPANY + "/tracking/download";
	public static final String PATH_LIFE_SWITCHES = PATH_COMPANY + "/life/switches";
	/**
	 * Takes its arguments in the order company, group, document, then one of the DOC_ kinds.
	 */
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
		/**
		 * Single results are null on failure. List results are set even on failure and may hold
		 * the entries parsed before the error.
		 */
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

	/**
	 * Example: documentPath(7, 12, 345, DOC_ZIP) gives
	 * /pdf/company/7/pdfplace/12/document/345/zip.
	 */
	public static String documentPath(int companyId, int groupId, int documentId, String kind)
	{
		return String.format(PATH_DOCUMENT, companyId, groupId, documentId, kind);
	}

	public static PlatformResult<JSONObject> loadMainJSON()
	{
		// MAIN_JSON_PATH is used as it stands, without the company prefix.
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
		Map<String, String> params = new HashMap<String, String>();
		// The whole changes array goes as one form field holding its JSON text.
		params.put("changes", changes.toString());
		PlatformResult<JSONObject> r = json(request(String.format(PATH_CLOUD_BOOKMARKS, C.get.COMPANY_ID) + "?udid=" + udid, true)
				.postParams(params).execSync());
		PlatformResult<JSONArray> res = new PlatformResult<JSONArray>();
		// A 200 answer without a bookmarks array also counts as failure, so result is non-null
		// whenever comStatus is true.
		res.result = r.comStatus ? r.result.optJSONArray("bookmarks") : null;
		res.comStatus = res.result != null;
		return res;
	}

	/**
	 * A request to the platform at the path below C.BASE_URL, with its basic auth.
	 */
	public static P4PHttp.Request request(String path, boolean post)
	{
		P4PHttp http = App.get().p4pHttp();
		// A new authorized client is derived for every request from the shared base client.
		OkHttpClient client = http.getAuthorizedHttpClientBasicAuth(C.get.HTTP_USER, C.get.HTTP_PASSWORD);
		return post ? http.POST(C.get.BASE_URL + path, client) : http.GET(C.get.BASE_URL + path, client);
	}

	/**
	 * Posts a report to the platform in the background; its answer is not read.
	 */
	public static void report(final String path, final Map<String, String> params)
	{
		// Runs on the shared three-thread executor, so reports queue behind running tasks; the
		// Response is dropped, failures included.
		P4PAsyncTask.P4P_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				request(path, true).postParams(params).execSync();
			}
		});
	}

	private static PlatformResult<JSONObject> getJSON(String path)
	{
		return json(request(path, false).execSync());
	}

	/**
	 * The platform's JSON answer; comStatus is false unless it answered 200 with a JSON object.
	 */
	private static PlatformResult<JSONObject> json(P4PHttp.Response r)
	{
		PlatformResult<JSONObject> res = new PlatformResult<JSONObject>();
		try
		{
			// Any non-200 code, including 0 for a failed connection, goes through the catch and
			// sets comStatus to false.
			if(r.code() != 200) {
				throw new IllegalStateException("HTTP " + r.code());
			}
			// A null body or text that is not a JSON object also throws here and ends as comStatus
			// false.
			res.result = new JSONObject(r.getContentStr());
		}
		catch(Exception e)
		{
			res.comStatus = false;
		}
		return res;
	}

	/*** ACCOUNT ***/

	public static final String PATH_ACCOUNT = PATH_COMPANY + "/account/%s";
	public static final String ACCOUNT_PURCHASE = "purchase";
	public static final String ACCOUNT_PAYMENTS = "payments";
	public static final String ACCOUNT_COUPON = "coupon";
	public static final String ACCOUNT_PROBE_ABO = "probeabo";
	/**
	 * The trailing slash lets appId append register, unregister, unregisterall or verify as the
	 * last path part.
	 */
	public static final String ACCOUNT_APPID = "appid/";
	public static final String ACCOUNT_EXTABO = "extabo";
	/**
	 * Sent as the store field; any PayLib other than the Amazon one, or none at all, is reported
	 * as google.
	 */
	public static final String STORE_AMAZON = "amazon";
	public static final String STORE_GOOGLE = "google";

	/**
	 * A trial subscription: granted when status is true.
	 */
	public static class ProbeAboResult extends PaymentsResult
	{
		/**
		 * Set from the answer's top-level status, not from the payment entry.
		 */
		public boolean status;
	}

	/**
	 * One product that a coupon gave.
	 */
	public static class CouponRedeemResult extends PaymentsResult
	{
	}

	public static class AppIdRegisterDeviceResult
	{
		public boolean status;
		public String appId;
	}

	/**
	 * Has the platform verify a store purchase (transactionId is the store's receipt) or a free
	 * issue (no transaction) and record it for the device.
	 *
	 * @return the purchases that it gives, none when refused
	 */
	public static PlatformResult<List<PaymentsResult>> registerPurchase(String productId, int documentId, String transactionId)
	{
		Map<String, String> params = accountParams();
		params.put("product", productId);
		params.put("document", String.valueOf(documentId));
		// For a free issue the transaction is null, so postParams leaves it out of the form.
		params.put("transaction", transactionId);
		// A fresh list and PaymentsResult.class make payments build one entry per JSON payment.
		return payments(post(ACCOUNT_PURCHASE, params), new ArrayList<PaymentsResult>(), PaymentsResult.class);
	}

	/**
	 * All that the platform has recorded for the device and the devices of its App-ID, after it has
	 * verified and added the store's receipts ({"product","transaction"} each).
	 */
	public static PlatformResult<List<PaymentsResult>> restorePayments(JSONArray receipts)
	{
		Map<String, String> params = accountParams();
		params.put("receipts", receipts.toString());
		return payments(post(ACCOUNT_PAYMENTS, params), new ArrayList<PaymentsResult>(), PaymentsResult.class);
	}

	public static PlatformResult<Vector<CouponRedeemResult>> redeemCoupon(String code)
	{
		Map<String, String> params = accountParams();
		params.put("code", code);
		// Vector and CouponRedeemResult.class give the same parsing with the coupon's result type.
		return payments(post(ACCOUNT_COUPON, params), new Vector<CouponRedeemResult>(), CouponRedeemResult.class);
	}

	public static PlatformResult<ProbeAboResult> probeAboAvailable(int groupId, String productId)
	{
		Map<String, String> params = accountParams();
		params.put("group", String.valueOf(groupId));
		params.put("product", productId);
		PlatformResult<JSONObject> r = post(ACCOUNT_PROBE_ABO, params);
		PlatformResult<ProbeAboResult> res = new PlatformResult<ProbeAboResult>();
		res.comStatus = r.comStatus;
		if(r.comStatus) {
			JSONArray list = r.result.optJSONArray("payments");
			// Only the first payment is used. An answer without payments still yields a result
			// with its defaults, so result is never null when comStatus is true.
			res.result = list != null && list.length() > 0 ? payment(list.optJSONObject(0), new ProbeAboResult()) : new ProbeAboResult();
			// A missing status reads as false, meaning the trial is not granted.
			res.result.status = r.result.optBoolean("status");
		}
		return res;
	}

	/**
	 * Links the device to the App-ID (register, unregister) or unlinks all its devices
	 * (unregisterall); verify tells whether the device is still linked to it.
	 */
	public static PlatformResult<AppIdRegisterDeviceResult> appId(String action, String appId)
	{
		Map<String, String> params = accountParams();
		params.put("appid", appId);
		// Example: action verify posts to account/appid/verify.
		PlatformResult<JSONObject> r = post(ACCOUNT_APPID + action, params);
		PlatformResult<AppIdRegisterDeviceResult> res = new PlatformResult<AppIdRegisterDeviceResult>();
		res.comStatus = r.comStatus;
		if(r.comStatus) {
			res.result = new AppIdRegisterDeviceResult();
			res.result.status = r.result.optBoolean("status");
			// A missing appid gives null rather than empty text.
			res.result.appId = r.result.optString("appid", null);
		}
		return res;
	}

	public static PlatformResult<JSONObject> reportExtAboStatus(int[] groupIds, String productName, boolean active)
	{
		Map<String, String> params = accountParams();
		JSONArray groups = new JSONArray();
		// Example: groups {3, 5} are sent as the text [3,5].
		for(int g : groupIds) {
			groups.put(g);
		}
		params.put("groups", groups.toString());
		params.put("product", productName);
		// Sent as 1 or 0, not as true or false.
		params.put("active", active ? "1" : "0");
		return post(ACCOUNT_EXTABO, params);
	}

	/**
	 * The device, its App-ID and the store with its user.
	 */
	private static Map<String, String> accountParams()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("udid", Settings.get().getUDID());
		// A null App-ID, or a null store user when PayLib is missing, is dropped from the form by
		// postParams.
		params.put("appid", Settings.get().getAppId());
		params.put("store", PayLib.get() instanceof PayLibAmazon ? STORE_AMAZON : STORE_GOOGLE);
		params.put("user", PayLib.get() == null ? null : PayLib.get().getCurrentUserId());
		return params;
	}

	private static PlatformResult<JSONObject> post(String action, Map<String, String> params)
	{
		// Every account call is a POST form to PATH_ACCOUNT with the action as the last path part.
		return json(request(String.format(PATH_ACCOUNT, C.get.COMPANY_ID, action), true).postParams(params).execSync());
	}

	private static <T extends PaymentsResult, L extends List<T>> PlatformResult<L> payments(PlatformResult<JSONObject> r, L list, Class<T> type)
	{
		PlatformResult<L> res = new PlatformResult<L>();
		res.comStatus = r.comStatus;
		res.result = list;
		JSONArray payments = r.comStatus ? r.result.optJSONArray("payments") : null;
		String appId = Settings.get().getAppId();
		// Skipped when the settings keep no App-ID. Otherwise any mismatch, including a missing
		// appid, triggers the call on this worker thread before the payments are parsed.
		if(r.comStatus && appId != null && !appId.equals(r.result.optString("appid", null))) {
			App.get().appIdGetOldIdFromUserOrUnregister(appId);
		}
		try
		{
			// An entry that is not an object, or a type that cannot be instantiated, stops the
			// loop and sets comStatus to false; entries parsed before it stay in the list.
			for(int i = 0; payments != null && i < payments.length(); i++) {
				list.add(payment(payments.getJSONObject(i), type.newInstance()));
			}
		}
		catch(Exception e)
		{
			res.comStatus = false;
		}
		return res;
	}

	private static <T extends PaymentsResult> T payment(JSONObject json, T p)
	{
		// A missing product or transaction stays null, and a missing document or group stays -1.
		p.productId = json.optString("product", null);
		p.transactionId = json.optString("transaction", null);
		p.docId = json.optInt("document", -1);
		p.groupId = json.optInt("group", -1);
		// Dates come in seconds and are scaled to milliseconds; a missing date reads as 0, the
		// start of the epoch. Example: 1000 becomes 1,000,000 ms.
		p.validFrom = new Date(json.optLong("valid_from") * 1000L);
		p.validTo = new Date(json.optLong("valid_to") * 1000L);
		// A missing print field reads as false.
		p.printAbo = json.optBoolean("print");
		return p;
	}
}
