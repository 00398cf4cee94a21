/*
 * Holds one message's version and HTML, and can write the HTML to a file so that it can be shown
 * from a file URI.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A message of the main JSON to the user (the hello or tutorial message, an in-app message): a
 * version and its HTML page.
 */
public class HelloMessage
{
	private final int mVersion;
	private final String mHtml;

	public HelloMessage(JSONObject json)
	{
		mVersion = json.optInt("version");
		mHtml = json.optString("html", null);
	}

	public String getHtml()
	{
		return mHtml;
	}

	/**
	 * The file:// URI of the page, written to the app's storage on first use; null without a page.
	 */
	public String getTutorialMessagePath()
	{
		if(mHtml == null) {
			return null;
		}
		// The file is named by version only, so an existing file of that version is reused without
		// comparing its content; a missing version gives hello_0.html.
		File file = new File(App.get().getBaseStorageDir(), "hello_" + mVersion + ".html");
		if(!file.exists()) {
			try(FileOutputStream out = new FileOutputStream(file))
			{
				out.write(mHtml.getBytes(StandardCharsets.UTF_8));
			}
			catch(Exception e)
			{
				// A failed write gives null, as if there were no page.
				return null;
			}
		}
		return "file://" + file.getAbsolutePath();
	}
}
