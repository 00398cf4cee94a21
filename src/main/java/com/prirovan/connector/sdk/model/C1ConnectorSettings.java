/*
 * Holds the SDK configuration: credentials, base URLs, feature flags, log settings and the session
 * mode. Values come from setters or from a JSON asset read by initFromJsonAsset, which applies
 * only the keys it finds. Once setContext supplies a Context, the session mode is restored from
 * private shared preferences and written back to them on change, so it outlasts the process.
 * Without a context, the session mode lives only in memory.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class C1ConnectorSettings {

    public static final String SETTING_SESSION_MODE = "sessionMode";
    public static final String C1_CONNECTOR_SETTINGS = "C1ConnectorSettings";

    private String appId;
    private String storeId;
    private String clientKey;
    private String clientSecret;

    private String apiBaseUrl;
    private String cipBaseUrl;

    /**
     * Defaults to 0 until it is set in code or by the asset.
     */
    private int trackingFlushLimit = 0;

    private String origin;
    private String ip;

    /**
     * Written only by the deprecated setSdkLogging; reads go to logSettings instead.
     */
    private boolean sdkLogging = true;
    private boolean networkSecurityHeader = false;
    private boolean apiOutput = false;
    private boolean randomizeDeviceIdOnFirstLaunch = false;

    /**
     * Starts disabled with no targets, so nothing is logged until settings enable logging and add
     * targets.
     */
    private C1LogSettings logSettings = new C1LogSettings();

    private C1ConnectorProductSyncTrigger inAppOfferSyncTrigger;

    private boolean disableBillingClientFeatures = false;

    /**
     * Null until set or restored; getSessionMode reports null as UNDEFINED.
     */
    private C1ConnectorSessionMode sessionMode;

    /**
     * Used only to persist and restore the session mode.
     */
    private Context context;

    private boolean ntpTimeSync = true;

    public C1ConnectorSettings() {
        // this is the empty constructor
    }

    public String getApiBaseUrl() {
        // Guarantees a trailing slash: "api/v1" becomes "api/v1/", while "api/v1/" is returned as
        // is. The URL must be set first, since endsWith on null throws.
        if (apiBaseUrl.endsWith("/")) {
            return apiBaseUrl;
        } else {
            return apiBaseUrl + '/';
        }
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCipBaseUrl() {
        // Follows the same trailing-slash rule as getApiBaseUrl.
        if (cipBaseUrl.endsWith("/")) {
            return cipBaseUrl;
        } else {
            return cipBaseUrl + '/';
        }
    }

    public void setCipBaseUrl(String cipBaseUrl) {
        this.cipBaseUrl = cipBaseUrl;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public C1ConnectorProductSyncTrigger getInAppOfferSyncTrigger() {
        return inAppOfferSyncTrigger;
    }

    public void setInAppOfferSyncTrigger(C1ConnectorProductSyncTrigger inAppOfferSyncTrigger) {
        this.inAppOfferSyncTrigger = inAppOfferSyncTrigger;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public C1ConnectorSessionMode getSessionMode() {
        return this.sessionMode == null ? C1ConnectorSessionMode.UNDEFINED : this.sessionMode;
    }

    public void setSessionMode(C1ConnectorSessionMode sessionMode) {
        C1Logger.verbose("Session mode changes from " + this.sessionMode + " to " + sessionMode);
        this.sessionMode = sessionMode;

        // Without a context the change stays in memory; with one it is saved asynchronously by
        // apply, under the key that setContext reads. sessionMode must be non-null here, because
        // getValue is called on it.
        if (this.context != null) {
            SharedPreferences prefs = context.getSharedPreferences(C1_CONNECTOR_SETTINGS, Context.MODE_PRIVATE);
            prefs.edit().putString(SETTING_SESSION_MODE, this.sessionMode.getValue()).apply();
        }
    }

    public C1LogSettings getC1LogSettings() {
        // Returns the held object itself, so changes made through it are seen by every later
        // caller of this getter.
        return logSettings;
    }

    public void setC1LogSettings(C1LogSettings settings) {
        this.logSettings = settings;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public int getTrackingFlushLimit() {
        return trackingFlushLimit;
    }

    public void setTrackingFlushLimit(int trackingFlushLimit) {
        this.trackingFlushLimit = trackingFlushLimit;
    }

    @Deprecated
    public boolean isSdkLoggingEnabled() {
        // Reads the log settings' enabled flag rather than sdkLogging, so it also reflects
        // settings loaded from JSON or set directly.
        return logSettings.isEnabled();
    }

    @Deprecated
    public void setSdkLogging(boolean sdkLogging) {
        this.sdkLogging = sdkLogging;

        // log settings
        logSettings.setEnabled(this.sdkLogging);
        if (this.sdkLogging) {
            // Console targets are equal regardless of level, so this replaces any existing console
            // target, whatever its level, with a verbose one.
            logSettings.addTarget(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.CONSOLE, true));
        } else {
            // Likewise, this removes the first console target of any level.
            logSettings.removeTarget(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.CONSOLE, true));
        }
    }

    @Deprecated
    public void setEnableNetworkSecurity(boolean enable) {
        setEnableNetworkSecurityHeader(enable);
    }

    public void setEnableNetworkSecurityHeader(boolean enable) {
        this.networkSecurityHeader = enable;
    }

    @Deprecated
    public boolean isNetworkSecurityEnabled() {
        return isNetworkSecurityHeaderEnabled();
    }

    public boolean isNetworkSecurityHeaderEnabled() {
        return networkSecurityHeader;
    }

    public boolean isApiOutputEnabled() {
        return apiOutput;
    }

    public void setEnableApiOutput(boolean enable) {
        this.apiOutput = enable;
    }

    public boolean isDisableBillingClientFeatures() {
        return disableBillingClientFeatures;
    }

    public void setDisableBillingClientFeatures(boolean disableBillingClientFeatures) {
        this.disableBillingClientFeatures = disableBillingClientFeatures;
    }

    public boolean isRandomizeDeviceIdOnFirstLaunch() {
        return randomizeDeviceIdOnFirstLaunch;
    }

    public void setRandomizeDeviceIdOnFirstLaunch(boolean randomizeDeviceIdOnFirstLaunch) {
        this.randomizeDeviceIdOnFirstLaunch = randomizeDeviceIdOnFirstLaunch;
    }

    public boolean isNtpTimeSyncEnabled() {
        return ntpTimeSync;
    }

    public void setNtpTimeSync(boolean enabled) {
        this.ntpTimeSync = enabled;
    }

    public void setContext(Context context) {
        this.context = context;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(C1_CONNECTOR_SETTINGS, Context.MODE_PRIVATE);
            // Starts from UNDEFINED and applies the stored string to it; "undefined" is the
            // fallback when nothing has been saved.
            this.sessionMode = C1ConnectorSessionMode.UNDEFINED;
            String sessionMode = prefs.getString(SETTING_SESSION_MODE, "undefined");
            this.sessionMode.initValue(sessionMode);
        }
        Timber.e("session: %s", this.sessionMode.getValue());
    }

    /**
     * Only keys present in the asset override current values; absent keys leave them unchanged. An
     * IOException while reading is printed and rethrown as a JSONException.
     */
    public void initFromJsonAsset(Context context, String filePath) throws JSONException {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filePath);

            // The buffer is sized by available() and filled by a single read call, then decoded as
            // UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            // Wrapping the IOException keeps JSONException as the method's only checked exception.
            throw new JSONException("Cannot read settings asset " + filePath + ": " + ex);
        }

        // Malformed JSON throws here, before any setter runs, so the settings are left untouched.
        JSONObject jsonObject = new JSONObject(json);

        ConnectorSettingKey key = ConnectorSettingKey.APP_ID;
        // Keys are applied one by one in this order, and a value of the wrong type throws
        // JSONException midway. Earlier keys stay applied and later ones are not. For example, a
        // non-numeric trackingFlushLimit keeps the new appId and URLs but skips the security
        // header and every key after it.
        if (jsonObject.has(key.getKey())) {
            setAppId(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.API_BASE_URL;
        if (jsonObject.has(key.getKey())) {
            setApiBaseUrl(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.CIP_BASE_URL;
        if (jsonObject.has(key.getKey())) {
            setCipBaseUrl(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.CLIENT_KEY;
        if (jsonObject.has(key.getKey())) {
            setClientKey(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.CLIENT_SECRET;
        if (jsonObject.has(key.getKey())) {
            setClientSecret(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.STORE_ID;
        if (jsonObject.has(key.getKey())) {
            setStoreId(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.TRACKING_FLUSH_LIMIT;
        if (jsonObject.has(key.getKey())) {
            setTrackingFlushLimit(jsonObject.getInt(key.getKey()));
        }

        key = ConnectorSettingKey.ENABLE_NETWORK_SECURITY_HEADER;
        if (jsonObject.has(key.getKey())) {
            setEnableNetworkSecurityHeader(jsonObject.getBoolean(key.getKey()));
        }

        key = ConnectorSettingKey.ENABLE_API_OUTPUT;
        if (jsonObject.has(key.getKey())) {
            setEnableApiOutput(jsonObject.getBoolean(key.getKey()));
        }

        key = ConnectorSettingKey.RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH;
        if (jsonObject.has(key.getKey())) {
            setRandomizeDeviceIdOnFirstLaunch(jsonObject.getBoolean(key.getKey()));
        }

        key = ConnectorSettingKey.ORIGIN;
        if (jsonObject.has(key.getKey())) {
            setOrigin(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.IP;
        if (jsonObject.has(key.getKey())) {
            setIp(jsonObject.getString(key.getKey()));
        }

        key = ConnectorSettingKey.IN_APP_OFFER_SYNC_TRIGGER;
        if (jsonObject.has(key.getKey())) {
            setInAppOfferSyncTrigger(C1ConnectorProductSyncTrigger.fromString(jsonObject.getString(key.getKey())));
        }

        key = ConnectorSettingKey.LOG_SETTINGS;
        if (jsonObject.has(key.getKey())) {
            // A logSettings value that is not a JSON object fails this cast with
            // ClassCastException rather than JSONException.
            JSONObject settings = (JSONObject) jsonObject.get(key.getKey());
            // Built fresh, so keys missing from the asset take the defaults (disabled, 20 files,
            // 30 days, no targets) instead of keeping the current log settings, including any
            // console target added by setSdkLogging.
            C1LogSettings logSettings = new C1LogSettings();

            // enabled
            C1LogSettings.LogSettingsKey logKey = C1LogSettings.LogSettingsKey.ENABLED;
            // Each log key is optional; getBoolean and getInt throw JSONException on a value of
            // the wrong type.
            if (settings.has(logKey.getKey())) {
                logSettings.setEnabled(settings.getBoolean(logKey.getKey()));
            }

            // maximum log files
            logKey = C1LogSettings.LogSettingsKey.MAXIMUM_LOG_FILES;
            if (settings.has(logKey.getKey())) {
                logSettings.setMaximumLogFileCount(settings.getInt(logKey.getKey()));
            }

            // maximum log file days
            logKey = C1LogSettings.LogSettingsKey.MAXIMUM_LOG_FILES_AGE_DAYS;
            if (settings.has(logKey.getKey())) {
                logSettings.setMaximumLogFileAgeDays(settings.getInt(logKey.getKey()));
            }

            // targets
            logKey = C1LogSettings.LogSettingsKey.TARGETS;
            if (settings.has(logKey.getKey())) {
                JSONArray targets = settings.getJSONArray(logKey.getKey());

                for (int i = 0; i < targets.length(); ++i) {
                    JSONObject jsonTarget = (JSONObject) targets.get(i);

                    // Each target needs level, type and enabled, and a missing one throws
                    // JSONException. An unknown level or type string yields null from fromString
                    // and the target is still added; for example, level "debug" gives a null
                    // level.
                    C1LogTarget.C1LogLevel level = C1LogTarget.C1LogLevel.fromString(jsonTarget.getString(C1LogTarget.LogTargetKey.LEVEL.getKey()));
                    C1LogTarget.C1LogType type = C1LogTarget.C1LogType.fromString(jsonTarget.getString(C1LogTarget.LogTargetKey.TYPE.getKey()));
                    boolean enabled = jsonTarget.getBoolean(C1LogTarget.LogTargetKey.ENABLED.getKey());

                    C1LogTarget target = new C1LogTarget(level, type, enabled);
                    // addTarget replaces an equal earlier entry, so two console targets in the
                    // array collapse into the last one, and so do two file targets of the same
                    // level.
                    logSettings.addTarget(target);
                }
            }

            // Replaces the whole log settings object rather than merging into it.
            setC1LogSettings(logSettings);
        }

        key = ConnectorSettingKey.DISABLE_BILLING_CLIENT_FEATURES;
        if (jsonObject.has(key.getKey())) {
            // Read last, so any earlier failure in the method leaves this flag unchanged.
            setDisableBillingClientFeatures(jsonObject.getBoolean(key.getKey()));
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Top-level key names expected in the settings JSON asset.
     */
    private enum ConnectorSettingKey {
        APP_ID("appId"),
        API_BASE_URL("apiBaseUrl"),
        CIP_BASE_URL("cipBaseUrl"),
        CLIENT_KEY("clientKey"),
        CLIENT_SECRET("clientSecret"),
        STORE_ID("storeId"),
        TRACKING_FLUSH_LIMIT("trackingFlushLimit"),
        ENABLE_NETWORK_SECURITY_HEADER("enableNetworkSecurityHeader"),
        ENABLE_API_OUTPUT("enableApiOutput"),
        RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH("randomizeDeviceIdOnFirstLaunch"),
        ORIGIN("origin"),
        IP("ip"),
        IN_APP_OFFER_SYNC_TRIGGER("inAppOfferSyncTrigger"),
        LOG_SETTINGS("logSettings"),
        DISABLE_BILLING_CLIENT_FEATURES("disableBillingClientFeatures");

        private String key;

        ConnectorSettingKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
