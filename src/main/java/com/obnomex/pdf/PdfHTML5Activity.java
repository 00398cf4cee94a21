/*
 * Opens the issue folder's index.html as the whole content, in a WebView with JavaScript and file
 * access on so the page can load the folder's other files.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows an HTML5 edition: the "index.html" of the issue folder in a WebView.
 */
public class PdfHTML5Activity extends PdfReaderBaseActivity
{
	public static final String INDEX_FILE = "index.html";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(true);
		setContentView(web);
		web.loadUrl(new File(getPdfDir(), INDEX_FILE).toURI().toString());
	}
}
