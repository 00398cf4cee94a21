/*
 * Holds a subscription checked against a REST backend through an OAuth-style flow that
 * performCheck runs synchronously. A password grant, or the stored refresh token after a restart,
 * yields tokens; the user-info call then yields a user id. The grant-check call returns a body
 * whose case-insensitive value "true" opens every document. The fields filled along the way are
 * persisted by serialize in a fixed order that deserialize mirrors, and the password is not among
 * them. ReportProductTask reports the outcome to the backend for one region group.
 */
package com.obnomex.swmh.externalAbo;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHExternalAbo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FACT_SWMHExternalAbo extends SWMHExternalAbo {

    public static final String TAG = "FACT_SWMHExternalAbo";
    public static final boolean DBG = true;

    private String username;
    private String password;
    /**
     * Both tokens are overwritten by parseTokens after a login or refresh; the refresh token is
     * what lets a restored instance, which has no password, be checked again.
     */
    private String accessToken;
    private String refreshToken;
    private String userId;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");

    /**
     * Raw body of the last grant check, kept so that parseProducts can derive hasProductAccess
     * from it.
     */
    private String productsJson;
    /**
     * Region group id taken when credentials are entered; it is persisted and used for every
     * status report.
     */
    private int groupId;
    private Date expireDate = null;

    private boolean hasProductAccess = false;

    public FACT_SWMHExternalAbo(){
        super(1, false);

        SWMHApp.get().getExtAboAppPreffix();

        // productsJson is still unset at this point, so parseProducts leaves hasProductAccess
        // false; if parsing throws, the instance is removed, which also reports false for groupId.
        try {
            parseProducts();
        } catch (Throwable t){
            // No stored product, remove ABO
            remove();
        }
    }

    public FACT_SWMHExternalAbo(String username, String password) {
        super(1, true);

        this.username = username;
        this.password = password;

        SWMHApp.get().getExtAboAppPreffix();
        // The selected region group is captured once, so later region changes do not alter which
        // group this subscription reports for.
        groupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
    }

    /**
     * Sent as client_id in both token requests; the method is protected, so a subclass can supply
     * its own value.
     */
    protected String getClientID(){
        return "YOUR_CLIENT_ID";
    }

    protected String getClientSecret(){
        return "YOUR_CLIENT_SECRET";
    }

    /**
     * @param client okhttpClient
     * @return okhttp response of logintoken call
     * @throws IOException
     */
    private Response requestLoginToken(OkHttpClient client) throws IOException{
        // Password-grant request to the login URL: the username is trimmed but the password is
        // sent as typed. The response is returned unchecked, and the caller interprets its status
        // code.
        String loginUrl = SWMHApp.get().getExtAboLoginUrl();
        FormBody.Builder body = new FormBody.Builder();
        body.add("grant_type", "password");
        body.add("client_id", getClientID());
        body.add("client_secret", getClientSecret());
        body.add("username", username.trim());
        body.add("password", password);
        FormBody bodyBuilt = body.build();
        Request request = new Request.Builder()
                .url(loginUrl)
                .post(bodyBuilt)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();
        return response;
    }

    /**
     * @param client okhttpClient
     * @return okhttp response of refresh token call
     * @throws IOException
     */
    private Response requestRefreshToken(OkHttpClient client) throws IOException{
        // Uses the same login URL as the password grant but exchanges the stored refresh token;
        // performCheck calls it only after the user-info call returns 401.
        String loginUrl = SWMHApp.get().getExtAboLoginUrl();

        FormBody.Builder body = new FormBody.Builder();
        body.add("grant_type", "refresh_token");
        body.add("client_id", getClientID());
        body.add("client_secret", getClientSecret());
        body.add("refresh_token", refreshToken);
        FormBody bodyBuilt = body.build();
        Request request = new Request.Builder()
                .url(loginUrl)
                .post(bodyBuilt)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();

        return response;
    }

    /**
     * @param client okhttpClient
     * @return okhttp response of grant check call
     * @throws IOException
     */
    private Response requestGrantCheck(OkHttpClient client) throws IOException{
        // The user id from parseUserId is appended to the path, so it must be fetched first; the
        // access token goes into an "OAuth" authorization header.
        String url = SWMHApp.get().getExtAboUrl() + "/REST/oauth/grant/check/zvw_epaper/" + userId;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", "OAuth " + accessToken)
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();
        return response;
    }

    /**
     * @param client okhttpClient
     * @return okhttp response of get userInfo call
     * @throws IOException
     */
    private Response requestUserInfo(OkHttpClient client) throws IOException{
        // Used both to read the user id and, in the refresh path, to probe whether the stored
        // access token still works.
        String loginUrl = SWMHApp.get().getExtAboUrl() + "/REST/oauth/user";
        Request request = new Request.Builder()
                .url(loginUrl)
                .get()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", "OAuth " + accessToken)
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();
        return response;
    }

    private void parseTokens(Response response){
        // The body is read once and both tokens are taken from it. optString gives "" for a
        // missing key, which the login path treats as failure. If reading or parsing throws, the
        // previous token values stay in place.
        try {
            String body = "";
            if (response.body() != null) {
                body = response.body().string();
            }
            JSONObject json = new JSONObject(body);

            accessToken = json.optString("access_token");
            refreshToken = json.optString("refresh_token");
        } catch (Exception e){
        }
    }

    private void parseUserId(Response response) {
        try {
            String body = "";
            if (response.body() != null) {
                body = response.body().string();
            }
            JSONObject json = new JSONObject(body);
            // optLong yields 0 when "id" is missing, so userId becomes "0" rather than null; only
            // an exception while reading or parsing sets it to null.
            userId = String.valueOf(json.optLong("id"));
        } catch (Exception e){
            userId = null;
        }
    }

    private void parseProducts(){
        // Only the text "true", in any letter case, grants access: "TRUE" does, while a JSON
        // object, an empty body or null does not.
        hasProductAccess = productsJson != null && productsJson.equalsIgnoreCase("true");
    }

    @Override
    protected boolean deserialize(DataInput stream) throws IOException {
        // Reads in the same order serialize writes: products body, username, access token, refresh
        // token, group id. No password is read, so a restored instance takes the refresh-token
        // path of performCheck.
        productsJson = stream.readUTF();
        username = stream.readUTF();
        accessToken = stream.readUTF();
        refreshToken = stream.readUTF();
        groupId = stream.readInt();
        return true;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return expireDate == null;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        if (!hasDocAccess(doc)){
            return new String[0];
        }
        return new String[] { getExProduct(doc.getReleaseDateFull()) };
    }

    @NonNull
    public String getExProduct(Date date) {
        // Gives "Verlagsabo" followed by "-" and the year, month and day of the release date.
        return new StringBuilder("Verlagsabo").append(dateFormat.format(date)).toString();
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // Gives the same answer for every document, taken from the last grant-check result.
        return hasProductAccess;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {

        // Allows two attempts, but only a thrown Throwable leads to the second; every returned
        // status ends the loop at once.
        int tries = 2;
        while (tries > 0){
            tries--;

            // Each attempt picks its path from whether both username and password are non-empty,
            // which holds right after credentials are entered; otherwise the stored refresh token
            // is used.
            try {

            // check if we have valid credentials to store

            boolean loggedIn = username != null && username.length() > 0 && password != null && password.length() > 0;

            OkHttpClient client = new OkHttpClient().newBuilder().build();

            // The login error message is set first, so every early return in this branch carries
            // it until one of the final messages replaces it.
            if (loggedIn) {
                // login: get first login token
                mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);

                if (username == null || password == null){
                    // check has failed
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }

                Response response = requestLoginToken(client);

                // Three status codes get past this test: 200 goes on, while 401 and 423 both end
                // as INVALID below; any other code, for example 500, gives FAILED_TO_CHECK.
                if (response.code() != HttpURLConnection.HTTP_OK && response.code() != HttpURLConnection.HTTP_UNAUTHORIZED && response.code() != 423) {
                    // FAILED TO CHECK
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }

                // locked account (423) is invalid
                if (response.code() == 423){
                    return EXT_ABO_STATUS.INVALID;
                }

                if (response.code() != HttpURLConnection.HTTP_OK) {
                   // Login not valid
                    return EXT_ABO_STATUS.INVALID;
                }
                parseTokens(response);
                // Missing tokens come back from parseTokens as empty strings, so the isEmpty tests
                // catch an OK response that has no tokens.
                if (accessToken == null || accessToken.isEmpty() || refreshToken == null || refreshToken.isEmpty()){
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }

                // now get the userId
                Response userIdResponse = requestUserInfo(client);
                // After a successful login, a failing user-info call counts as INVALID, whereas a
                // failing grant check below counts as FAILED_TO_CHECK.
                if (userIdResponse.code() != HttpURLConnection.HTTP_OK){
                    return EXT_ABO_STATUS.INVALID;
                }

                parseUserId(userIdResponse);
                if (userId == null){
                    return EXT_ABO_STATUS.INVALID;
                }

                // now get the grant check
                Response grantResponse = requestGrantCheck(client);
                if (grantResponse.code() != HttpURLConnection.HTTP_OK){
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
                String grantBody = "";
                if (grantResponse.body() != null) {
                    grantBody = grantResponse.body().string();
                }
                // The raw body is kept so that it is persisted and can be parsed again.
                productsJson = grantBody;
                parseProducts();

                // Reports true for the group whenever the grant check succeeds, even if the body
                // denies access; the messages below tell the two cases apart, and the status is
                // VALID either way.
                new ReportProductTask(groupId).execute(true);

                if (!hasProductAccess){
                    mLastCheckErrorMessage = "Leider wurde kein g\u00fcltiges Abo gefunden. Bitte wenden Sie sich gegebenenfalls an den Kundenservice.";
                } else {
                    mLastCheckErrorMessage = "Vielen Dank! Ihr Abonnement wurde erfolgreich freigeschaltet.";
                }
                return EXT_ABO_STATUS.VALID;
            } else {
                // Without credentials, a refresh token is the only way to check, so having none
                // stored gives INVALID.
                if (refreshToken == null || refreshToken.length() == 0){
                    // No check possible
                    return EXT_ABO_STATUS.INVALID;
                } else {
                    // check the validity (refresh token)
                    Response userIdResponse = requestUserInfo(client);

                    // A 401 means the access token no longer works: one refresh is attempted, then
                    // the user-info call is repeated with the new token; any other code skips the
                    // refresh.
                    if (userIdResponse.code() == 401) {
                        // get new access token
                        Response newTokenResponse = requestRefreshToken(client);
                        if (newTokenResponse.code() != HttpURLConnection.HTTP_OK ){
                            // token couldn't be refreshed
                            return EXT_ABO_STATUS.INVALID;
                        } else {
                            // Token refreshed, user id can now be fetched...
                            parseTokens(newTokenResponse);
                            userIdResponse = requestUserInfo(client);
                        }
                    }

                    if (userIdResponse.code() != HttpURLConnection.HTTP_OK){
                        return EXT_ABO_STATUS.INVALID;
                    }

                    parseUserId(userIdResponse);
                    if (userId == null){
                        return EXT_ABO_STATUS.INVALID;
                    }

                    // now get the grant check
                    Response grantResponse = requestGrantCheck(client);
                    if (grantResponse.code() != HttpURLConnection.HTTP_OK){

                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                    String body = "";
                    if (grantResponse.body() != null) {
                        body = grantResponse.body().string();
                    }

                    // Unlike the login path, this path sends no status report and leaves the
                    // message unchanged.
                    productsJson = body;
                    parseProducts();

                    return EXT_ABO_STATUS.VALID;
                }
            }

            } catch (Throwable t){
                continue;
            }
        }
        // Reached only after both attempts threw.
        return EXT_ABO_STATUS.FAILED_TO_CHECK;

    }

    @Override
    protected boolean serialize(DataOutput dos) throws IOException {
        // Null fields are written as empty strings, so they read back as "" rather than null; the
        // order must match deserialize.
        dos.writeUTF(productsJson == null ? "" : productsJson);
        dos.writeUTF(username == null ? "" : username);
        dos.writeUTF(accessToken == null ? "" : accessToken);
        dos.writeUTF(refreshToken == null ? "" : refreshToken);
        dos.writeInt(groupId);
        return true;
    }

    @Override
    public void remove() {
        // After the base removal, the group is reported as no longer subscribed.
        super.remove();

        // update status
        new ReportProductTask(groupId).execute(false);
    }

    @Override
    public List<Date> getDates() {
        return null;
    }

    @Override
    public boolean showValidAboConfirmationMessage(){
        return true;
    }

    @Override
    public int getFailedToCheckMaxRetryCount() {
        // No retry
        return 1;
    }

    @Override
    public boolean shouldShowMigrationMsg(){
        return false;
    }

    /**
     * Reports one group's state under the fixed product name "Verlagsabo". The group id is fixed
     * when the task is created, and errors are printed and swallowed.
     */
    class ReportProductTask extends AsyncTask<Boolean, Void, Boolean> {

        private final int groupId;

        ReportProductTask(int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                boolean valid = booleans[0];
                reportAboStatusToP4P(new int[] { groupId }, "Verlagsabo", valid);

            } catch (Throwable t){
                t.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

}
