/*
 * Holds one user's encrypted settings as a process-wide singleton, plus static helpers for device
 * identity, language, network state, app version and MD5 hashing. Until one of the initForUser
 * variants has run, get() returns null. Both variants hash the user id with either the Wi-Fi MAC
 * or the ANDROID_ID to name the settings file, and open a P4PCache under a matching name with the
 * same key. The MAC is found by resolveWifiMac, which tries several sources and checks which
 * letter case of the address already has a settings file on disk. getUDID then hashes that MAC and
 * stores the result so later runs reuse it.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Values are read and written through the inherited getString/setString under the integer ids
 * declared below; the setters in this class call save() after each write.
 */
public class Settings extends CryptedStorage
{
	/**
	 * Turns on the log() calls inside resolveWifiMac, which record each MAC source tried into the
	 * shared log buffer.
	 */
	public static final boolean DBG_MAC = false;

	public static final String DBG_TAG = "Settings";

	/*** SETTINGS IDS ***/
	public static final int CURRENT_COUNTRY_CODE = 1;
	public static final int LAST_SERVER_URL = 3;
	public static final int CRASH_REPORTER_SERVER_URL = 4;
	public static final int CURRENT_REGION_CODE = 5;
	public static final int ADVERTS_JSON_UPDATE = 6;
	public static final int CATEGORIES_JSON_UPDATE = 7;
	public static final int HELLO_MESSAGE_LAST_VERSION = 8;


	public static final int BUNDLE_PRODUCTS_JSON_UPDATE = 10;

	public static final int APP_ID = 11;
	public static final int APP_ID_UNREGISTER_DEVICE = 13;
	public static final int SSO_ID = 12;
	public static final int P4P_SSO_ID = 15;
	public static final int TUTORIAL_LAST_VERSION = 14;
	public static final int USER_SSO_TOKEN = 16;
	public static final int SAVED_UDID = 17;
	public static final int SAVED_ALT_UDID = 18;

	public static final int CATEGORIES_JSON_DATA = 103;
	public static final int BUNDLE_PRODUCTS_JSON_DATA = 104;
	public static final int ADVERTS_JSON_DATA = 102;
	public static final int PDF_PLACES_JSON_DATA = 101;
	public static final int MAIN_JSON_DATA = 100;
	public static final int PDF_PLACES_JSON_UPDATE = 2;

	public static final int RICHMEDIA_ICONS_ZIP_UPDATE = 9;


	public static final int AMAZON_IAP_OFFSET = 200;

	public static final int WIFI_MAC = 201;

	public static final String SETTINGS_FILE_NAME = ".settings";

	/**
	 * Static, so setSupportedLanguages and setDefaultLanguage on any instance change the result of
	 * getCurrentLanguage for every caller.
	 */
	private static String[] supportedLanguages = { "de", "en", "fr", "cs", "es", "pl", "tr" };
	private static String defaultLanguage = "de";
	public static String DEFAULT_COUNTRY_CODE = "de";
	public static String DEFAULT_LOCALE_FOR_COUNTRY_CODE = "de_DE";

	private String currencyCountry = "de";

	protected Date mLastAppInitTaskDate;

	/**
	 * Reused by getDateDay, which overwrites its time on every call.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Filled lazily by getUDID and kept for the life of this instance.
	 */
	private String udid = null;

	private String wifiMac;
	/**
	 * Static: once resolveWifiMac finds a non-null address, every later call returns it for the
	 * rest of the process, whatever WifiManager is passed.
	 */
	private static String cachedWifiMac = null;

	private String printAboUrl = C.get.PRINT_ABO_DE_URL;

