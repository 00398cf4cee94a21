/*
 * Checks a publisher subscription against a remote OAuth-style service and decides from its answer
 * which PDF documents the user may open. performCheck logs in with username and password, or with
 * the stored refresh token when no password is held. On success the user info JSON is kept in
 * productsJson, and parseProducts turns it into validTill and newspaperCodes, which hasDocAccess
 * and isEmpty read. serialize and deserialize persist the JSON, username, both tokens and
 * pdfGroupId but never the password, so an abo restored without a password takes the token path.
 * ReportStatusTask reports grant and removal for pdfGroupId in the background.
 */
package com.obnomex.swmh;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EZ_SWMHExternalAbo extends SWMHExternalAbo {

    public static final String TAG = "EZ_SWMHExternalAbo";
    public static final boolean DBG = true;

    /**
     * Raw user info JSON, set after a password login or read back by deserialize; parseProducts
     * derives validTill and newspaperCodes from it.
     */
    private String productsJson;
    private String newspaperCodes;
    private long validTillMillis;
    /**
     * The leading dash in the pattern joins the date onto the product prefix, giving "Verlagsabo-"
     * followed by year, month and day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");

    /**
     * Region group taken from the selected region at login; every status report from
     * ReportStatusTask is sent for this id.
     */
    private int pdfGroupId;
    private Date validTill = null;
    private String username;
    private String password;
    private String accessToken;
    private String refreshToken;

    public EZ_SWMHExternalAbo() {
        super(0, false);

        SWMHApp app = SWMHApp.get();
        app.getExtAboAppPreffix();

        // parseProducts returns at once while productsJson is null; any failure, including a
        // missing JSON key, removes the abo, which also sends a false status report.
        try {
            parseProducts();
        } catch (Throwable t) {
            // stored data can no longer be parsed: drop this abo
            remove();
        }
    }

    public EZ_SWMHExternalAbo(String username, String password) {
        super(0, true);
        this.username = username;
        this.password = password;

        SWMHApp app = SWMHApp.get();
        app.getExtAboAppPreffix();
        // A fresh login holds no tokens or products until performCheck succeeds, so isEmpty stays
        // true until then.
        pdfGroupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
    }

    /**
     * Password grant: blocks on the synchronous OkHttp call and returns the raw response for the
     * caller to check and read through storeTokens. The username is trimmed but the password is
     * sent as typed.
     */
    private Response requestPasswordLogin(OkHttpClient client) throws IOException {
        String loginUrl = SWMHApp.get().getExtAboLoginUrl();
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("grant_type", "password");
        builder.add("client_id", "YOUR_CLIENT_ID");
        builder.add("client_secret", "YOUR_CLIENT_SECRET");
        builder.add("username", username.trim());
        builder.add("password", password);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(loginUrl)
                .post(body)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();
        return client.newCall(request).execute();
    }

    /**
     * Refresh grant against the same login URL with the stored refreshToken; the caller reads new
     * tokens from the body only when the code is 200.
     */
    private Response requestTokenRefresh(OkHttpClient client) throws IOException {
        String loginUrl = SWMHApp.get().getExtAboLoginUrl();
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("grant_type", "refresh_token");
        builder.add("client_id", "YOUR_CLIENT_ID");
        builder.add("client_secret", "YOUR_CLIENT_SECRET");
        builder.add("refresh_token", refreshToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(loginUrl)
                .post(body)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();
        return client.newCall(request).execute();
    }

    private Response fetchUserInfo(OkHttpClient client) throws IOException {

        String baseLoginUrl = SWMHApp.get().getExtAboUrl();
        String loginUrl = baseLoginUrl + "/REST/oauth/user";

        // Authorised with the "OAuth " scheme and the current accessToken; a 401 here is what
        // performCheck treats as an expired token.
        Request request = new Request.Builder()
                .url(loginUrl)
                .get()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", "OAuth " + accessToken)
                .build();

        return client.newCall(request).execute();
    }

    private void storeTokens(Response response) {

        try {
            // Reading the body consumes it. optString yields an empty string for a missing key,
            // which performCheck's emptiness checks turn into FAILED_TO_CHECK on password login.
            String json = response.body().string();
            JSONObject jsonObject = new JSONObject(json);
            accessToken = jsonObject.optString("access_token");
            refreshToken = jsonObject.optString("refresh_token");

        } catch (Exception e) {
            // unreadable token response: keep the current tokens
        }
    }

    /**
     * subscription_valid_till is in seconds. For example, 1700000000 becomes 1700000000000 ms. A
     * missing key or invalid JSON throws to the caller. A non-numeric date only leaves validTill
     * unset, so isEmpty stays true, as does having no stored JSON.
     */
    private void parseProducts() throws JSONException {
        if (productsJson == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject(productsJson);

        String expireDate = jsonObject.getString("subscription_valid_till");
        String newspaperCodes = jsonObject.getString("abo_zeitung");

        try {
            validTillMillis = Long.valueOf(expireDate) * 1000L;
            validTill = new Date(validTillMillis);
            // Codes are set only after the date parses, so a bad date leaves both fields unset and
            // hasDocAccess false. The local variable shadows the field.
            this.newspaperCodes = newspaperCodes;
        } catch (Throwable t) {
            // invalid expire date: leave the abo empty
        }
    }

    @Override
    protected boolean deserialize(DataInput input) throws IOException {
        // Read order must match serialize field for field; nulls were written as empty strings, so
        // an empty refreshToken makes the token path return INVALID.
        productsJson = input.readUTF();
        username = input.readUTF();
        accessToken = input.readUTF();
        refreshToken = input.readUTF();
        pdfGroupId = input.readInt();
        return true;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {

        // Grants one product named from the release date, "Verlagsabo" plus "-yyyy-MM-dd" for that
        // day; without access the array is empty, never null.
        if (hasDocAccess(doc)) {
            String exProduct = getExProduct(doc.getReleaseDateFull());
            String[] rv = new String[1];
            rv[0] = exProduct;
            return rv;
        } else {
            return new String[0];
        }
    }

    @NonNull
    public String getExProduct(Date releaseDate) {
        return new StringBuilder("Verlagsabo").append(dateFormat.format(releaseDate)).toString();
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        boolean hasDocAccess = false;
        // Both fields come from parseProducts. App prefix "CZ" also accepts "UZ" codes; any other
        // prefix must appear as a substring of newspaperCodes.
        if (validTill != null && newspaperCodes != null) {
            if (SWMHApp.get().getExtAboAppPreffix().equals("CZ")) {
                if (newspaperCodes.contains("CZ") || newspaperCodes.contains("UZ")) {
                } else {
                    return false;
                }
            } else {
                if (!newspaperCodes.contains(SWMHApp.get().getExtAboAppPreffix())) {
                    return false;
                }
            }

            // Access runs up to and including the expiry day: with validTill at 08:00, a document
            // released at 18:00 that same day still passes isSameDay.
            if (doc.getReleaseDateFull().before(validTill) || DateUtils.isSameDay(doc.getReleaseDateFull(), validTill)) {
                hasDocAccess = true;
            }
        }
        return hasDocAccess;
    }

    @Override
    public boolean isEmpty() {
        // Only validTill decides, so an abo with a parsed date but no matching code is not empty
        // yet grants nothing.
        return validTill == null;
    }

    @Override
    public List<Date> getDates() {
        return null;
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS performCheck() {

        // Two attempts: any Throwable, such as a network IOException or a JSONException, reaches
        // the catch and retries once; if both attempts throw, the result is FAILED_TO_CHECK.
        int tries = 2;
        while (tries > 0) {
            tries--;
            try {
                // Password login only when both username and password are non-empty; otherwise the
                // stored refresh token is used.
                boolean usePasswordLogin = username != null
                    && username.length() > 0
                    && password != null
                    && password.length() > 0;

                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

                OkHttpClient client = builder.build();

                if (usePasswordLogin) {
                    // Set before any request, so it stays set whatever this path returns.
                    mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);
                    Response loginResult = null;

                    if (username != null && password != null) {
                        loginResult = requestPasswordLogin(client);

                        // 401 and 423 count as rejected credentials and yield INVALID; any other
                        // non-200 code yields FAILED_TO_CHECK.
                        if (loginResult.code() == 200 || loginResult.code() == 401 || loginResult.code() == 423) {
                            if (loginResult.code() == 423) {
                                return ExternalAbo.EXT_ABO_STATUS.INVALID;
                            } else if (loginResult.code() != 200) {
                                return ExternalAbo.EXT_ABO_STATUS.INVALID;
                            } else {
                                storeTokens(loginResult);

                                if (accessToken == null || accessToken.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
                                    return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;

                                } else {
                                    Response response = fetchUserInfo(client);
                                    if (response.code() != 200) {
                                        return ExternalAbo.EXT_ABO_STATUS.INVALID;
                                    }
                                    // Stored before parsing so serialize can persist it; a missing
                                    // JSON key throws and is retried by the loop.
                                    productsJson = response.body().string();
                                    parseProducts();
                                    // Reports the grant for pdfGroupId on a background task; VALID
                                    // is returned without waiting for it.
                                    new ReportStatusTask(pdfGroupId).execute(true);
                                    return ExternalAbo.EXT_ABO_STATUS.VALID;
                                }
                            }
                        } else {
                            return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;

                        }

                    } else {
                        return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }

                } else {
                    if (refreshToken == null || refreshToken.length() == 0) {
                        return ExternalAbo.EXT_ABO_STATUS.INVALID;
                    }

                    Response response = fetchUserInfo(client);

                    // 200 proceeds; 401 triggers one refresh and a second user info call; any
                    // other code is INVALID.
                    if (response.code() == 200) {
                        // ok

                    } else if (response.code() == 401) {
                        //token expired
                        Response loginResult = requestTokenRefresh(client);

                        if (loginResult.code() != 200) {
                            return ExternalAbo.EXT_ABO_STATUS.INVALID;
                        } else {
                            storeTokens(loginResult);
                            response = fetchUserInfo(client);
                        }

                    } else {
                        return ExternalAbo.EXT_ABO_STATUS.INVALID;
                    }

                    if (response.code() != 200) {
                        return ExternalAbo.EXT_ABO_STATUS.INVALID;
                    } else {
                        // Rebuilds validTill and newspaperCodes from productsJson.
                        parseProducts();
                        return ExternalAbo.EXT_ABO_STATUS.VALID;
                    }
                }
            } catch (Throwable t) {
                // retry
            }
        }

        return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    @Override
    public void remove() {
        super.remove();
        // Runs after the base removal, and also when the stored-abo constructor fails to parse.
        new ReportStatusTask(pdfGroupId).execute(false);
    }

    @Override
    public boolean shouldShowMigrationMsg() {
        return false;
    }

    @Override
    protected boolean serialize(DataOutput output) throws IOException {

        output.writeUTF(productsJson != null ? productsJson : "");
        output.writeUTF(username != null ? username : "");
        output.writeUTF(accessToken != null ? accessToken : "");
        output.writeUTF(refreshToken != null ? refreshToken : "");
        output.writeInt(pdfGroupId);

        return true;
    }

    @Override
    public int getFailedToCheckMaxRetryCount() {
        return 1;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    /**
     * Passes its first argument as the valid-abo flag for product "Verlagsabo"; failures are only
     * printed and the result is always false.
     */
    class ReportStatusTask extends AsyncTask<Boolean, Object, Boolean> {

        private final int groupId;

        ReportStatusTask(int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                boolean hasValidAbo = booleans[0];
                ExternalAbo.reportAboStatusToP4P(new int[]{groupId}, "Verlagsabo", hasValidAbo);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        }
    }
}
