/*
 * Checks a publisher subscription against a remote token-based service and turns the products it
 * returns into per-product access rules. A login with username and password trades an
 * authorization code for access and refresh tokens, then fetches the user record whose product
 * JSON parseProducts turns into rules. performCheck picks the full login when credentials were
 * given, a direct user fetch while the stored token is unexpired, or a token refresh otherwise.
 * hasDocAccess tests documents against the rules by product prefix, expiry day and weekday mask.
 * Tokens, raw product JSON, username and group id persist through serialize and deserialize in a
 * fixed order, and login and removal report status in the background.
 */
package com.obnomex.swmh.externalAbo;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.Consts;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHExternalAbo;
import com.obnomex.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HCSB_SWMHExternalAbo extends SWMHExternalAbo
{
    public static final boolean DBG = false;


    protected String[] getAboAccessItems()
    {
        return new String[]{""};
    }

    public static final String TAG = "HCSB_SWMHExternalAbo";

    private String authCode;
    String accessToken;
    private String tokenType;
    private String refreshToken;
    /**
     * Absolute token expiry in epoch milliseconds, set by readTokens and compared with
     * System.currentTimeMillis() in performCheck; the default 0 counts as expired, so the refresh
     * path runs.
     */
    private long tokenExpireTime;

    /**
     * Stays null until parseProducts adds a matching ePaper product; hasDocAccess and isEmpty
     * treat null as no access.
     */
    @Nullable
    private List<AboAccessRule> accessRules;

    /**
     * The pattern starts with a hyphen, so getExProduct can append the formatted year, month and
     * day straight after its fixed prefix.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");

    @Override
    public int getFailedToCheckMaxRetryCount()
    {
        return 1;
    }

    @Override
    public boolean showValidAboConfirmationMessage()
    {
        return true;
    }

    private String productsJson;

    private String username;
    private String password;
    private boolean hasCredentials;
    private int groupId;

    /**
     * No credentials are stored here, so hasCredentials stays false and performCheck takes the
     * token paths; if parseProducts throws on the current productsJson, the abo removes itself.
     */
    public HCSB_SWMHExternalAbo() {
        super(0, false);
        SWMHApp.get().getExtAboAppPreffix();
        try {
            parseProducts();
        } catch (Throwable t) {
            remove();
        }
    }

    private void readTokens(Response response) {

        try {
            // A missing body becomes an empty string, which JSONObject rejects; the exception is
            // swallowed and the token fields keep their earlier values.
            String json = response.body() != null ? response.body().string() : "";

            JSONObject jsonObject = new JSONObject(json);
            accessToken = jsonObject.optString("access_token");
            tokenType = jsonObject.optString("token_type");
            refreshToken = jsonObject.optString("refresh_token");
            // expires_in is a lifetime in seconds, so it is added to the current epoch second and
            // then scaled to milliseconds, e.g. 3600 with now at 1,000,000 s gives 1,003,600,000
            // ms; a missing value gives 0, so the token expires at once.
            tokenExpireTime = jsonObject.optLong("expires_in", 0);
            long now = System.currentTimeMillis() / 1000;
            tokenExpireTime += now;
            tokenExpireTime *= 1000;
        } catch (Exception e) {
            // ignore
        }


    }

    /**
     * Posts a refresh_token grant; the caller must check for 200 and pass the response to
     * readTokens to store the new tokens.
     */
    private Response requestTokenRefresh(OkHttpClient client) throws IOException {
        final String url = SWMHApp.get().getExtAboUrl() + "/auth/refresh";
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("client_id", this.getClientID());
        formBuilder.add("client_secret", this.getClientSecret());
        formBuilder.add("grant_type", "refresh_token");
        formBuilder.add("redirect_uri", SWMHApp.get().getExtAboUrl());
        formBuilder.add("noRedirectOnResponse", "1");
        formBuilder.add("refresh_token", refreshToken);
        final FormBody loginForm = formBuilder.build();
        Request.Builder loginRequestBuilder = new Request.Builder();
        Request loginRequest = loginRequestBuilder
            .url(url)
            .post(loginForm)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .build();
        Response response = client.newCall(loginRequest).execute();
        return response;
    }


    /**
     * Posts the current accessToken; callers read the 200 response body as the product JSON for
     * parseProducts.
     */
    private Response fetchUser(OkHttpClient client) throws IOException {
        final String url = SWMHApp.get().getExtAboUrl() + "/user/getuser";
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("client_id", this.getClientID());
        formBuilder.add("redirect_uri", SWMHApp.get().getExtAboUrl());
        formBuilder.add("noRedirectOnResponse", "1");
        formBuilder.add("access_token", accessToken);
        final FormBody loginForm = formBuilder.build();
        Request.Builder loginRequestBuilder = new Request.Builder();
        Request loginRequest = loginRequestBuilder
            .url(url)
            .post(loginForm)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .build();
        Response response = client.newCall(loginRequest).execute();
        return response;
    }

    @Override
    protected String getExternalAboUid()
    {
        return null;
    }

    @Override
    protected Date getExpireDate()
    {
        return null;
    }

    /**
     * Walks productsJson to arbitrary and then dPriv, and builds a rule for each product key that
     * matches a configured group's external abo id, ignoring case. A missing key returns early and
     * leaves accessRules as it was.
     */
    private void parseProducts() {
        JsonParser parser = new JsonParser();
        // This parse sits outside the try, so JSON that cannot be parsed here throws to the
        // caller, which the default constructor relies on.
        JsonObject obj = parser.parse(productsJson).getAsJsonObject();

        try {
            if (!obj.has("arbitrary")) return;
            JsonObject arbitrary = obj.getAsJsonObject("arbitrary");
            if (!arbitrary.has("dPriv")) return;

            String dPriv = arbitrary.get("dPriv").getAsString();
            // dPriv holds JSON as a string, so it is parsed a second time to get the product map.
            JsonObject products = (new JsonParser()).parse(dPriv).getAsJsonObject();
            for (String k : products.keySet()) {
                boolean exists = false;
                for (PdfGroup group : App.get().getState().getPdfPlaces().getGroups()) {
                    String groupExtAboId = group.getProperties().getExternalAboId();
                    if (groupExtAboId != null && groupExtAboId.equalsIgnoreCase(k)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    final JsonObject productObj = products.getAsJsonObject(k);
                    // Only products with ePaper equal to 1 and both delivery_days and valid_til
                    // become rules; other matching products are skipped, not treated as errors.
                    if (!productObj.has("ePaper") // only ePaper products
                            || productObj.get("ePaper").getAsInt() != 1
                            || !productObj.has("delivery_days")
                            || !productObj.has("valid_til"))
                        continue; //continue in for, different products to be applied

                    if (accessRules == null) {
                        accessRules = new ArrayList<>();
                    }
                    // delivery_days becomes the weekday mask string and valid_til is read as epoch
                    // seconds.
                    AboAccessRule accessRule = new AboAccessRule(k, productObj.get("delivery_days").getAsString(), productObj.get("valid_til").getAsLong());
                    accessRules.add(accessRule);
                }
            }

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs three requests in order: the login for an authorization code, the code-for-token
     * exchange, and the user fetch. VALID requires at least one access rule at the end.
     */
    private EXT_ABO_STATUS performFullLogin(OkHttpClient client) throws IOException {
        final String loginUrl = SWMHApp.get().getExtAboLoginUrl();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("client_id", this.getClientID());
        formBuilder.add("client_secret", this.getClientSecret());
        formBuilder.add("username", username.trim());
        formBuilder.add("password", password);
        formBuilder.add("response_type", "code");
        formBuilder.add("noRedirectOnResponse", "1");
        final FormBody loginForm = formBuilder.build();
        Request.Builder loginRequestBuilder = new Request.Builder();
        Request loginRequest = loginRequestBuilder
            .url(loginUrl)
            .post(loginForm)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .build();
        Response response = client.newCall(loginRequest).execute();
        // 401 and 423 mean the server rejected the login and give INVALID; any other non-200 code
        // gives FAILED_TO_CHECK, which the caller reports as a failed check rather than bad
        // credentials.
        if (response.code() == 200 || response.code() == 401 || response.code() == 423) {

            if (response.code() != 200) return EXT_ABO_STATUS.INVALID;
            try {
                String json = response.body() != null ? response.body().string() : "";
                JSONObject jsonObject = new JSONObject(json);
                authCode = jsonObject.optString("code");

            } catch (Exception e) {

            }
            // A 200 without a code field can't continue the exchange, so it counts as a failed
            // check.
            if (authCode == null || authCode.isEmpty())
                return EXT_ABO_STATUS.FAILED_TO_CHECK;

            final String accessTokenUrl = SWMHApp.get().getExtAboUrl() + "/auth/accesstoken";
            FormBody.Builder aformBuilder = new FormBody.Builder();
            aformBuilder.add("client_id", this.getClientID());
            aformBuilder.add("client_secret", this.getClientSecret());
            aformBuilder.add("grant_type", "authorization_code");
            aformBuilder.add("redirect_uri", SWMHApp.get().getExtAboUrl());
            aformBuilder.add("noRedirectOnResponse", "1");
            aformBuilder.add("code", authCode);
            final FormBody aloginForm = aformBuilder.build();
            Request.Builder aloginRequestBuilder = new Request.Builder();
            Request aloginRequest = aloginRequestBuilder
                .url(accessTokenUrl)
                .post(aloginForm)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();
            response = client.newCall(aloginRequest).execute();
            if (response.code() != 200) return EXT_ABO_STATUS.INVALID;
            readTokens(response);
            // Both the token and its type must be present; readTokens leaves them unchanged when
            // parsing fails.
            if (accessToken == null || accessToken.isEmpty() || tokenType == null || tokenType.isEmpty())
                return EXT_ABO_STATUS.FAILED_TO_CHECK;

            //User fetch
            response = fetchUser(client);
            if (response.code() == 200) {
                productsJson = response.body() != null ? response.body().string() : "";
                parseProducts();
                // A valid login with no usable ePaper product is still reported as INVALID.
                if (accessRules == null || accessRules.size() == 0) return EXT_ABO_STATUS.INVALID;
            } else return EXT_ABO_STATUS.INVALID;

            // Reports the logged-in state for the stored group in the background, so this method
            // does not wait for it.
            new ReportStatusTask(groupId).execute(true);


            mLastCheckErrorMessage = "Sie haben sich erfolgreich angemeldet.";
            return EXT_ABO_STATUS.VALID;
        } else return EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    /**
     * Makes up to two attempts, but each branch returns on the first attempt that completes; only
     * a thrown exception sends the loop round again, and two throws end in FAILED_TO_CHECK.
     */
    @Override
    protected EXT_ABO_STATUS performCheck()
    {
        int maxCount = 2;
        int count = maxCount;
        while (count-- > 0) {
            try {
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                if (hasCredentials)//(FULL PROCESS)
                {
                    // Set before the login so any non-VALID result keeps the login error text;
                    // performFullLogin replaces it only on success.
                    mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);
                    if (username != null && password != null)
                        return performFullLogin(client);
                    else return EXT_ABO_STATUS.FAILED_TO_CHECK;
                } else if (tokenExpireTime > System.currentTimeMillis()) {
                    //Token still valid
                    //1. Send /user/getuser
                    Response response = fetchUser(client);
                    if (response.code() == 200) {
                        productsJson = response.body() != null ? response.body().string() : "";
                        parseProducts();
                        return EXT_ABO_STATUS.VALID;
                    } else {
                        return EXT_ABO_STATUS.INVALID;
                    }
                } else {
                    //2. Request token refresh
                    Response response = requestTokenRefresh(client);
                    if (response.code() == 200) {
                        //3. Send /user/getuser
                        readTokens(response);
                        if (accessToken == null || accessToken.isEmpty() || tokenType == null || tokenType.isEmpty())
                            return EXT_ABO_STATUS.FAILED_TO_CHECK;

                        response = fetchUser(client);
                        if (response.code() == 200) {
                            productsJson = response.body() != null ? response.body().string() : "";
                            parseProducts();

                            new ReportStatusTask(groupId).execute(true);


                            mLastCheckErrorMessage = "Sie haben sich erfolgreich angemeldet.";
                            return EXT_ABO_STATUS.VALID;
                        } else {
                            return EXT_ABO_STATUS.INVALID;
                        }
                    } else return EXT_ABO_STATUS.INVALID;
                }

            } catch (Throwable e) {

            }
        }
        return EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    protected String getClientID()
    {
        return Consts.get.EXTABO_HTTP_USERNAME_PROD;
    }

    protected String getClientSecret()
    {
        return Consts.get.EXTABO_HTTP_PASSWORD_PROD;
    }

    @Override
    protected boolean serialize(DataOutput out) throws IOException
    {
        // Field order here must match deserialize exactly. Nulls are written as empty strings,
        // which the emptiness checks in the login and refresh paths treat like null.
        out.writeUTF(productsJson == null ? "" : productsJson);
        out.writeUTF(username == null ? "" : username);
        // Placeholder slot in third position; deserialize reads it and discards it.
        out.writeUTF("");
        out.writeUTF(accessToken == null ? "" : accessToken);
        out.writeUTF(tokenType == null ? "" : tokenType);
        out.writeUTF(refreshToken == null ? "" : refreshToken);
        out.writeLong(tokenExpireTime == -1 ? -1 : tokenExpireTime);
        // hasCredentials and password are not written, and deserialize does not restore them.
        out.writeInt(groupId);
        return true;
    }


    @Override
    protected boolean deserialize(DataInput in) throws IOException
    {
        // Only the raw product JSON is restored; accessRules is rebuilt only when parseProducts
        // runs.
        productsJson = in.readUTF();
        username = in.readUTF();
        in.readUTF();
        accessToken = in.readUTF();
        tokenType = in.readUTF();
        refreshToken = in.readUTF();
        tokenExpireTime = in.readLong();
        groupId = in.readInt();

        return true;
    }

    /**
     * Setting hasCredentials makes performCheck run the full login; the group id comes from the
     * currently selected region group and is used for status reports.
     */
    public HCSB_SWMHExternalAbo(String username, String password) {
        super(0, true);
        this.username = username;
        this.password = password;
        SWMHApp.get().getExtAboAppPreffix();
        groupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
        hasCredentials = true;
    }

    @Override
    public boolean shouldShowMigrationMsg() {
		return false;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc)
    {
        // Returns a single dated product name when any rule covers the document, otherwise an
        // empty array.
        if (hasDocAccess(doc))
            return new String[]{getExProduct(doc.getReleaseDateFull())};
        else return new String[0];
    }

    /**
     * A rule grants access when the document's group matches its product and the release date
     * falls on a masked weekday no later than the expiry day.
     */
    private static class AboAccessRule
    {
        private final String productId;
        private final String weekdayMask;
        private final Date validUntil;

        AboAccessRule(String productId, String weekdayMask, long validUntil)
        {
            // Only the part before the first underscore is kept, e.g. "abc_2" becomes "abc",
            // matching how coversDocument cuts the group id.
            this.productId = productId.split("_")[0];
            this.weekdayMask = weekdayMask;
            // valid_til comes in epoch seconds; Date needs milliseconds.
            this.validUntil = new Date(validUntil * 1000);
        }

        public boolean coversDocument(@NonNull PdfDocument doc)
        {
            boolean coversProduct = false;
            boolean coversDate = false;

            String productDocId = doc.getGroup().getProperties().getExternalAboId();
            if (productDocId != null)
            {
                String[] productIdSplit = productDocId.split("_");
                coversProduct = productIdSplit.length > 0 && productId.equals(productIdSplit[0]);
            }

            // Same-day dates are accepted too, so a document released on the expiry date still
            // counts even if its time is later than validUntil.
            if (coversProduct && (doc.getReleaseDateFull().before(validUntil) || DateUtils.isSameDay(doc.getReleaseDateFull(), validUntil)))
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(doc.getReleaseDateFull());
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index dayOfWeek - 1
                // selects the mask character: for "0111110", a Monday (2) reads index 1, '1', and
                // is covered. A mask shorter than dayOfWeek leaves that day uncovered.
                if (weekdayMask.length() >= dayOfWeek && weekdayMask.charAt(dayOfWeek - 1) == '1')
                    coversDate = true;
            }

            return coversDate;
        }
    }

    @NonNull
    public String getExProduct(Date date)
    {
        // Builds the product name from the fixed prefix plus the hyphenated date from dateFormat.
        return new StringBuilder("Verlagsabo").append(dateFormat.format(date)).toString();
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc)
    {
        // Any single covering rule is enough for access.
        if (accessRules == null) return false;

        for (AboAccessRule rule : accessRules)
        {
            if (rule.coversDocument(doc)) return true;
        }

        return false;
    }

    @Override
    public boolean isEmpty()
    {
        // True only when no rule was ever added; parseProducts creates the list just before its
        // first add, so a non-null list holds at least one rule.
        return accessRules == null;
    }

    @Override
    public List<Date> getDates()
    {
        return null;
    }

    /**
     * Sends the logged-in or logged-out flag for one group off the main thread; errors are printed
     * and swallowed, and the result is unused.
     */
    class ReportStatusTask extends AsyncTask<Boolean, Boolean, Boolean>
    {
        private final int groupId;

        ReportStatusTask(int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected Boolean doInBackground(Boolean... isLoggedInProvider) {
            try {
                // Only the first argument is read, so execute must pass at least one value.
                boolean isLoggedIn = isLoggedInProvider[0];
                ExternalAbo.reportAboStatusToP4P(new int[]{groupId}, "Verlagsabo", isLoggedIn);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    @Override
    public void remove()
    {
        // Base removal runs first, then the logged-out status is reported and LogoutHcsbTask is
        // handed this instance on a new single-thread executor.
        super.remove();
        //Log out when removing Abo
        new ReportStatusTask(groupId).execute(false);
        Executors.newSingleThreadExecutor().execute(new LogoutHcsbTask(this));

    }
}