	public static String getANDROID_ID(Context ctx) {
		return android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceIdentifier()
	{
		return getANDROID_ID(App.get());
	}

	public static String getDeviceVersion() {
		return android.os.Build.MODEL;
	}
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Maps the device locale onto a supported language, e.g. "ca" becomes "es", which is in the
	 * list and is returned, while "it" is not in the list and falls back to defaultLanguage
	 * ("de").
	 */
	public static String getCurrentLanguage()
	{
		String ret = Locale.getDefault().getLanguage();

		if(ret == null || ret.length() == 0) {
			ret = defaultLanguage;
		}

		if (ret.equals("ca")) {
			ret = "es"; // translate catalan to spanish
		}

		for (int i = 0; i < supportedLanguages.length; i++)
		{
			if(supportedLanguages[i].equals(ret))
				return ret;
		}

		return defaultLanguage;
	}

	public void setSupportedLanguages(String[] available) {
		supportedLanguages = available;
	}

	public void setDefaultLanguage(String lang) {
		Settings.defaultLanguage = lang;
	}

	/**
	 * The letter case of the MAC changes the hash and so the file name, which is why
	 * matchMacAddressWithSettingsFile tests both cases.
	 */
	private static String settingsFileName(String uid, String wifiMAC)
	{
		return calculateMD5(uid + wifiMAC + Settings.SETTINGS_FILE_NAME);
	}

	/**
	 * When the instance's own file cannot be loaded, load() below falls back to the migrated
	 * store.
	 */
	private Settings(String settings, byte[] sk)
	{
		super(App.get().getApplicationContext(), settings, sk);

		if(load()) {
			isEmpty();
		}
	}

	/**
	 * Starts true so that networkConnectionConfirmed reports success before any test has run.
	 */
	private static AtomicBoolean networkConfirmed = new AtomicBoolean(true); // set to true at startup

	/**
	 * MD5 of the MAC in the opposite letter case plus BUNDLE_ID, set by
	 * matchMacAddressWithSettingsFile, by the fallback in resolveWifiMac, or from storage in
	 * getUDID; it is shown next to the UDID in getUDIDForFeedback.
	 */
	private static String altUDID = null;

	public String getAltUDID() {
		return altUDID;
	}


	/**
	 * Keeps the current instance and returns false when it belongs to the same uid and the MAC is
	 * null, unchanged, or was never recorded; a different user or a changed MAC builds a new
	 * instance, keyed from uid + pass, and returns true.
	 */
	public static boolean initForUser(Context ctx, String uid, String pass)
	{
		String mac =  getWifiMacAddress(ctx);

		if (instance != null && instance.userId.equals(uid)) {
			if (mac == null) {
				return false;
			}

			if (instance.wifiMac != null && !instance.wifiMac.equals(mac)) {
			}
			else {
				return false;
			}
		}

		C.get.clearUDID_Dependent();


		String fileName = settingsFileName(uid, mac);

		// The file name depends on the MAC, so a changed MAC opens a different settings file for
		// the same user.
		instance = new Settings(fileName, C.get.SS_SETTINGS_SK(uid + pass));
		instance.userId = uid;
		instance.wifiMac = mac;
		instance.setString(WIFI_MAC, mac);


		// The cache file name is the plain uid and MAC joined, not hashed, and it shares the
		// settings key.
		P4PCache.init(uid + "" + mac + ".p4pcache", DEFAULT_COUNTRY_CODE, C.get.SS_SETTINGS_SK(uid + pass));

		return true;
	}

	public static final String ANDROID_6_MAC = "02:00:00:00:00:00";
	public static final boolean EMULATE_ANDROID_6_MAC = false; // set to true to emulate android > 6


	/**
	 * Uses the same reuse check on the MAC, but the file names and key come from uid and
	 * ANDROID_ID, so the same files are reopened even when the MAC has changed.
	 */
	public static boolean initForUser(Context ctx, String uid) {


		String mac =  getWifiMacAddress(ctx);
		String devID = getDeviceIdentifier();

		if (instance != null && instance.userId.equals(uid)) {
			if (mac == null) {
					return false;
			}

			if (instance.wifiMac != null && !instance.wifiMac.equals(mac)) {
			}
			else {
				return false;
			}
		}

		C.get.clearUDID_Dependent();


		String fileName = genDeviceSpecificFileName(uid, "settings");

		instance = new Settings(fileName, C.get.SS_SETTINGS_SK(uid + devID));
		instance.userId = uid;
		instance.wifiMac = mac;
		instance.setString(WIFI_MAC, mac);


		P4PCache.init(genDeviceSpecificFileName(uid, "p4pcache"), DEFAULT_COUNTRY_CODE, C.get.SS_SETTINGS_SK(uid + devID));

		return true;
	}

	/**
	 * MD5 of uid + ANDROID_ID + tag, so the tags "settings" and "p4pcache" give two distinct files
	 * for the same user on the same device.
	 */
	public static String genDeviceSpecificFileName(String uid, String tag) {
		// userid specific
		return calculateMD5( uid
							 + getDeviceIdentifier() // device specific
						  												 + tag );
	}

	public static boolean networkConnectionConfirmed() {
		return networkConfirmed.get();
	}

	/**
	 * The flag drops to false while the test runs, so networkConnectionConfirmed reports false
	 * until the callback stores the outcome; the int the callback returns goes back to HttpHelper.
	 */
	public static void runNetworkTest(String url)
	{
		networkConfirmed.set(false);
		HttpHelper.runConnectionTest(url, true, new HttpHelper.HttpConnectionTestCallback() {
			@Override
			public int onHttpConnectionTestResult(boolean ok, int count)
			{
				networkConfirmed.set(ok);
				return ok ? -1 : 10000;
			}
		});

	}

	/**
	 * Clears the shared log first, so the log then holds only this check; the result is true only
	 * when an active network exists and is both connected and available.
	 */
	public static boolean hasNetwork()
	{
		NetworkInfo ni = ((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		clearLog();
		log("NI: " + (ni == null ? "NULL" : "OK"));
		if (ni != null) {
			log("Available: " + ni.isAvailable());
			log("isConnected: " + ni.isConnected());
			log("isConnecting: " + ni.isConnectedOrConnecting());
		}

		boolean netResult = ni != null && ni.isConnected() && ni.isAvailable();
		log("netResult: " + netResult);
		return netResult;
	}

	/**
	 * Tries the lower-case form first, then the upper-case one, and returns the first whose
	 * settings file opens for the current PayLib user (or the placeholder uid when PayLib is
	 * null); any Throwable, including a missing file, counts as no match, and null means neither
	 * case exists.
	 */
	public static String matchMacAddressWithSettingsFile(String adr1)
	{
		String uid = PayLib.get() == null ?  "NULL_ACCOUNT_UID" : PayLib.get().getCurrentUserId();

		try
		{
			String mac = adr1.toLowerCase();
			String name = settingsFileName(uid, mac);

			App.get().openFileInput(name).close();
			// The alternative id hashes the opposite case of the form that matched.
			altUDID = calculateMD5(mac.toUpperCase() + C.get.BUNDLE_ID);
			return mac;
		}
		catch (Throwable t) {}

		try
		{
			String mac2 = adr1.toUpperCase();
			String name = settingsFileName(uid, mac2);

			App.get().openFileInput(name).close();
			altUDID = calculateMD5(mac2.toLowerCase() + C.get.BUNDLE_ID);
			return mac2;
		}
		catch (Throwable t) {}



		return null;
	}



	/**
	 * Shared by hasNetwork and the debug output of resolveWifiMac, each of which clears it before
	 * writing.
	 */
	private static StringBuffer logBuffer = new StringBuffer();

	public static void log(String str) {
		logBuffer.append(str);
		logBuffer.append('\n');
	}

	public static String getLog() {
		return logBuffer.toString();
	}

	public static void clearLog() {
		logBuffer.setLength(0);
	}

	/**
	 * Below API 23 the WifiManager address is used as is; otherwise it tries the sysfs file, then
	 * the wlan0 interface, and takes the first address that matches an existing settings file. If
	 * neither matches, it keeps the last address read, upper-cased on Samsung devices and
	 * lower-cased elsewhere. Any exception returns null without caching.
	 */
	private static String resolveWifiMac(WifiManager wifi)
	{
		if(cachedWifiMac != null)
			return cachedWifiMac;

		try
		{
			String out_mac = null;
			String mac = wifi.getConnectionInfo().getMacAddress();

			if(DBG_MAC) {
				clearLog();
				log("ANDROID_6:" + (Build.VERSION.SDK_INT > 22));
				log("WifiMac: " + mac);
				log("ANDROID_6_MAC: " + ANDROID_6_MAC);

			}

			// From API 23 on, WifiManager reports the fixed placeholder ANDROID_6_MAC instead of
			// the real address, so the address has to be read from other sources.
			if (Build.VERSION.SDK_INT > 22 || EMULATE_ANDROID_6_MAC || mac.equalsIgnoreCase(ANDROID_6_MAC)) {
				out_mac = getWifiMacAddressAndroid6FromFile();
				String mac_ = null;
				// last mac address read from the device
				String raw_mac = out_mac;

				if(DBG_MAC) {
					log("WifiMacAndroid6FromFile: " + out_mac);
				}

				if(out_mac != null) {
					mac_ = matchMacAddressWithSettingsFile(out_mac);
				}

				if(DBG_MAC) {
					log("matchMacAddressWithSettingsFile1: " + mac_);
				}

				// A match is cached at once and skips the interface lookup.
				if (mac_ != null)
				{
					out_mac = mac_;
					cachedWifiMac = out_mac;
					return out_mac;
				}

				out_mac = getWifiMacAddressAndroid6();

				if(DBG_MAC) {
					log("WifiMacAndroid6: " + out_mac);
				}

				if (out_mac != null) {
					raw_mac = out_mac;
					mac_ = matchMacAddressWithSettingsFile(out_mac);
				}

				if(DBG_MAC) {
					log("matchMacAddressWithSettingsFile2: " + mac_);
				}

				if(mac_ != null) {
					out_mac = mac_;
				} else if(raw_mac != null) {
					// no match for the real mac address, emulate it

					String manufacturer = android.os.Build.MANUFACTURER;
					if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
						//device is samsung
						out_mac = raw_mac.toUpperCase(); //EMULATED MAC
						altUDID = calculateMD5(out_mac.toLowerCase() + C.get.BUNDLE_ID);
					} else {
						out_mac = raw_mac.toLowerCase(); //EMULATED MAC
						altUDID = calculateMD5(out_mac.toUpperCase() + C.get.BUNDLE_ID);
					}

				}
			}
			else {
				out_mac = mac;
			}

			if(DBG_MAC) {
				log("out_mac: " + out_mac);
				log("" + out_mac);
			}

			// A null result leaves the cache empty, so the next call repeats the whole lookup.
			cachedWifiMac = out_mac;
			return out_mac;
		}
		catch (Exception e) {}

		return null;
	}

	/**
	 * If no address is found and Wi-Fi can be switched on, it polls up to 50 times with 50 ms
	 * sleeps (about 2.5 s), then restores the enabled state it found before.
	 */
	public static String getWifiMacAddress(Context ctx)
	{
		WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		String mac = resolveWifiMac(wifiMan);

		boolean switchWifi = wifiMan.isWifiEnabled();
		if (mac == null && wifiMan.setWifiEnabled(true))
		{
			int tries = 50;

			do
			{
				--tries;
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e) { }

				mac = resolveWifiMac(wifiMan);
			} while(mac == null && tries > 0);

			wifiMan.setWifiEnabled(switchWifi);
		}

		return mac;
	}

	/**
	 * Reads the first interface named wlan0 and returns null if there is none or it has no
	 * hardware address. Each byte is printed as two upper-case hex digits and a colon, e.g. byte
	 * -86 gives "AA:". The trailing colon is dropped and the text lower-cased, so six bytes give a
	 * 17-character address.
	 */
	public static String getWifiMacAddressAndroid6() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return null;
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}

