/*
 * Shows a page in a WebView, taking its address from the launching intent's extra under
 * WEEKLI_URL_EXTRA_KEY. JavaScript is enabled, and a bridge object lets page scripts close the
 * activity or open a link in a Custom Tab, with any ACTION_VIEW handler as the fallback. Links
 * that match the brochure path stay inside the same WebView.
 */
package com.obnomex.swmh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

public class WeekliWebViewActivity extends SWMHActivity {
    public static final String WEEKLI_URL_EXTRA_KEY = "weekli_url_extra_key";
    WebView webView;
    protected String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weekli_web_view_activity);
        // getExtras must be non-null, so the starting intent has to carry this extra.
        url = getIntent().getExtras().getString(WEEKLI_URL_EXTRA_KEY);
        webView = findViewById(R.id.weekliWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WeekliWebViewInterface(getApplicationContext()), "WeekliWebInterface");
        webView.setWebViewClient(new BrochureWebViewClient());
        // Per-WebView third-party cookie control only exists from Lollipop on; older versions can
        // only switch cookies on globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.loadUrl(url);
    }

    public class WeekliWebViewInterface {
        private Context context;

        public WeekliWebViewInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openBrochureViewer(String url){
        }

        @JavascriptInterface
        public void closeBrochureViewer(){
            finish();
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url){
            // If launching the Custom Tab throws, a plain ACTION_VIEW intent is started instead;
            // an exception from that second start is not caught.
            try {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(WeekliWebViewActivity.this, Uri.parse(url));
            } catch (Exception e) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    class BrochureWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching URLs are loaded explicitly and reported as handled; for all others, false
            // lets the WebView load them itself.
            if (url.contains("www.weekli.de/prospekt/")) {
                webView.loadUrl(url);
                return true;
            }
            return false;
        }
    }
}
