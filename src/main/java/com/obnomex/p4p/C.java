/*
 * Keeps one instance in C.get with the app's fixed values, plus static feature flags that apps set
 * before use. Store keys come from a private seed per store and a caller's salt. key derives them
 * with deriveKey and caches them by seed and salt until clearUDID_Dependent empties the cache. The
 * abo and archive keys are returned as hex for App to decode.
 */
package com.obnomex.p4p;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The app's configuration, built by App.setupConfig, and the framework's feature flags.
 */
public class C
{
	/**
	 * The system property that points the app at its platform server (for instance a server on this
	 * machine); when it is not set the production URL given to the constructor is used.
	 */
	public static final String BASE_URL_PROPERTY = "p4p.baseUrl";

	/**
	 * Set by App.onCreate in the main process only and null elsewhere.
	 */
	public static C get;

	/**
	 * Static and mutable, so they are shared across instances; App reads USES_P4P_ADVERTS in
	 * loadState.
	 */
	public static boolean USE_APPID = false;
	public static boolean USES_P4P_ADVERTS = false;
	public static boolean USES_P4P_BUNDLE_PRODUCTS = false;
	public static boolean USES_P4P_CATEGORIES = false;
	public static boolean USES_CLOUD = false;
	public static boolean USES_CLOUD_BOOKMARKS = false;

	public static int HELLO_MESSAGE_DIALOG_LAYOUT = 0;
	public static int INAPP_MESSAGE_DIALOG_LAYOUT = 0;
	public static int INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;

	public final String BUNDLE_ID;
	public final String APP_VERSION;
	public final String APP_NAME;
	public final String HTTP_USER;
	public final String HTTP_PASSWORD;
	public final String STAGING_BASE_URL;
	public final String PROD_BASE_URL;
	public final String BASE_URL;
	public final int RE_INIT_INTERVAL_SEC;
	public final String PRIMARY_JSON_DATE_FORMAT;
	public final String COUPON_PRODUCT_PREFIX;
	public final String PRINT_ABO_PRODUCT_PREFIX;
	public final String RESTORED_ABO_TRANSACTION_PREFIX;
	public final String MAIN_JSON_PATH;

	public String PRINT_ABO_DE_URL;
	public String PRINT_ABO_CH_URL;
	public String PUSH_SENDER_ID;

	public String COMPANY_APP_ID;
	public int COMPANY_ID;

	private final String mSettingsSeed;
	private final String mAboStoreSeed;
	private final String mArchiveStoreSeed;

	private final java.util.Map<String, byte[]> mKeys = new java.util.HashMap<String, byte[]>();

	public C(String bundleId, String appVersion, String appName, String settingsSk, String httpUser, String httpPassword,
			String stagingBaseUrl, String prodBaseUrl, int reInitIntervalSec, String printAboDeUrl, String printAboChUrl,
			String aboStoreSk, String archiveStoreSk, String primaryJsonDateFormat, String couponProductPrefix,
			String printAboProductPrefix, String restoredAboTransactionPrefix, String mainJsonPath)
	{
		BUNDLE_ID = bundleId;
		APP_VERSION = appVersion;
		APP_NAME = appName;
		mSettingsSeed = settingsSk;
		HTTP_USER = httpUser;
		HTTP_PASSWORD = httpPassword;
		STAGING_BASE_URL = stagingBaseUrl;
		PROD_BASE_URL = prodBaseUrl;
		// The system property wins over the production URL; the staging URL is only stored.
		BASE_URL = System.getProperty(BASE_URL_PROPERTY, prodBaseUrl);
		RE_INIT_INTERVAL_SEC = reInitIntervalSec;
		PRINT_ABO_DE_URL = printAboDeUrl;
		PRINT_ABO_CH_URL = printAboChUrl;
		mAboStoreSeed = aboStoreSk;
		mArchiveStoreSeed = archiveStoreSk;
		PRIMARY_JSON_DATE_FORMAT = primaryJsonDateFormat;
		COUPON_PRODUCT_PREFIX = couponProductPrefix;
		PRINT_ABO_PRODUCT_PREFIX = printAboProductPrefix;
		RESTORED_ABO_TRANSACTION_PREFIX = restoredAboTransactionPrefix;
		MAIN_JSON_PATH = mainJsonPath;
	}

	/**
	 * The company's application id; its number is the company id in the platform's paths.
	 */
	public void setCompanyAppId(String appId)
	{
		COMPANY_APP_ID = appId;
		try
		{
			// " 42 " gives 42; text that is not a number, or null (its NullPointerException is
			// caught too), gives 0.
			COMPANY_ID = Integer.parseInt(appId.trim());
		}
		catch(Exception e)
		{
			COMPANY_ID = 0;
		}
	}

	/**
	 * AES key (128 bit) of the settings file and the server data cache, from the seed and the salt.
	 */
	public byte[] SS_SETTINGS_SK(String salt)
	{
		return key(mSettingsSeed, salt);
	}

	/**
	 * Same derivation as the settings key, returned as 32 lowercase hex digits.
	 */
	public String ABO_STORE_SK(String salt)
	{
		return toHex(key(mAboStoreSeed, salt));
	}

	public String ARCHIVE_STORE_SK(String salt)
	{
		return toHex(key(mArchiveStoreSeed, salt));
	}

	/**
	 * Drops the keys derived so far: their salts hold the user and device ids.
	 */
	public synchronized void clearUDID_Dependent()
	{
		// The next key request derives anew from seed and salt.
		mKeys.clear();
	}

	private synchronized byte[] key(String seed, String salt)
	{
		// The cache key joins seed and salt with a newline; synchronized so concurrent callers
		// share one map.
		byte[] k = mKeys.get(seed + "\n" + salt);
		if(k == null) {
			k = deriveKey(seed, salt);
			mKeys.put(seed + "\n" + salt, k);
		}
		return k;
	}

	public String getAndroidOsVersion()
	{
		return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

	public String getAndroidHardwareName()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static byte[] deriveKey(String seed, String salt)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// String.valueOf turns a null seed or salt into the text "null"; both are hashed as
			// UTF-8, seed first.
			md.update(String.valueOf(seed).getBytes(StandardCharsets.UTF_8));
			md.update(String.valueOf(salt).getBytes(StandardCharsets.UTF_8));
			byte[] key = new byte[16];
			// Keeps the first 16 of the 32 digest bytes, the size of a 128-bit AES key.
			System.arraycopy(md.digest(), 0, key, 0, key.length);
			return key;
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : data) {
			// Two lowercase digits per byte, with negatives shown unsigned: -1 gives "ff" and 10
			// gives "0a"; App.hexKey reverses this.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