				return res1.toString().toLowerCase().substring(0, 17);
			}

		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Takes the first line of the sysfs file cut to 17 characters; a missing file, an empty file
	 * or a line shorter than 17 characters gives null.
	 */
	public static String getWifiMacAddressAndroid6FromFile() {
        String mac = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            mac = br.readLine();
            br.close();
            mac = mac != null && mac.length() >= 17 ? mac.substring(0,17) : null;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return mac;
	}

	/**
	 * APP_ID survives a clear only when it is exactly 10 characters long; any other value is wiped
	 * with the rest.
	 */
	@Override
	synchronized public void clear()
	{
		String who = getString(APP_ID, null);
		super.clear();
		if(who != null && who.length() == 10)
			setString(APP_ID, who);
	}

	/**
	 * When the store's own file cannot be loaded, the result of loading the migrated old store is
	 * returned instead.
	 */
	@Override
	synchronized public boolean load()
	{
		if(!super.load()) {
			return loadFrom(DataMigration20160914.get().loadOldSettingsCryptedStorage());
		}

		return true;
	}

	/**
	 * Saves first, then notifies App when a non-null id differs from the previous one ignoring
	 * case, or when there was no previous id; setting null never notifies.
	 */
	public void setAppId(String who) {
		String prev = getAppId();
		setString(APP_ID, who);
		save();
		if(who != null && prev != null && !prev.equalsIgnoreCase(who)) {
			App.get().fireOnAppIdChanged(who, prev);
		} else if(who != null && prev == null) {
			App.get().fireOnAppIdChanged(who, prev);
		}
	}

	/**
	 * Notifies on any case-sensitive change, including a change to null, in which case null is
	 * passed; null to null or an equal value does not notify.
	 */
	public void setP4PSsoId(String sso) {
		String prev = getP4PSsoId();
		setString(P4P_SSO_ID, sso);
		save();

		if((sso != null || prev != null) && (sso == null || !sso.equals(prev))) {
			App.get().fireOnSsoIdChanged(sso);
		}
	}

	public void setUserSsoToken(String token) {
		setString(Settings.USER_SSO_TOKEN, token);
		save();
	}
	public String getUserSsoToken() {
		return getString(USER_SSO_TOKEN, null);
	}

	public String getAppId() {
		return getString(APP_ID, null);
	}

	public String getP4PSsoId() {
		return getString(P4P_SSO_ID, null);
	}

	public void setPrintAboServiceURL(String url)
	{
		printAboUrl = url;
	}


	/**
	 * Defaults to the German print-subscription URL until setPrintAboServiceURL replaces it.
	 */
	@Deprecated
	public String getPrintAboServiceURL()
	{
		return printAboUrl;
	}

	/**
	 * Returns both URLs ordered by the group's print-subscription country: "ch" in any case puts
	 * the Swiss URL first, and every other value, including null, puts the German one first.
	 */
	public String[] getPrintAboServiceURLs(PdfGroup pdfGroup)
	{

		String pc = pdfGroup.getProperties().getPrintAboCountry();
		C appConfig = C.get;

		if(pc != null && pc.equalsIgnoreCase("ch")) {
			return new String[]{
					appConfig.PRINT_ABO_CH_URL,
					appConfig.PRINT_ABO_DE_URL
			};
		}

		return new String[]{
				appConfig.PRINT_ABO_DE_URL,
				appConfig.PRINT_ABO_CH_URL
		};
	}





	/**
	 * Returns the package name, or "" if the package lookup fails.
	 */
	public static String getAppName(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		try
		{
			return pm.getPackageInfo(ctx.getPackageName(), 0).packageName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return "";
	}

	public static String getAppVersion(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		try
		{
			return pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getAppVersionCode(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		try
		{
			return pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Returns the version code as text, or "" when the lookup fails.
	 */
	public static String getAppVersionCodeString(Context ctx)
	{
		String versionCode = "";
		PackageManager pm = ctx.getPackageManager();
		try
		{
			versionCode = "" + pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
			return versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Replaced by each initForUser call that builds a new instance.
	 */
	private static Settings instance;

	public static Settings get()
	{
		return instance;
	}

	public String getCountryCode()
	{
		return getString(CURRENT_COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
	}

	/**
	 * Compares case-sensitively, so e.g. "fr" or "CH" fall through to
	 * DEFAULT_LOCALE_FOR_COUNTRY_CODE, which is "de_DE" unless reassigned.
	 */
	public String getLocaleForCountryCode()
	{
		String countryCode = getCountryCode();
		if(countryCode.equals("de")) {
			return "de_DE";
		} else if(countryCode.equals("ch")) {
			return "de_CH";
		} else if(countryCode.equals("at")) {
			return "de_AT";
		} else if(countryCode.equals("cz")) {
			return "cs_CZ";
		} else if(countryCode.equals("es")) {
			return "es_ES";
		} else if(countryCode.equals("pl")) {
			return "pl_PL";
		} else if(countryCode.equals("tr")) {
			return "tr_TR";
		}

		return DEFAULT_LOCALE_FOR_COUNTRY_CODE;
	}

	/**
	 * Unlisted countries, such as "tr", fall through to the euro sign.
	 */
	public String getCurrency() {
		if(currencyCountry.equalsIgnoreCase("de")) {
			return "\u20AC";
		} else if(currencyCountry.equalsIgnoreCase("es")) {
			return "\u20AC";
		} else if(currencyCountry.equalsIgnoreCase("at")) {
			return "\u20AC";
		} else if(currencyCountry.equalsIgnoreCase("cz")) {
			return "Kč";
		} else if(currencyCountry.equalsIgnoreCase("ch")) {
			return "CHF";
		} else if(currencyCountry.equalsIgnoreCase("pl")) {
			return "zł";
		}

		// default currency
		return "\u20AC";
	}

	/**
	 * Truncates App's current time to local midnight, e.g. 14:35:10.500 becomes 00:00:00.000 on
	 * the same day.
	 */
	public Date getDateDay()
	{
		Date d = getTime();
		calendar.setTime(d);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public Date getTime() {
		return App.get().getTime();
	}

	/**
	 * Uses the system clock, not App.get().getTime() as getTime does.
	 */
	public void setLastAppInitTaskDate() {
		mLastAppInitTaskDate = new Date();
	}

	public Date getLastAppInitTaskDate() {
		return mLastAppInitTaskDate;
	}

	private String cachedUserId;
	private String userId;

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lower-case hex
	 * characters; the loop pads single digits, e.g. 0x0a gives "a" and then "0a". Returns null if
	 * MD5 is unavailable.
	 */
	public static String calculateMD5(String sequence)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sequence.getBytes());
			byte[] mdbytes = md.digest();

			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < mdbytes.length; i++)
			{
				String hex = Integer.toHexString(0xff & mdbytes[i]);

				while(hex.length() < 2)
				{
					hex = "0" + hex;
				}

				sb.append(hex);
			}

			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
		}

		return null;
	}

	/**
	 * Same hex encoding as the string overload, applied to the raw bytes.
	 */
	public static String calculateMD5(byte[] data)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte[] mdbytes = md.digest();

			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < mdbytes.length; i++)
			{
				String hex = Integer.toHexString(0xff & mdbytes[i]);

				while(hex.length() < 2)
				{
					hex = "0" + hex;
				}

				sb.append(hex);
			}

			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
		}

		return null;
	}


	/**
	 * Appends the alternative id in parentheses only when one is known.
	 */
	public String getUDIDForFeedback()
	{
		if (altUDID == null)
			return getUDID();
		return getUDID() + " ( " + getAltUDID() + " )";
	}

	/**
	 * On Kindle devices the id is MD5(userId + BUNDLE_ID), recomputed whenever userId changes.
	 * Elsewhere a stored id is preferred; otherwise it is derived from the Wi-Fi MAC and stored,
	 * together with altUDID, only when the MAC is non-null and not the ANDROID_6_MAC placeholder,
	 * so a placeholder-based id is derived again on the next instance.
	 */
	public String getUDID()
	{
		// for amazon kindle fire devices always use: MD5(userId + C.get.BUNDLE_ID)
		if(App.get().AMAZON_KINDLE()) {
			if (!userId.equals(cachedUserId))
			{
				cachedUserId = userId;
				udid = calculateMD5(cachedUserId + C.get.BUNDLE_ID);
			}
			return udid;
		}

		if(udid == null) {
			if(isSetString(SAVED_UDID)) {
				udid = getString(SAVED_UDID);
				if (isSetString(SAVED_ALT_UDID))
					altUDID = getString(SAVED_ALT_UDID);
			}
			else {
				String mac = getWifiMacAddress(App.get().getApplicationContext());

				//MD5 (WIFI MAC Address of device + C.get.BUNDLE_ID)
				udid = calculateMD5(mac + C.get.BUNDLE_ID);
				if (mac != null && !mac.equalsIgnoreCase(Settings.ANDROID_6_MAC)) {
					setString(SAVED_UDID, udid);
					if (altUDID != null) {
						setString(SAVED_ALT_UDID, altUDID);
					}

					save();
				}
			}
		}

		return udid;

	}
}
