/*
 * Holds a subscription checked through the C1Connector SDK: a stored login and password plus three
 * access flags (full, Sunday, weekend) that decide which documents may be opened. performCheck
 * blocks its caller while worker threads run the SDK tasks. RegisterDeviceTask runs first, then
 * either a login-ticket task (credentials) or a global-session validation (no credentials). The
 * workers report through RegisterResultListener and AccessResultListener, whose callbacks write
 * the atomic flags and mCheckStatus that the caller polls every 100 ms. Each static helper starts
 * one task on a new thread, ReportStatusTask pushes access changes to the backend, and serialize
 * and deserialize share one field order.
 */
package com.obnomex.swmh.externalAbo;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHExternalAbo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class C1ExternalAbo extends SWMHExternalAbo {
    public static final String TAG = "C1ExternalAbo";
    public static final boolean DBG = false;
    public static final int ABO_ID = 1;

    /**
     * The access flags are written by the access callback in performCheck or restored by
     * deserialize; fullAccess opens every document, while the other two open documents by their
     * release weekday.
     */
    boolean fullAccess;
    boolean sundayAccess;
    boolean weekendAccess;
    String login;
    String password;

    // helper fields
    C1Connector connector;
    /**
     * These flags and mCheckStatus are written on worker threads and read by the thread running
     * performCheck, hence atomic or volatile; performCheck resets all of them before each check.
     */
    protected AtomicBoolean mCheckDone = new AtomicBoolean(false);
    protected AtomicBoolean mDeviceRegisterTaskDone = new AtomicBoolean(false);
    protected AtomicBoolean mDeviceRegistered = new AtomicBoolean(false);

    protected volatile EXT_ABO_STATUS mCheckStatus = null;
    /**
     * Only the two-argument constructor sets this, which makes performCheck take the login-ticket
     * path instead of validating an existing global session.
     */
    private boolean useCredentials = false;

    /**
     * Produces "-" followed by year, month and day, appended to a product prefix in getExProduct.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");

    public C1ExternalAbo() {
        super(ABO_ID, false);
    }

    /**
     * The second super argument is true here and false in the no-argument constructor, matching
     * whether credentials were supplied.
     */
    public C1ExternalAbo(String login, String password) {
        super(ABO_ID, true);

        this.login = login;
        this.password = password;
        this.useCredentials = true;
    }

    @Override
    protected boolean deserialize(DataInput stream) throws IOException{
        // Reads in the same order serialize writes: login, password, fullAccess, then the two
        // partial flags.
        login = stream.readUTF();
        password = stream.readUTF();
        fullAccess = stream.readBoolean();
        // A stream that ends right after fullAccess is still accepted, with both partial flags set
        // to false.
        try {
            sundayAccess = stream.readBoolean();
            weekendAccess = stream.readBoolean();
        } catch (EOFException eofe){
            sundayAccess = false;
            weekendAccess = false;
        }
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
        return false;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc){
        if (!hasDocAccess(doc)){
            return new String[0];
        }
        // The single product id combines the document group's short name with its full release
        // date; for example, short name "Ab" yields "ab-" followed by the date.
        return new String[] { getExProduct(doc.getGroup().getShortName(), doc.getReleaseDateFull()) };
    }

    @NonNull
    public String getExProduct(String shortName, Date date) {
        // toLowerCase uses the default locale.
        return shortName.toLowerCase() + dateFormat.format(date);
    }

    public String getLogin(){
        return login;
    }

    public String getPassword(){
        return password;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // The flags are checked from widest to narrowest, and the weekday comes from the release
        // date in the default time zone. With only weekendAccess, a Friday release returns true
        // and a Thursday release false; with only sundayAccess, a Saturday release returns false.
        if (fullAccess){
            return true;
        }

        // weekend
        if (weekendAccess){
            Calendar cal = Calendar.getInstance();
            cal.setTime(doc.getReleaseDateFull());
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // The weekend here covers Friday, Saturday and Sunday.
            if ( day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY ) {
                return true;
            }
        }

        // sunday access
        if (sundayAccess){
            Calendar cal = Calendar.getInstance();
            cal.setTime(doc.getReleaseDateFull());
            int day = cal.get(Calendar.DAY_OF_WEEK);
            if ( day == Calendar.SUNDAY ){
                return true;
            }
        }
        return false;
    }

    @Override
    public void logout() {
        // log out from connector
        if (connector == null){
            initConnector();
        }

        // The global session is terminated only when the connector holds a non-empty token. The
        // callback ignores every outcome and a PreferencesException is swallowed, so super.logout
        // runs in every case.
        if (connector.getGlobalSessionToken() != null && !connector.getGlobalSessionToken().isEmpty()) {
            try {
                connector.terminateGlobalSession(new WebServiceCallback<Void>() {
                    @Override
                    public void onSuccess(ApiResponseStatus apiResponseStatus, Void aVoid) {

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } catch (PreferencesException e) {
            }
        }
        super.logout();
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        // Clears the results of any previous check; without this, the polling loops below could
        // end at once on stale flags.
        mCheckStatus = null;
        mCheckDone.set(false);
        mDeviceRegisterTaskDone.set(false);
        mDeviceRegistered.set(false);

        // Preset so that a failing result below carries this message.
        mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginFailedToCheckInfo);

        initConnector();

        // create global session
        RegisterResultListener registerTask = new RegisterResultListener() {
            @Override
            public void onRegisterResult(boolean registered) {
                mDeviceRegistered.set(registered);
                mDeviceRegisterTaskDone.set(true);
            }

            @Override
            public void onRegisterFailed() {
                mDeviceRegistered.set(false);
                mDeviceRegisterTaskDone.set(true);
            }
        };
        Thread x = new Thread(new RegisterDeviceTask(this, registerTask));
        x.start();

        // Blocks this thread, polling every 100 ms, until the registration worker has reported;
        // interrupts are ignored, so they do not cut the wait short.
        while (!mDeviceRegisterTaskDone.get()){
            try {
                Thread.sleep(100);
            } catch (Throwable e){
                // ignore
            }
        }

        // check result of session creation
        if (!mDeviceRegistered.get()){
            // If registration failed, this returns before any login step.
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        if (useCredentials) {
            try {
                // The early return happens only when both values are null; a check with one of
                // them set still proceeds.
                if (login == null && password == null){
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
                // This branch sets mCheckDone itself only when starting the task throws; otherwise
                // completion is left to ExternalAboCheckCallback, which receives this instance.
                ExternalAboCheckCallback callback = new ExternalAboCheckCallback(this);
                Thread t = new Thread(new CreateLoginTicketTask(this, callback));
                t.start();
            } catch (Exception e){
                mCheckDone.set(true);
                mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            }

        } else {
            try {
                // Without credentials, an existing global session is validated. A valid session
                // leads to fetching entitlements, an invalid one gives INVALID, and a failed
                // validation falls back to registerDevice.
                RegisterResultListener listener = new RegisterResultListener() {
                    @Override
                    public void onRegisterResult(boolean authenticated) {
                        if (authenticated) {
                            fetchAccessRights(C1ExternalAbo.this, new AccessResultListener() {
                                @Override
                                public void onAccessFetched(boolean fullAccess, boolean sunAccess, boolean satAccess) {
                                    // We have the access, store it
                                    C1ExternalAbo.this.fullAccess = fullAccess;
                                    sundayAccess = sunAccess;
                                    weekendAccess = satAccess;

                                    // update status
                                    new ReportStatusTask().execute(fullAccess, sunAccess, satAccess);

                                    mCheckStatus = EXT_ABO_STATUS.VALID;
                                    mCheckDone.set(true);
                                }
                            });
                        } else {
                            mCheckStatus = EXT_ABO_STATUS.INVALID;
                            mCheckDone.set(true);
                        }
                    }

                    @Override
                    public void onRegisterFailed() {
                        // The fallback starts the login-ticket flow with an
                        // ExternalAboCheckCallback; this listener does not set mCheckDone itself.
                        registerDevice(C1ExternalAbo.this);
                    }
                };
                Thread thread = new Thread(new ValidateGlobalSessionTask(this, listener));
                thread.start();
            } catch (Exception e){
                mCheckDone.set(true);
                mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
        }

        // Second wait: it ends once a callback or one of the catch blocks above marks the check
        // done.
        while (!mCheckDone.get()){
            try {
                Thread.sleep(100);
            } catch (Throwable e){
                // ignore
            }
        }
        // A null status after completion is treated as FAILED_TO_CHECK.
        return mCheckStatus != null ? mCheckStatus : EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    private void initConnector(){
        // Only the first call builds the connector, using the app package name and the values from
        // C1Parameters, with the network security header enabled.
        if (connector == null){
            C1ConnectorSettings c1ConnectorSettings = new C1ConnectorSettings();
            c1ConnectorSettings.setAppId(App.get().getPackageName());

            c1ConnectorSettings.setEnableNetworkSecurityHeader(true);

            c1ConnectorSettings.setApiBaseUrl(SWMHApp.get().getC1Parameters().apiBaseUrl());
            c1ConnectorSettings.setCipBaseUrl(SWMHApp.get().getC1Parameters().cipBaseUrl());

            c1ConnectorSettings.setStoreId(SWMHApp.get().getC1Parameters().storeId());
            c1ConnectorSettings.setClientKey(SWMHApp.get().getC1Parameters().clientKey());
            c1ConnectorSettings.setClientSecret(SWMHApp.get().getC1Parameters().clientSecret());

            connector = new C1Connector(App.get().getBaseContext(), c1ConnectorSettings);
        }
    }

    /**
     * Each helper below starts its task on a new thread and returns at once; the result arrives on
     * that worker thread through the given listener or callback.
     */
    static void fetchAccessRights(C1ExternalAbo c1ExternalAbo, AccessResultListener listener) {
        Thread thread = new Thread(new FetchEntitlementsTask(c1ExternalAbo, listener));
        thread.start();
    }

    static void registerDevice(C1ExternalAbo c1ExternalAbo){
        ExternalAboCheckCallback callback = new ExternalAboCheckCallback(c1ExternalAbo);
        Thread t = new Thread(new CreateLoginTicketTask(c1ExternalAbo, callback));
        t.start();
    }

    static void checkDeviceStatus(C1ExternalAbo c1ExternalAbo, RegisterResultListener task) {
        Thread t = new Thread(new CreateGlobalSessionTask(c1ExternalAbo, task));
        t.start();
    }

    static void fetchLoginStatus(C1ExternalAbo c1ExternalAbo, RegisterResultListener task) {
        Thread t = new Thread(new CreateServiceSessionTask(c1ExternalAbo, task));
        t.start();
    }


    static void fetchRemoteStatus(C1ExternalAbo c1ExternalAbo, RegisterResultListener task){
        Thread t = new Thread(new CreateServiceTicketTask(c1ExternalAbo, task));
        t.start();
    }

    static void refreshSession(C1ExternalAbo c1ExternalAbo, RegisterResultListener task) {
        ActivateUserAccountTask validate = new ActivateUserAccountTask(c1ExternalAbo, task);
        Thread t = new Thread(validate);
        t.start();
    }

    static void refreshTokens(C1ExternalAbo c1ExternalAbo, RegisterResultListener task) {
        CheckUserAccountStateTask validate = new CheckUserAccountStateTask(c1ExternalAbo, task);
        Thread t = new Thread(validate);
        t.start();
    }


    @Override
    protected boolean serialize(DataOutput dos) throws IOException{
        // Null credentials are written as empty strings, so they read back as "" rather than null.
        dos.writeUTF(login == null ? "" : login);
        dos.writeUTF(password == null ? "" : password);
        dos.writeBoolean(fullAccess);
        dos.writeBoolean(sundayAccess);
        dos.writeBoolean(weekendAccess);
        return true;
    }

    @Override
    public void remove() {
        // After the base removal, all access is reported as false for every region group.
        super.remove();

        // update status
        new ReportStatusTask().execute(false, false, false);
    }

    @Override
    public List<Date> getDates() {
        return null;
    }

    @Override
    public boolean shouldShowMigrationMsg(){
        return false;
    }

    /**
     * Reports the combined access state for every region group under a product name built from the
     * app's prefix.
     */
    class ReportStatusTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                // Expects three Booleans in the order full, Sunday, weekend; if any of them is
                // true, the subscription is reported as active.
                boolean fullAccess = booleans[0];
                boolean sunAccess = booleans[1];
                boolean satAccess = booleans[2];

                String extAboAppReportProductName = String.format("SWMH_%1$s_Abo", SWMHApp.get().getExtAboAppPreffix());

                // ids
                int[] groupIds = new int[SWMHApp.get().getRegionGroups().size()];
                for (int i=0; i<SWMHApp.get().getRegionGroups().size(); i++){
                    groupIds[i] = ((PdfGroup) SWMHApp.get().getRegionGroups().get(i)).getGroupId();
                }
                reportAboStatusToP4P(groupIds, extAboAppReportProductName, fullAccess || sunAccess || satAccess);

            } catch (Throwable t){
                // Any failure, including a short argument array, is printed and swallowed, so a
                // failed report does not propagate.
                t.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

    /**
     * Callback contract for the asynchronous SDK tasks: onRegisterResult carries the task's yes/no
     * outcome, and onRegisterFailed signals that the task itself failed.
     */
    interface RegisterResultListener {
        void onRegisterResult(boolean authorized);

        void onRegisterFailed();
    }

    /**
     * Delivers the three access flags fetched by FetchEntitlementsTask.
     */
    interface AccessResultListener{
        void onAccessFetched(boolean fullAccess, boolean sunAccess, boolean satAccess);
    }

}
