/*
 * Opens mailto:, tel: and market: links with an outside app; every other URL keeps loading in the
 * WebView.
 */
package com.obnomex.p4p;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that hands mail, phone and store links to the apps that handle them.
 */
public class P4PWebViewClient extends WebViewClient
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if(url != null && (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("market:"))) {
			try
			{
				// NEW_TASK is added because the view's context need not be an activity.
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch(Exception e)
			{
				// no app for the link
			}
			// True even when no app opened the link, so the WebView never tries to load these
			// schemes itself.
			return true;
		}
		return false;
	}
}
