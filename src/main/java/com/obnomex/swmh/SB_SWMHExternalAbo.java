/*
 * Keeps an external subscription for regional issues by logging in with user name and password,
 * then asking an authorization service which issue ids are valid. performCheck posts the login,
 * collects active subscription names, builds issue ids from every known release date plus the
 * seven following days, and posts them with the login token. parseProducts turns the stored reply
 * into a status table and a sorted list of valid dates, which hasDocAccess and getDates read.
 * serialize and deserialize persist the raw JSON, credentials, token and region group id, from
 * which the no-argument constructor rebuilds the table.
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
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SB_SWMHExternalAbo extends SWMHExternalAbo
{

    private List<String> activeRegionCodes;
    private String subscriptionStatusJson;
    private JSONObject subscriptionStatuses;
    /**
     * Issue ids are a region code followed by this suffix, so a code and a release day make
     * exactly one id; see getExProduct.
     */
    private SimpleDateFormat issueSuffixFormat = new SimpleDateFormat("-yyyy-MM-dd");
    private String loginResponse;
    private String username;
    private String password;
    private String token;
    private String appPrefix = null;
    private List<Date> issueDates = new ArrayList<>();
    private boolean showMigrationMessage = false;
    /**
     * Group id of the region selected when the credentials were entered; it is the group that
     * ReportStatusTask reports.
     */
    private int regionGroupId;
    /**
     * Passed along with the migration popup event; true only for instances built from fresh
     * credentials.
     */
    private boolean migrationPopupPending = false;

    public SB_SWMHExternalAbo()
    {
        super(0, false);
        migrationPopupPending = false;
        appPrefix = SWMHApp.get().getExtAboAppPreffix();
        try
        {
            // Rebuilds the status table from the persisted JSON; any throwable while parsing makes
            // the subscription remove itself.
            parseProducts();
        }
        catch (Throwable th)
        {
            remove();
        }
    }

    private void parseProducts() throws JSONException
    {
        // A malformed reply or a missing "subscriptionStatusForProducts" throws out to the caller.
        // Errors inside the loop below are swallowed before addAll runs, leaving issueDates empty
        // while the status table stays set.
        subscriptionStatuses = (new JSONObject(subscriptionStatusJson)).getJSONObject("subscriptionStatusForProducts");
        try
        {
            Set<Date> issueDatesSet = new HashSet<>();
            issueDates.clear();

            for (Iterator<String> iter = subscriptionStatuses.keys(); iter.hasNext(); )
            {
                String regionCode = iter.next();
                JSONObject issueRegions = subscriptionStatuses.getJSONObject(regionCode);

                for (Iterator<String> iterIssueRegions = issueRegions.keys(); iterIssueRegions.hasNext(); )
                {
                    String issueId = iterIssueRegions.next();
                    // Only entries whose status is "VALID", in any case, contribute a date.
                    if (issueRegions.getString(issueId).equalsIgnoreCase("VALID"))
                    {
                        // The region prefix is cut off by length, so for code "XY" an id "XY" plus
                        // "-yyyy-MM-dd" leaves just the dated suffix to parse; the set merges days
                        // valid in several regions before the ascending sort.
                        Date d = issueSuffixFormat.parse(issueId.substring(regionCode.length()));
                        issueDatesSet.add(d);
                    }
                }

            }
            issueDates.addAll(issueDatesSet);
            Collections.sort(issueDates);
        }
        catch (Throwable th)
        {

        }
    }

    @Override
    protected boolean deserialize(DataInput input) throws IOException
    {
        // The read order must match the write order in serialize exactly; fields that were null
        // come back as empty strings.
        loginResponse = input.readUTF();
        subscriptionStatusJson = input.readUTF();
        username = input.readUTF();
        password = input.readUTF();
        token = input.readUTF();
        regionGroupId = input.readInt();
        return true;
    }

    @Override
    public List<Date> getDates()
    {
        return issueDates;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc)
    {
        if (hasDocAccess(doc))
        {
            return new String[]{getExProduct(doc.getGroup().getShortName(), doc.getReleaseDateFull())};
        }
        else return new String[0];
    }

    @NonNull
    public String getExProduct(String regionCode, Date issueDate)
    {
        // Region "XY" gives "xy" followed by the "-yyyy-MM-dd" form of the date; the code is
        // lowercased here while hasDocAccess looks the region up in upper case.
        return regionCode.toLowerCase() + issueSuffixFormat.format(issueDate);
    }

    public List<String> getLoginActiveRegionCodes()
    {
        // Computed once from the stored login response and then cached; a parse failure caches an
        // empty list. The key "subscritpionName" is read exactly as spelled.
        if (activeRegionCodes == null)
        {
            try
            {
                this.activeRegionCodes = new ArrayList<>();
                JSONArray subscriptionsArray = (new JSONObject(loginResponse)).getJSONArray("subscriptionInformation");
                for (int i = 0; i < subscriptionsArray.length(); i++)
                {
                    JSONObject subscription = subscriptionsArray.getJSONObject(i);
                    if (subscription.optString("state", "").equalsIgnoreCase("ACTIVE"))
                    {
                        this.activeRegionCodes.add(subscription.getString("subscritpionName"));
                    }
                }
            }
            catch (Throwable th)
            {
                this.activeRegionCodes = new ArrayList<>();
            }
        }

        return activeRegionCodes;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc)
    {
        if (subscriptionStatuses == null || doc == null || doc.getGroup() == null || doc.getGroup().getShortName() == null)
        {
            return false;
        }

        // Statuses are keyed first by upper-case region code and then by issue id; an absent id
        // counts as "INVALID".
        JSONObject codeStatuses = subscriptionStatuses.optJSONObject(doc.getGroup().getShortName().toUpperCase());
        if (codeStatuses == null)
        {
            return false;
        }

        return codeStatuses.optString(getExProduct(doc.getGroup().getShortName(), doc.getReleaseDateFull()), "INVALID").equals("VALID");
    }

    @Override
    public boolean isEmpty()
    {
        return subscriptionStatuses.length() == 0;
    }

    @Override
    protected EXT_ABO_STATUS performCheck()
    {
        EXT_ABO_STATUS status;

        List<String> regionCodes = new ArrayList<>();

        int maxRetry = 2;

        // Two passes at most: only a 403 from the issue authorization or a thrown exception starts
        // another pass, and every other outcome returns at once.
        while (maxRetry > 0)
        {
            maxRetry--;

            try
            {
                OkHttpClient client = new OkHttpClient();
                Response res = null;
                boolean loggedIn = false;
                // Set at the start of each pass so any failure leaves the generic login error as
                // the message.
                mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);

                // The login runs only when credentials are stored; otherwise the stored token is
                // reused and regionCodes stays empty, so the authorization request carries no
                // regions.
                if (username != null && password != null)
                {
                    loggedIn = true;
                    regionCodes.clear();

                    String username = URLEncoder.encode(this.username, "utf-8");
                    String password = URLEncoder.encode(this.password, "utf-8");
                    String uuid = Settings.get().getUDID();

                    String loginUrl = SWMHApp.get().getExtAboLoginUrl();

                    JSONObject params = new JSONObject();
                    params.put("username", this.username);
                    params.put("pw", this.password);
                    params.put("hwId", uuid);
                    params.put("clientApplication", "ANDROID");

                    RequestBody loginBody = RequestBody.create(JSON, params.toString());

                    Request loginRequest = new Request.Builder()
                            .url(loginUrl)
                            .post(loginBody)
                            .build();


                    res = client.newCall(loginRequest).execute();

                    // A 400 or 403 is a rejection and ends the check as INVALID; any other non-200
                    // status is a failure to check rather than a verdict. Closing the body
                    // releases the connection.
                    if (res.code() == 200 || res.code() == 400 || res.code() == 403)
                    {
                        if (res.code() != 200)
                        {
                            res.body().close();
                            return EXT_ABO_STATUS.INVALID;
                        }

                        this.loginResponse = res.body().string();

                        JSONObject login = new JSONObject(this.loginResponse);

                        // The token is required; without it getString throws and the pass is
                        // retried.
                        token = login.getString("token");
                        showMigrationMessage = login.optBoolean("showAccountMigrationMessage", false);

                        JSONArray subscriptions = login.optJSONArray("subscriptionInformation");

                        if (subscriptions == null)
                        {
                            return EXT_ABO_STATUS.FAILED_TO_CHECK;
                        }

                        for (int i = 0; i < subscriptions.length(); i++)
                        {
                            JSONObject sub = subscriptions.getJSONObject(i);

                            if (sub.optString("state", "invalid").equalsIgnoreCase("ACTIVE"))
                            {
                                String subscriptionName = sub.optString("subscritpionName");

                                if (subscriptionName != null)
                                {
                                    regionCodes.add(subscriptionName);
                                }
                            }
                        }
                    }
                    else
                    {
                        res.body().close();
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                }

                String docVerificationURL = SWMHApp.get().getExtAboAuthorizeIssuesUrl();

                JSONObject releaseDatesJSONParams = new JSONObject();
                releaseDatesJSONParams.put("token", token);
                JSONObject regionReleases = new JSONObject();

                Set<Date> releaseDatesSet = new HashSet<>();
                for (PdfDocument doc : App.get().getState().getPdfPlaces().getAllDocs())
                {
                    releaseDatesSet.add(doc.getReleaseDateFull());
                }

                Date firstDate = null;
                // firstDate ends up as the latest release date, since it is replaced whenever it
                // lies before the next one.
                for (Date d : releaseDatesSet)
                {
                    if (firstDate == null || firstDate.before(d))
                    {
                        firstDate = d;
                    }
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(firstDate);
                // Adds the seven days after that latest date: a latest day D adds D+1 through D+7
                // to the ids sent.
                for (int i = 0; i < 7; i++)
                {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    releaseDatesSet.add(cal.getTime());
                }

                List<Date> sortedReleaseDates = new ArrayList<>(releaseDatesSet);
                Collections.sort(sortedReleaseDates);

                for (int i = 0; i < regionCodes.size(); i++)
                {
                    String code = regionCodes.get(i);

                    // Only subscriptions that match a known document group are sent, each with one
                    // id per sorted date under its upper-case code.
                    if (App.get().getState().getPdfPlaces().findGroupByShortname(code) != null)
                    {
                        JSONArray regionCodeReleaseDates = new JSONArray();
                        for (int j = 0; j < sortedReleaseDates.size(); j++)
                        {
                            regionCodeReleaseDates.put(getExProduct(code, sortedReleaseDates.get(j)));
                        }
                        regionReleases.put(code.toUpperCase(), regionCodeReleaseDates);
                    }
                }

                releaseDatesJSONParams.put("issueIdsForProducts", regionReleases);

                RequestBody issueIdsBody = RequestBody.create(JSON, releaseDatesJSONParams.toString());

                Request issueIdsRequest = new Request.Builder()
                        .url(docVerificationURL)
                        .post(issueIdsBody)
                        .build();


                res = client.newCall(issueIdsRequest).execute();

                if (res.code() == 200 || res.code() == 400 || res.code() == 403)
                {
                    // A 403 here goes back to the loop and repeats the login on the second pass; a
                    // 400 is INVALID.
                    if (res.code() == 403)
                    {
                        continue;
                    }

                    if (res.code() != 200)
                    {
                        return EXT_ABO_STATUS.INVALID;
                    }

                    subscriptionStatusJson = res.body().string();

                    parseProducts();

                    // An empty status table or no VALID dates counts as having no subscription.
                    if (subscriptionStatuses.length() == 0 || issueDates.size() == 0)
                    {
                        return EXT_ABO_STATUS.INVALID;
                    }

                    // Access is reported in the background only after a fresh login, not when the
                    // stored token alone was used.
                    if (loggedIn)
                    {
                        new ReportStatusTask(regionGroupId).
                                execute(true);
                    }

                    if (showMigrationMessage)
                    {
                        EV.post("eventShowMigrationPopup", migrationPopupPending);
                    }

                    status = EXT_ABO_STATUS.VALID;

                    return status;
                }
                else
                {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            }
            catch (Throwable th)
            {

            }
        }

        // Reached when both passes ended in a 403 or an exception.
        return EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    @Override
    protected boolean serialize(DataOutput output) throws IOException
    {
        // writeUTF cannot take null, so nulls are written as empty strings; it also throws
        // UTFDataFormatException for strings over 65535 encoded bytes.
        output.writeUTF(loginResponse != null ? loginResponse : "");
        output.writeUTF(subscriptionStatusJson != null ? subscriptionStatusJson : "");
        output.writeUTF(username != null ? username : "");
        output.writeUTF(password != null ? password : "");
        output.writeUTF(token != null ? token : "");
        output.writeInt(regionGroupId);
        return true;
    }

    @Override
    protected Date getExpireDate()
    {
        return null;
    }

    @Override
    protected String getExternalAboUid()
    {
        return null;
    }

    @Override
    public int getFailedToCheckMaxRetryCount()
    {
        return 1;
    }

    @Override
    public boolean shouldShowMigrationMsg()
    {
        return showMigrationMessage;
    }

    public SB_SWMHExternalAbo(String user, String password)
    {
        // Unlike the no-argument constructor this one parses nothing, so the status table stays
        // null and hasDocAccess answers false until performCheck succeeds.
        super(0, true);
        migrationPopupPending = true;
        this.username = user;
        this.password = password;
        this.appPrefix = SWMHApp.get().getExtAboAppPreffix();
        regionGroupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
    }

    class ReportStatusTask extends AsyncTask
    {
        private final int regionGroupId;

        ReportStatusTask(int regionGroupId)
        {
            this.regionGroupId = regionGroupId;
        }


        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                Boolean status = (Boolean) objects[0];
                // With app prefix "X" the id becomes "SWMH_X_Abo"; a null prefix is formatted as
                // "null".
                String extuid = String.format("SWMH_%1$s_Abo", appPrefix);
                ExternalAbo.reportAboStatusToP4P(new int[]{regionGroupId}, extuid, status);
            }
            catch (Throwable th)
            {
                // Reporting failures are only printed and do not change the subscription state.
                th.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object object)
        {

        }
    }

}
