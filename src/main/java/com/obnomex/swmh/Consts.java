/*
 * Holds the app's settings as final fields of a single instance, which create() builds and stores
 * in get. The three server URLs come from the base URL read when create() runs. A later change of
 * the property takes effect only after another create().
 */
package com.obnomex.swmh;

import com.obnomex.p4p.C;

/**
 * The app's build-time settings, read as Consts.get.X once create() has run (SWMHApp.setupConfig).
 * Every server URL hangs on one setting, the system property C.BASE_URL_PROPERTY (a base URL on
 * this machine; http://localhost:8080 when it is not set), so that a run points the app at the
 * stand-in servers. Keys and secrets are placeholders: none of them opens a real service, and
 * PLAYK is no store key.
 */
public class Consts
{
    public static final String DEFAULT_SERVER = "http://localhost:8080";

    /**
     * null until create() runs.
     */
    public static Consts get;

    public final String BUNDLE_ID = BuildConfig.APPLICATION_ID;
    public final String APP_VERSION = BuildConfig.VERSION_NAME;
    public final String APP_NAME = "SWMH";
    public final String SETTINGS_SK = "settings-sk-placeholder";
    public final String HTTP_USERNAME = "app";
    public final String HTTP_PASSWORD = "app-password-placeholder";
    public final String STA_BASE_URL;
    public final String PROD_BASE_URL;
    /**
     * 30 * 60 = 1800 seconds, which is 30 minutes.
     */
    public final int RE_INIT_INTERVAL_SEC = 30 * 60;
    public final String ABO_STORE_SK = "abo-store-sk-placeholder";
    public final String ARCHIVE_STORE_SK = "archive-store-sk-placeholder";
    public final String PRIMARY_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public final String COUPON_PRODUCT_PREFFIX = "coupon_";
    public final String PRINTABO_PRODUCT_PREFFIX = "printabo_";
    public final String RESTORED_ABO_TRANSACTION_PREFFIX = "restored_";
    public final String MAIN_JSON_PATH = "/main.json";
    public final String APPLICATION_ID = "1";
    public final String GOOGLE_PUSH_SENDER_ID = "000000000000";
    // Placeholder: not a valid public key, so no purchase signature checks against it.
    public final String PLAYK = "PLACEHOLDER";
    public final String EXTABO_PROD_URL;
    public final String EXTABO_LOGIN_PATH = "/auth/login";
    public final String EXTABO_ISSUES_PATH = "/auth/issues";
    public final String EXTABO_PREFFIX = "swmh";
    public final String EXTABO_HTTP_USERNAME_PROD = "extabo-client-placeholder";
    public final String EXTABO_HTTP_PASSWORD_PROD = "extabo-secret-placeholder";

    private Consts(String server)
    {
        STA_BASE_URL = server;
        PROD_BASE_URL = server;
        EXTABO_PROD_URL = server + "/extabo";
    }

    public static void create()
    {
        String server = System.getProperty(C.BASE_URL_PROPERTY, DEFAULT_SERVER);
        // A trailing slash would double the one each path starts with.
        get = new Consts(server.endsWith("/") ? server.substring(0, server.length() - 1) : server);
    }
}
