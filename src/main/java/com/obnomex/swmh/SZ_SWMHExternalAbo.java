/*
 * External subscription checked against a login endpoint and an issue-authorization endpoint.
 * performCheck logs in when credentials are present, then requests the status of one product per
 * known release day plus the following week. It stores the raw answers and passes the issue answer
 * to parseProducts, which fills subscriptionStatus and the list of valid dates that hasDocAccess,
 * isEmpty and getDates read. serialize and deserialize persist the responses, credentials, token
 * and group id in one fixed order. Region group changes and successful re-authorizations are
 * reported in the background through ReportAboStatusTask.
 */
package com.obnomex.swmh;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SZ_SWMHExternalAbo extends SWMHExternalAbo {

    private String loginResponse;
    private String issuesResponse;
    private String login;
    private String password;
    private String authToken;
    /**
     * Formats the date part of a product id as "-yyyy-MM-dd", so a product id is the app prefix
     * followed by a dash and the release day; parseProducts parses that part back into a date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");
    private String appPrefix = null;
    private int groupId;
    private List<Date> dates = new ArrayList<Date>();
    private JSONObject subscriptionStatus;
    private boolean showMigrationMsg = false;
    private boolean showConfirmation = false;

    /**
     * Restores a subscription without credentials. Because issuesResponse is still null,
     * parseProducts returns at once, so subscriptionStatus stays null until a later parse fills
     * it. Any exception here removes this subscription.
     */
    public SZ_SWMHExternalAbo() {
        super(0, false);
        showConfirmation = false;
        appPrefix = SWMHApp.get().getExtAboAppPreffix();
        try {
            parseProducts();
        } catch (Throwable th) {
            remove();
        }
    }

    /**
     * Used for a fresh login. It passes failed=true to the parent, remembers the current region
     * group, and makes the migration event request confirmation.
     */
    public SZ_SWMHExternalAbo(String login, String password) {
        super(0, true);
        showConfirmation = true;
        this.login = login;
        this.password = password;
        appPrefix = SWMHApp.get().getExtAboAppPreffix();
        groupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
    }

    /**
     * Throws JSONException when the expected nesting under the upper-cased prefix is missing. Each
     * key whose status is VALID, ignoring case, is turned back into a date by cutting off the
     * prefix. A key that fails to parse ends the scan silently and keeps the dates collected so
     * far.
     */
    private void parseProducts() throws JSONException {
        if (issuesResponse == null) {
            return;
        }
        subscriptionStatus = new JSONObject(issuesResponse).getJSONObject("subscriptionStatusForProducts").getJSONObject(appPrefix.toUpperCase()).getJSONObject("subscriptionStatus");
        try {
            dates.clear();
            Iterator<String> keys = subscriptionStatus.keys();
            while (keys.hasNext()) {
                String productId = keys.next();
                if (subscriptionStatus.getString(productId).equalsIgnoreCase("VALID")) {
                    Date _d = dateFormat.parse(productId.substring(appPrefix.length()));
                    dates.add(_d);
                }
            }
        } catch (Throwable th) {}
    }

    @Override
    protected boolean deserialize(DataInput dataInput) throws IOException {
        loginResponse = dataInput.readUTF();
        issuesResponse = dataInput.readUTF();
        login = dataInput.readUTF();
        password = dataInput.readUTF();
        authToken = dataInput.readUTF();
        groupId = dataInput.readInt();
        return true;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    public List<Date> getDates() {
        return dates;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    public int getFailedToCheckMaxRetryCount() {
        return 1;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        // Grants either one product id, the one for the document's release day, or none.
        return hasDocAccess(doc) ? new String[]{getExProduct(doc.getReleaseDateFull())} : new String[0];
    }

    @NonNull
    public String getExProduct(Date docReleaseDate) {
        return appPrefix.toLowerCase() + dateFormat.format(docReleaseDate);
    }

    protected String getLogin() {
        return this.login;
    }

    protected String getPassword() {
        return this.password;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // A product that is not listed counts as INVALID, and only the exact string VALID grants
        // access; subscriptionStatus has to be parsed first.
        return subscriptionStatus.optString(getExProduct(doc.getReleaseDateFull()), "INVALID").equals("VALID");
    }

    @Override
    public boolean isEmpty() {
        return subscriptionStatus.length() == 0;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        // Makes at most two attempts. A 403 from the issue endpoint or any exception moves on to
        // the next attempt, and running out of attempts gives FAILED_TO_CHECK.
        int maxAttemps = 2;
        while (maxAttemps > 0) {
            maxAttemps--;
            try {
                OkHttpClient client = new OkHttpClient();
                mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);
                boolean needsAuthRefresh = false;
                // Login runs only when both credentials are set. A 200 stores the token and the
                // migration flag, 400 or 403 means INVALID, and any other code means
                // FAILED_TO_CHECK.
                if (!(this.login == null || this.password == null)) {
                    URLEncoder.encode(this.login, "utf-8");
                    URLEncoder.encode(this.password, "utf-8");
                    String hwid = Settings.get().getUDID();
                    String endPoint = SWMHApp.get().getExtAboLoginUrl();
                    JSONObject body = new JSONObject();
                    body.put("username", this.login);
                    body.put("pw", this.password);
                    body.put("hwId", hwid);
                    body.put("clientApplication", "ANDROID");
                    RequestBody subBody = RequestBody.create(JSON, body.toString());
                    Request request = new Request.Builder().url(endPoint).post(subBody).build();
                    Response response = client.newCall(request).execute();
                    if (response.code() == 200 || response.code() == 400 || response.code() == 403) {
                        needsAuthRefresh = true;
                        if (response.code() == 200) {
                            this.loginResponse = response.body().string();
                            JSONObject jsonResponse = new JSONObject(this.loginResponse);
                            this.authToken = jsonResponse.getString("token");
                            this.showMigrationMsg = jsonResponse.optBoolean("showAccountMigrationMessage", false);
                        } else {
                            response.body().close();
                            return EXT_ABO_STATUS.INVALID;
                        }
                    } else {
                        response.body().close();
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                }

                // When the selected region group has changed, the old group is reported with
                // false, and the new group is reported with true after a valid authorization.
                int newGroupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
                if (newGroupId != this.groupId) {
                    new ReportAboStatusTask(groupId).execute(false);
                    this.groupId = newGroupId;
                    needsAuthRefresh = true;
                }
                String issuesUrl = SWMHApp.get().getExtAboAuthorizeIssuesUrl();
                JSONObject sub = new JSONObject();
                sub.put("token", this.authToken);
                JSONArray productIds = new JSONArray();
                HashSet set = new HashSet();
                for (PdfDocument pdfDocument : App.get().getState().getPdfPlaces().getAllDocs()) {
                    set.add(pdfDocument.getReleaseDateFull());
                }
                // The distinct release dates of all known documents become product ids, and the
                // latest one is the starting point for the next loop. With no documents, latest
                // stays null, setTime throws, and the catch turns that into another attempt.
                Date latest = null;
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    Date date = (Date) it.next();
                    if (latest == null || latest.before(date)) {
                        latest = date;
                    }
                    productIds.put(getExProduct(date));
                }
                // also request the issues of the next seven days
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(latest);
                for (int i = 0; i < 7; i++) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    productIds.put(getExProduct(calendar.getTime()));
                }
                JSONObject products = new JSONObject();
                products.put(this.appPrefix.toUpperCase(), productIds);
                sub.put("issueIdsForProducts", products);
                RequestBody subBody = RequestBody.create(JSON, sub.toString());
                Response respons = client.newCall(new Request.Builder().url(issuesUrl).post(subBody).build()).execute();
                boolean sucess = false;
                // Here 400 leads to INVALID below, 403 leads to another attempt, and any other
                // code fails the check at once.
                if (respons.code() == 200 || respons.code() == 400 || respons.code() == 403) {
                    sucess = true;
                }
                if (!sucess) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
                if (respons.code() == 403) {
                    continue;
                }
                if (respons.code() == 200) {
                    this.issuesResponse = respons.body().string();
                    parseProducts();
                    // A parsed answer with no entries, or with no VALID dates, counts as INVALID.
                    if (subscriptionStatus.length() == 0 || dates.size() == 0) {
                        return EXT_ABO_STATUS.INVALID;
                    }
                    if (needsAuthRefresh) {
                        new ReportAboStatusTask(this.groupId).execute(true);
                    }
                    if (showMigrationMsg) {
                        // showConfirmation is true only for an instance built from a fresh login.
                        EV.post(EV_SHOW_MIGRATION_MSG, showConfirmation);
                    }
                    return EXT_ABO_STATUS.VALID;
                }
                return EXT_ABO_STATUS.INVALID;
            } catch (Throwable e) {}
        }
        return EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    @Override
    protected boolean serialize(DataOutput dataOutput) throws IOException {
        // Each null string is written as an empty string, because writeUTF cannot take null.
        String str = this.loginResponse;
        if (str == null) {
            str = "";
        }
        dataOutput.writeUTF(str);
        str = this.issuesResponse;
        if (str == null) {
            str = "";
        }
        dataOutput.writeUTF(str);
        str = this.login;
        if (str == null) {
            str = "";
        }
        dataOutput.writeUTF(str);
        str = this.password;
        if (str == null) {
            str = "";
        }
        dataOutput.writeUTF(str);
        str = this.authToken;
        if (str == null) {
            str = "";
        }
        dataOutput.writeUTF(str);
        dataOutput.writeInt(this.groupId);
        return true;
    }

    @Override
    public boolean shouldShowMigrationMsg() {
        return this.showMigrationMsg;
    }

    /**
     * Background task that reports the given group id under the name SWMH_<prefix>_Abo, together
     * with the boolean passed to execute. Errors are only printed, and the result is not used.
     */
    class ReportAboStatusTask extends AsyncTask<Boolean, Object, Boolean> {
        private final int previousGroupId;

        ReportAboStatusTask(int previousGroupId) {
            this.previousGroupId = previousGroupId;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                ExternalAbo.reportAboStatusToP4P(new int[]{this.previousGroupId}, String.format("SWMH_%1$s_Abo", SZ_SWMHExternalAbo.this.appPrefix), params[0]);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean b) {
        }
    }
}
