/*
 * Holds a single static cache store. Until init opens it, getData answers null and putData does
 * nothing. Every put saves the whole store at once.
 */
package com.obnomex.p4p.model;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.util.CryptedStorage;

/**
 * The encrypted local copy of the platform's JSON (main JSON, pdf places, adverts) under the
 * Settings ids, from which the app starts when the platform cannot be reached.
 */
public class P4PCache extends CryptedStorage
{
	private static P4PCache sCache;

	private P4PCache(Context ctx, String fileName, byte[] key)
	{
		super(ctx, fileName, key);
		// The result of load is not checked here.
		load();
	}

	/**
	 * Opens the user's cache file with its key. The data is the same for every country code.
	 */
	public static synchronized void init(String fileName, String defaultCountryCode, byte[] key)
	{
		// A later init replaces the cache that is open.
		sCache = new P4PCache(App.get().getApplicationContext(), fileName, key);
	}

	/**
	 * The cached data of the id, null when there is none.
	 */
	public static synchronized String getData(int id)
	{
		return sCache == null ? null : sCache.getString(id, null);
	}

	public static synchronized void putData(int id, String data)
	{
		if(sCache != null) {
			sCache.setString(id, data);
			sCache.save();
		}
	}
}
