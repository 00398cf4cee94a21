/*
 * Reads a text asset from the folder named after the current language and returns it as a UTF-8
 * string.
 */
package com.obnomex.p4p;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's text pages (impressum, privacy …) in the user's language, from the assets folder of
 * that language.
 */
public class TextAssetManager
{
	private final Context mCtx;

	public TextAssetManager(Context ctx)
	{
		mCtx = ctx;
	}

	/**
	 * The page in the current language, null when the app has none in it.
	 */
	public String getText(String assetName)
	{
		// The path is "<language>/<assetName>". A missing file ends in the catch, like any other
		// failure, and gives null.
		try(InputStream in = mCtx.getAssets().open(Settings.getCurrentLanguage() + "/" + assetName))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which stops the loop.
			for(int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
