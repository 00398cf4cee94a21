package com.obnomex.standin;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.obnomex.p4p.Platform;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the publisher's platform server, its account calls (Platform's account paths; serve it
 * below String.format(Platform.PATH_ACCOUNT, companyId, "")). It records what a device gets: a store
 * purchase only when the store stand-in confirms its receipt (Amazon's; a Google purchase can't be
 * confirmed and is refused), a free issue, a coupon of its data folder's coupons.json once a device,
 * a group's trial once a device. A subscription runs from today for the days of its product ("days",
 * else its type: ABO_30 gives 30). Devices linked to one App-ID (10 characters or more) share what
 * they got. Status reports of external subscriptions are kept.
 */
public class AccountServer implements HttpHandler
{
	private final File mDataDir;
	private final String mAuth;
	private final Map<String, String> mAppIds = new HashMap<String, String>();
	private final List<JSONObject> mPayments = new ArrayList<JSONObject>();
	private final Set<String> mUsed = new HashSet<String>();
	private final List<String> mExtAboReports = new ArrayList<String>();

	public AccountServer(File dataDir, String user, String password)
	{
		mDataDir = dataDir;
		mAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The reports received, each "groups product active".
	 */
	public synchronized List<String> getExtAboReports()
	{
		return new ArrayList<String>(mExtAboReports);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			if(!mAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				StandInServer.sendJson(ex, 401, "");
				return;
			}
			String path = ex.getRequestURI().getPath();
			String action = path.substring(path.indexOf("/account/") + "/account/".length());
			Map<String, String> form = StandInServer.params(ex);
			String udid = form.get("udid");
			String appId = form.getOrDefault("appid", "");
			JSONObject res = new JSONObject().put("status", false).put("payments", new JSONArray()).putOpt("appid", mAppIds.get(udid));
			if(action.equals(Platform.ACCOUNT_PURCHASE)) {
				JSONObject p = product(form.get("product"), Integer.parseInt(form.get("document")));
				if(p != null && (p.optBoolean("free") || confirmed(form, form.get("product")))) {
					res.put("status", true).put("payments", new JSONArray().put(record(udid, p, form.get("transaction"))));
				}
			}
			else if(action.equals(Platform.ACCOUNT_PAYMENTS)) {
				JSONArray receipts = new JSONArray(form.get("receipts"));
				for(int i = 0; i < receipts.length(); i++) {
					JSONObject r = receipts.getJSONObject(i);
					form.put("transaction", r.getString("transaction"));
					JSONObject p = product(r.getString("product"), -1);
					if(p != null && confirmed(form, r.getString("product"))) {
						record(udid, p, r.getString("transaction"));
					}
				}
				for(JSONObject p : mPayments) {
					String owner = p.getString("udid");
					if(owner.equals(udid) || (mAppIds.containsKey(owner) && mAppIds.get(owner).equals(mAppIds.get(udid)))) {
						res.getJSONArray("payments").put(p);
					}
				}
			}
			else if(action.equals(Platform.ACCOUNT_COUPON)) {
				JSONArray coupons = new JSONObject(new String(Files.readAllBytes(new File(mDataDir, "coupons.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("coupons");
				for(int i = 0; i < coupons.length(); i++) {
					String code = coupons.getJSONObject(i).getString("code");
					if(code.equals(form.get("code")) && mUsed.add(udid + " coupon " + code)) {
						res.getJSONArray("payments").put(record(udid, product(coupons.getJSONObject(i).getString("product"), -1), null));
					}
				}
			}
			else if(action.equals(Platform.ACCOUNT_PROBE_ABO)) {
				JSONObject p = product(form.get("product"), -1);
				if(p != null && mUsed.add(udid + " probe " + form.get("group"))) {
					res.put("status", true).getJSONArray("payments").put(record(udid, p, null));
				}
			}
			else if(action.equals(Platform.ACCOUNT_APPID + "register")) {
				res.put("status", appId.length() >= 10);
				if(appId.length() >= 10) {
					mAppIds.put(udid, appId);
					res.put("appid", appId);
				}
			}
			else if(action.equals(Platform.ACCOUNT_APPID + "unregister") || action.equals(Platform.ACCOUNT_APPID + "verify")) {
				res.put("status", appId.equals(mAppIds.get(udid)));
				if(action.endsWith("unregister")) {
					mAppIds.remove(udid);
				}
			}
			else if(action.equals(Platform.ACCOUNT_APPID + "unregisterall")) {
				res.put("status", mAppIds.values().removeIf(appId::equals));
			}
			else if(action.equals(Platform.ACCOUNT_EXTABO)) {
				mExtAboReports.add(form.get("groups") + " " + form.get("product") + " " + form.get("active"));
				res.put("status", true);
			}
			else {
				StandInServer.sendJson(ex, 404, "");
				return;
			}
			StandInServer.sendJson(ex, 200, res);
		}
		catch(Exception e)
		{
			StandInServer.sendJson(ex, 500, String.valueOf(e));
		}
	}

	/**
	 * Whether the store stand-in confirms that its user bought the product with the transaction,
	 * which is not recorded yet.
	 */
	private boolean confirmed(Map<String, String> form, String productId)
	{
		Receipt r = Platform.STORE_AMAZON.equals(form.get("store")) && form.get("transaction") != null
				? PurchasingService.verifyReceipt(form.get("user"), form.get("transaction")) : null;
		for(JSONObject p : mPayments) {
			if(p.optString("transaction").equals(form.get("transaction"))) {
				return false;
			}
		}
		return r != null && r.getSku().equals(productId);
	}

	private JSONObject record(String udid, JSONObject product, String transaction) throws Exception
	{
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long from = day.getTimeInMillis() / 1000L;
		String days = product.getString("type").replaceAll("\\D", "");
		day.add(Calendar.DAY_OF_YEAR, product.optInt("days", days.isEmpty() ? 0 : Integer.parseInt(days)));
		JSONObject p = new JSONObject().put("udid", udid).put("product", product.getString("product_id"))
				.put("transaction", transaction != null ? transaction : "p4p." + UUID.randomUUID())
				.put("document", product.optInt("document", -1)).put("group", product.getInt("group"))
				.put("valid_from", from).put("valid_to", day.getTimeInMillis() / 1000L);
		mPayments.add(p);
		return p;
	}

	/**
	 * The product of the places: a group's subscription (document -1), or the document's own
	 * product; with its group (and document).
	 */
	private JSONObject product(String productId, int documentId) throws Exception
	{
		JSONArray groups = new JSONObject(new String(Files.readAllBytes(new File(mDataDir, "places.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("groups");
		for(int i = 0; i < groups.length(); i++) {
			JSONObject p = product(groups.getJSONObject(i), productId, documentId);
			if(p != null) {
				return p;
			}
		}
		return null;
	}

	private JSONObject product(JSONObject group, String productId, int documentId) throws Exception
	{
		JSONArray lists = new JSONArray().put(group.optJSONArray("products"));
		JSONArray docs = group.optJSONArray("documents");
		for(int i = 0; docs != null && i < docs.length(); i++) {
			if(docs.optJSONObject(i).optInt("id") == documentId) {
				lists.put(docs.optJSONObject(i).optJSONArray("products"));
			}
		}
		for(int l = 0; l < lists.length(); l++) {
			JSONArray list = lists.optJSONArray(l);
			for(int i = 0; list != null && i < list.length(); i++) {
				JSONObject p = list.optJSONObject(i);
				if(p.optString("product_id").equals(productId)) {
					return new JSONObject(p.toString()).put("group", group.optInt("id")).put("document", l == 0 ? -1 : documentId);
				}
			}
		}
		JSONArray subs = group.optJSONArray("subgroups");
		for(int i = 0; subs != null && i < subs.length(); i++) {
			JSONObject p = product(subs.optJSONObject(i), productId, documentId);
			if(p != null) {
				return p;
			}
		}
		return null;
	}
}
