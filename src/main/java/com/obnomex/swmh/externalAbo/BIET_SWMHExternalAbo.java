/*
 * Holds an external subscription whose access rights a remote service decides. The credential
 * constructor makes performCheck log in with a POST; the no-argument path instead authorizes with
 * a GET that uses the stored username and plenigoId. The JSON answer is kept in contentJson, and
 * parseProducts turns it into remainingSubscriptionDays, the only value hasDocAccess and isEmpty
 * read. performCheck also tracks the selected region group and reports the subscription as active
 * or inactive for a group through ReportAboStatusTask in the background. serialize and deserialize
 * store the answer, the username, plenigoId and groupId in a fixed order.
 */
package com.obnomex.swmh.externalAbo;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.Consts;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHExternalAbo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BIET_SWMHExternalAbo extends SWMHExternalAbo {

	public static final boolean DBG = false;
	public static final String TAG = "BIET_SWMHExternalAbo";

	/**
	 * Raw JSON of the last accepted server answer; parseProducts reads it, and serialize stores
	 * it.
	 */
	private String contentJson;
	private String username;
	private String password;
	private String plenigoId;
	/**
	 * Decides all access: above zero grants every document, zero makes the subscription empty.
	 */
	private int remainingSubscriptionDays;
	/**
	 * The leading dash makes getExProduct produce the lowercased short name followed by
	 * -year-month-day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");
	private String appPrefix = null;
	/**
	 * True only for the credential constructor; picks the login POST over the authorization GET in
	 * performCheck.
	 */
	private boolean useCredentials = false;
	/**
	 * Group the status is reported for; -1 makes remove and performCheck skip the inactive report.
	 */
	private int groupId;

    public BIET_SWMHExternalAbo(){
    	super(0, false);
		useCredentials = false;
		appPrefix = SWMHApp.get().getExtAboAppPreffix();
		// While contentJson is null or empty, parseProducts returns early; any exception removes
		// the subscription.
		try {
			parseProducts();
		} catch (Throwable throwable){
			remove();
		}
    }

    public BIET_SWMHExternalAbo(String username, String password){
		super(0, true);
		useCredentials = true;
		this.username = username;
		this.password = password;
		appPrefix = SWMHApp.get().getExtAboAppPreffix();
		groupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
	}

	@Override
	public List<Date> getDates() {
		return null;
	}

	@Override
	public boolean shouldShowMigrationMsg() {
		return false;
	}

	@Override
	protected Date getExpireDate() {
		return null;
	}

	/**
	 * A missing "success" key gives false, and Boolean.parseBoolean accepts only text equal to
	 * "true" ignoring case.
	 */
	private boolean parseSuccess(final JSONObject msg) {
		String success = null;
		try {
			success = msg.getString("success");
		} catch (JSONException jsExcpt) {
			success = null;
		}
		if (success == null) {
			return false;
		}
		return Boolean.parseBoolean(success);
	}

	private void parseProducts() throws JSONException{
    	// Null or empty content leaves remainingSubscriptionDays as it was.
    	if(contentJson == null || contentJson.isEmpty()) return;
		JSONObject jsonObject = new JSONObject(contentJson);

		// getBoolean, getInt and getString throw JSONException on a missing key; performCheck
		// catches it and retries.
		boolean onBlacklist = jsonObject.getBoolean("user_is_on_blacklist");
		remainingSubscriptionDays = jsonObject.getInt("remaining_subscription_days");
		plenigoId = jsonObject.getString("plenigoid");

		// access requires the "EBZ" permission
		boolean hasDigitalPaper = false;
		JSONArray jsonArray = jsonObject.getJSONArray("permissions");
		for(int i = 0; i < jsonArray.length(); i++){
			String permission = jsonArray.getString(i);
			if(permission.equalsIgnoreCase("EBZ")){
				hasDigitalPaper = true;
				break;
			}
		}

		// Example: 30 remaining days but user_is_on_blacklist true gives 0 days, so isEmpty is
		// true and no document is accessible.
		if(onBlacklist || plenigoId == null || !hasDigitalPaper){
			remainingSubscriptionDays = 0;
		}
	}

	@Override
	public String[] getDocAccessProducts(PdfDocument document) {
		if(hasDocAccess(document)){
			// A product id is built only when access exists; otherwise the array is empty.
			return new String[]{ getExProduct(document.getGroup().getShortName(), document.getReleaseDateFull()) };
		} else {
			return new String[]{};
		}
	}

	@NonNull
	public String getExProduct(final String shortName, final Date releaseDateFull) {
		return shortName.toLowerCase() + dateFormat.format(releaseDateFull);
	}

	@Override
	public boolean hasDocAccess(PdfDocument document) {
		return remainingSubscriptionDays > 0;
	}

	@Override
	public boolean isEmpty() {
		return remainingSubscriptionDays == 0;
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	protected boolean deserialize(final DataInput in) throws IOException {
		// The read order must match the write order in serialize.
		contentJson = in.readUTF();
		username = in.readUTF();
		password = in.readUTF();
		plenigoId = in.readUTF();
		groupId = in.readInt();
		return true;
	}

	@Override
	protected EXT_ABO_STATUS performCheck() {
		List<Integer> updatedGroupIds = new ArrayList<>();
		// Two attempts; only a thrown exception leads to the next one, while HTTP outcomes return
		// at once.
		int retry = 2;
		// A credential login always counts as a change, so a successful one is always
		// reported; a group change seen by a failed attempt is still reported by the retry.
		boolean anyChange = useCredentials;
		while (retry > 0){
			retry --;
			// A group change reports the old group as inactive and sets anyChange, so the new
			// group is reported as active after success.
			int newGroupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
			if(newGroupId != groupId) {
				// report the abo as inactive for the previously selected group
				if(groupId != -1)
					new ReportAboStatusTask(groupId).execute(false);
				groupId = newGroupId;
				anyChange = true;
			}
			String urlStr;
			try {
				// Preset to the generic login error, then replaced by the server's message when
				// the server rejects the request.
				mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);
				if(useCredentials){
					if(username != null && password != null){
						updatedGroupIds.clear();
						urlStr = SWMHApp.get().getExtAboLoginUrl();
						HashMap<String, String> authParams = new HashMap<>();
						authParams.put("source", "YOUR_SOURCE_ID");
						authParams.put("appid", Consts.get.EXTABO_PREFFIX);
						authParams.put("username", username);
						authParams.put("password", password);
						OkHttpClient authClient = App.get().p4pHttp().getAuthorizedHttpClientBasicAuth(Consts.get.EXTABO_HTTP_USERNAME_PROD, Consts.get.EXTABO_HTTP_PASSWORD_PROD);
						P4PHttp.Response r = App.get().p4pHttp().POST(urlStr, authClient).postParams(authParams).execSync();
						// 200 is accepted; 400, 402 and 403 are rejections whose message is read;
						// any other code or a null response gives FAILED_TO_CHECK without a retry.
						if ((r != null) && (r.code() == HttpURLConnection.HTTP_OK || r.code() == HttpURLConnection.HTTP_BAD_REQUEST || r.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED || r.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
							if (r.code() == HttpURLConnection.HTTP_OK) {
								contentJson = r.getContentStr();
								if (!parseSuccess(new JSONObject(contentJson))) {
									return EXT_ABO_STATUS.INVALID;
								}
								anyChange = true;
							} else {
								try {
									mLastCheckErrorMessage = new JSONObject(r.getContentStr()).getString("message");
								} catch (Throwable throwabled) {
								}
								return EXT_ABO_STATUS.INVALID;
							}
						} else {
							return EXT_ABO_STATUS.FAILED_TO_CHECK;
						}
					}
				} else {
					// If username or plenigoId is null, no request is sent and the stored
					// contentJson is parsed as it is; the credential path does the same when
					// username or password is null.
					if(username != null && plenigoId != null){
						String source = "YOUR_SOURCE_ID";
						String appId = Consts.get.EXTABO_PREFFIX;
						String urlStrBase = SWMHApp.get().getExtAboAuthorizeIssuesUrl();
						// The query string is built by hand; only username and plenigoId are
						// URL-encoded.
						urlStr = urlStrBase + "?";
						urlStr += "source=" + source;
						urlStr += "&appid=" + appId;
						urlStr += "&username=" + URLEncoder.encode(username, "UTF-8");
						urlStr += "&plenigoid=" + URLEncoder.encode(plenigoId, "UTF-8");
						OkHttpClient authClient = App.get().p4pHttp().getAuthorizedHttpClientBasicAuth(Consts.get.EXTABO_HTTP_USERNAME_PROD, Consts.get.EXTABO_HTTP_PASSWORD_PROD);
						P4PHttp.Response r = App.get().p4pHttp().GET(urlStr, authClient).execSync();
						// Unlike the login POST, this GET does not treat 402 as a rejection, so a
						// 402 gives FAILED_TO_CHECK.
						if ((r != null) && (r.code() == HttpURLConnection.HTTP_OK || r.code() == HttpURLConnection.HTTP_BAD_REQUEST || r.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
							if (r.code() == HttpURLConnection.HTTP_OK) {
								contentJson = r.getContentStr();
								if (!parseSuccess(new JSONObject(contentJson))) {
									return EXT_ABO_STATUS.INVALID;
								}
							} else {
								try {
									mLastCheckErrorMessage = new JSONObject(r.getContentStr()).getString("message");
								} catch (Throwable throwablec) {
								}
								return EXT_ABO_STATUS.INVALID;
							}
						} else {
							return EXT_ABO_STATUS.FAILED_TO_CHECK;
						}
					}
				}

				parseProducts();

				if (anyChange){
					new ReportAboStatusTask(groupId).execute(true);
				}

				return EXT_ABO_STATUS.VALID;
			} catch(Throwable throwableb){}
		}
		return EXT_ABO_STATUS.FAILED_TO_CHECK;
	}

	@Override
	public void remove() {
		super.remove();
		// -1 means no group was ever set, so nothing is reported.
		if(groupId != -1){
			// report the abo as inactive
			new ReportAboStatusTask(groupId).execute(false);
		}
	}

	/**
	 * Background task that reports one group id with the activated flag; the source label uses
	 * appPrefix, e.g. prefix "x" gives "SWMH_x_Verlagsabo".
	 */
	class ReportAboStatusTask extends AsyncTask{

		private final int groupId;

		ReportAboStatusTask(int groupId){
            this.groupId = groupId;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                Boolean activated = (Boolean) params[0];
                final String fromSource = String.format("SWMH_%1$s_Verlagsabo", appPrefix);
				int[] groups = new int[] {groupId};
                ExternalAbo.reportAboStatusToP4P(groups, fromSource, activated);
            }catch (Throwable thr){
                thr.printStackTrace();
            }
            // Nothing reads the return value, since onPostExecute is empty.
            return false;
        }

        @Override
        protected void onPostExecute(Object o) {

        }
    }

    @Override
	protected boolean serialize(DataOutput out) throws IOException {
		// writeUTF throws on null, so null fields are written as empty strings and come back from
		// deserialize as "".
		out.writeUTF(contentJson != null ? contentJson : "");
		out.writeUTF(username != null ? username : "");
		// The password is not stored; the empty string keeps the field order that deserialize
		// reads.
		out.writeUTF("");
		out.writeUTF(plenigoId != null ? plenigoId : "");
		out.writeInt(groupId);
		return true;
	}
}
