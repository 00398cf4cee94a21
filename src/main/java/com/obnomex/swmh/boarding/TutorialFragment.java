/*
 * Shows a tutorial web page in a WebView, either as the boarding step with next and previous
 * buttons or on its own with only a close button. The page text comes from WebTextCache, either at
 * once or later through onWebTextCacheLoaded, and otherwise from the local file named by the hello
 * message. The page drives the native buttons by loading signal URLs, which TutorialWebViewClient
 * catches and turns into nextSlideAvailable and backButtonAltered. onClick then reads those flags
 * to decide between calling the page's JavaScript and leaving the screen. setBoardingMode must be
 * called before the view is created, because onCreateView reads mIsBoarding; mIsBoarding and
 * currentUrl survive recreation through the saved state.
 */
package com.obnomex.swmh.boarding;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHFragment;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.WebTextCache;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class TutorialFragment  extends SWMHFragment implements View.OnClickListener, WebTextCache.Callback {

    /**
     * Chooses the boarding layout (next and previous buttons) or the close-only layout; restored
     * from saved state in onCreate.
     */
    protected boolean mIsBoarding = false;
    /**
     * Last ordinary URL the WebView navigated to; when set, onCreateView reloads it instead of
     * tutorialUrl, so a recreated fragment stays on the same page.
     */
    String currentUrl = null;
    protected View mCloseBtn;
    TextView nextBtn;
    TextView prevBtn;
    /**
     * Set by the page's show-next-button signal and cleared by show-close-button; when false the
     * next button finishes boarding instead of moving a slide.
     */
    private boolean nextSlideAvailable;
    /**
     * Set by alter-back-button and cleared by restore-back-button; while true the previous button
     * pages back inside the web page instead of leaving the tutorial.
     */
    private boolean backButtonAltered = false;

    public TutorialFragment(){

    }

    @Override
    public void onClick(View v) {
        if(v == mCloseBtn){
            SWMHApp.get().setBoardingDone(true);
            if (FirebaseAnalyticsUtils.trackingMessagePending()){
                getMainActivity().showTrackingMessage();
            }
            getMainActivity().hideFullscreenFragment();
            SWMHApp.get().trialAboCheck();
        }
        else if(v == nextBtn)
        {
            if(nextSlideAvailable){
                // The javascript: URL runs the page's own function in the loaded document; the
                // button state only changes when the page sends one of its signal URLs.
                webView.loadUrl("javascript:moveToTheNextSlide();");
            }else {
                SWMHApp.get().setBoardingDone(true);
                if (FirebaseAnalyticsUtils.trackingMessagePending()){
                    getMainActivity().showTrackingMessage();
                }
                getMainActivity().hideFullscreenFragment();
                SWMHApp.get().trialAboCheck();
            }

        }
        else if(v == prevBtn) {
            if(backButtonAltered){
                webView.loadUrl("javascript:moveToThePreviousSlide();");
            }else if(SWMHApp.get().getRegionGroups().size() > 1 ){
                getMainActivity().showRegionsFragment(true);
            } else {
                getMainActivity().showLoginFragment(true);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state only exists on recreation; on first creation mIsBoarding keeps the value
        // from setBoardingMode and currentUrl stays null.
        if(savedInstanceState != null){
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
            currentUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
        this.tutorialUrl = SWMHApp.get().getState().getMainJSON().getParameter("tutorialUrl");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_fragment, container, false);
        mCloseBtn = v.findViewById(R.id.closeBtn);
        nextBtn = v.findViewById(R.id.tutorial_btn_next);
        prevBtn = v.findViewById(R.id.tutorial_btn_prev);
        if(mIsBoarding) {
            mCloseBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.setOnClickListener(this);
            // show prev button if there is more than one region group or a login for an external subscription is possible
            if(!(SWMHApp.get().getRegionGroups().size() > 1 || (SWMHApp.get().getActiveExtAbo() == null && !SWMHApp.get().hideLoginOptions()))){
                // Example: with one region group and an active external subscription, neither part
                // of the condition holds, so the previous button is hidden.
                prevBtn.setVisibility(View.INVISIBLE);
            }else {
                prevBtn.setVisibility(View.VISIBLE);
            }
            prevBtn.setOnClickListener(this);
        } else {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
            prevBtn.setVisibility(View.INVISIBLE);
        }
        progressBar = v.findViewById(R.id.webViewProgressBar);
        webView = v.findViewById(R.id.tutorialWebView);
        // Needed for the moveToTheNextSlide and moveToThePreviousSlide calls made from onClick.
        webView.getSettings().setJavaScriptEnabled(true);
        webViewClient = new TutorialWebViewClient();
        webView.setWebViewClient(webViewClient);

        // Passing this as the callback lets onWebTextCacheLoaded load the page later when the text
        // is not yet available here.
        String html = WebTextCache.get().get(currentUrl == null ? tutorialUrl : currentUrl, this);
        if(html != null){
            // Base64 with an explicit charset keeps loadData from misreading '#', '%' and
            // non-ASCII characters in the HTML.
            webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
        }else{
            // Fallback: the hello message's tutorial file is read from disk and loaded with its
            // own path as the base URL, so relative links in it resolve next to the file.
            HelloMessage hello = SWMHApp.get().getState().getMainJSON().getHelloMessageObject();
            if(hello != null && hello.getTutorialMessagePath() != null){
                Uri uri = Uri.parse(hello.getTutorialMessagePath());
                File file = new File(uri.getPath());
                String encoded = TextUtils.loadTextFile(file);
                webView.loadDataWithBaseURL(hello.getTutorialMessagePath(), encoded, "text/html", "utf-8", null);
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    String tutorialUrl;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onCreate.
        outState.putBoolean("mIsBoarding", mIsBoarding);
        outState.putString("mCurrentlyLoadedUrl", currentUrl);
    }

    View progressBar;
    WebView webView;
    TutorialWebViewClient webViewClient;

    @Override
    public void onWebTextCacheLoaded(String url, final String html) {
        // The callback may arrive off the main thread, while the WebView may only be touched on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(html != null) {
                    html.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
                    webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
                    webView.postInvalidateDelayed(1000);
                }
            }
        });
    }

    class TutorialWebViewClient extends P4PWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the progress bar that onPageStarted or shouldOverrideUrlLoading made visible.
            progressBar.setVisibility(View.INVISIBLE);
            // getString throws when the fragment is no longer attached, so a late page load must
            // not crash here. Outside boarding the next button has no listener and stays hidden.
            if(!nextSlideAvailable && mIsBoarding){
                try {
                    nextBtn.setText(getString(R.string.tutorialNext));
                    nextBtn.setVisibility(View.VISIBLE);
                }catch( Throwable t){}
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Signal URLs return true, so the WebView does not navigate to them; only other URLs
            // load and become currentUrl.
            if (url.equalsIgnoreCase("close://")){
                SWMHApp.get().setBoardingDone(true);
                if (FirebaseAnalyticsUtils.trackingMessagePending()){
                    getMainActivity().showTrackingMessage();
                }
                getMainActivity().hideFullscreenFragment();
                SWMHApp.get().trialAboCheck();
                return true;
            }else if(url.startsWith("show-close-button")){
                // GONE takes the button out of the layout; a later onPageFinished during boarding
                // shows it again with the finishing label.
                nextBtn.setVisibility(View.GONE);
                nextSlideAvailable = false;
                return true;
            } else if (url.startsWith("show-next-button")){
                try {
                    // Relabels the button as a page step; when mIsBoarding is false it stays
                    // hidden, because that layout has no listener on it.
                    nextBtn.setText(getString(R.string.tutorialNextPage));
                    if(mIsBoarding)
                        nextBtn.setVisibility(View.VISIBLE);
                }catch( Throwable t){}
                nextSlideAvailable = true;
                return true;
            }else if (url.startsWith("restore-back-button")){
                backButtonAltered = false;
                return true;
            }else if(url.startsWith("alter-back-button")) {
                backButtonAltered = true;
                return true;
            } else{
                // Recording the URL lets a recreated fragment resume on this page; returning false
                // lets the WebView load it.
                progressBar.setVisibility(View.VISIBLE);
                currentUrl = url;
                return false;
            }
        }
    }

    /**
     * Returns this so it can be chained when the fragment is built.
     */
    public TutorialFragment setBoardingMode(boolean value) {
        mIsBoarding = value;
        return this;
    }
}
