/*
 * Builds the location and key of the settings store kept in the older layout so its values can be
 * moved over. The file name is an MD5 of the user id, the Wi-Fi MAC address and the settings file
 * name, and the key comes from C.get.SS_SETTINGS_SK applied to the user id.
 */
package com.obnomex.p4p;

import com.obnomex.util.CryptedStorage;

/**
 * Reads the settings that the app kept before 2016-09-14: a file named from the user id and the
 * Wi-Fi MAC address, keyed with the user id alone.
 */
public class DataMigration20160914
{
	private static final DataMigration20160914 sInstance = new DataMigration20160914();

	private static class OldSettings extends CryptedStorage
	{
		OldSettings(String fileName, byte[] key)
		{
			super(App.get().getApplicationContext(), fileName, key);
		}
	}

	public static DataMigration20160914 get()
	{
		return sInstance;
	}

	/**
	 * The old settings store, or null when this device has none to migrate.
	 */
	public CryptedStorage loadOldSettingsCryptedStorage()
	{
		String uid = App.get().getSettingsUserId();
		String mac = Settings.getWifiMacAddress(App.get().getApplicationContext());
		// The file name cannot be rebuilt without the MAC address, so there is nothing to look
		// for.
		if(mac == null) {
			return null;
		}
		OldSettings old = new OldSettings(Settings.calculateMD5(uid + mac + Settings.SETTINGS_FILE_NAME), C.get.SS_SETTINGS_SK(uid));
		// When load() fails the caller gets null, the same as in the missing-MAC case.
		return old.load() ? old : null;
	}
}
