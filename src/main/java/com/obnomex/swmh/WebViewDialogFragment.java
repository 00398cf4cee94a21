/*
 * Shows a page in a WebView dialog, where mUrl is either a plain URL or one of four keys resolved
 * through main JSON parameters, some with local fallbacks. setUrl must supply mUrl before the view
 * is created, because onCreateView and onResume both read it. The value is saved under LOADED_URL
 * and restored on recreation. For the privacy key, when Firebase is initialized, a switch turns
 * analytics tracking on and off, with two texts as extra tap targets for it.
 */
package com.obnomex.swmh;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.FirebaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;

public class WebViewDialogFragment extends SWMHDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Keys accepted in place of a URL; loadContent maps each to a JSON parameter, and any other
     * string is loaded as a URL.
     */
    public static final String IMPRESSUM = "impressum";
    public static final String DATENSCHUTZ = "datenschutz";
    public static final String FAQ = "faqUrl";
    public static final String INTERNATIONAL_DATA_TRANSFER = "internationalDataTransfer";

    public static final String LOADED_URL = "loadedUrl";

    protected String mUrl;

    protected WebView mWebView;
    protected View mCloseBtn;

    /**
     * Tracking controls, shown only while the privacy page is open and Firebase has an app.
     */
    private View trackingContainer;
    private View trackingActivateText;
    private View trackingDeactivateText;
    private SwitchCompat trackingSwitch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_dialog, container, false);
        trackingContainer = v.findViewById(R.id.webViewDialogTrackingSwitchContainer);
        trackingSwitch = v.findViewById(R.id.webViewDialogTrackingSwitch);
        trackingActivateText = v.findViewById(R.id.webViewDialogTrackingSwitchActivateText);
        trackingActivateText.setOnClickListener(this);
        trackingDeactivateText = v.findViewById(R.id.webViewDialogTrackingSwitchDeactivateText);
        trackingDeactivateText.setOnClickListener(this);

        mWebView = v.findViewById(R.id.webViewDialogWebView);
        // Wide viewport with overview mode fits wide pages to the screen; pinch zoom works without
        // the on-screen zoom buttons.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(new P4PWebViewClient());

        // The per-WebView third-party cookie switch exists only from Lollipop on; older releases
        // only get the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        mCloseBtn = v.findViewById(R.id.webViewDialogCloseBtn);
        mCloseBtn.setOnClickListener(this);

        if(savedInstanceState != null) {
            // A saved value wins; without the key the value from setUrl is kept.
            mUrl = savedInstanceState.getString(LOADED_URL, mUrl);
        }

        loadContent(mUrl);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (SWMHApp.get().isSmartphone()) {
            // Full screen on smartphones; this is done in onStart because the dialog's window is
            // available by then.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the field makes a later setUrl store the URL without posting a load to the
        // destroyed view.
        mWebView.stopLoading();
        mWebView.destroy();
        mWebView = null;
    }

    @Override
    public void onClick(View view) {
        if(view == mCloseBtn) {
            dismiss();
        } else if(view == trackingActivateText) {
            // Each text only flips the switch when tracking is in the other state; the switch's
            // listener then applies the change.
            if (FirebaseAnalyticsUtils.trackingEnabled()) {
                return;
            }
            trackingSwitch.setChecked(true);
        } else if(view == trackingDeactivateText) {
            if (!FirebaseAnalyticsUtils.trackingEnabled()) {
                return;
            }
            trackingSwitch.setChecked(false);
        }
    }

    /**
     * Stores the URL for later view creation and, when the view exists, posts the load to the
     * WebView's thread.
     */
    public void setUrl(final String url) {
        this.mUrl = url;
        if(mWebView != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadContent(url);
                }
            });
        }
    }

    /**
     * The privacy and Impressum keys fall back first to a text asset, then to a bundled asset
     * file; FAQ and data transfer load nothing without their parameter. Any exception is
     * swallowed, leaving the WebView as it was.
     */
    private void loadContent(String url) {
        try {
            if (url.equals(IMPRESSUM)) {
                String urlHttp = SWMHApp.get().getState().getMainJSON().getParameter("impressumUrl");

                if (urlHttp != null) {
                    mWebView.loadUrl(urlHttp);
                } else {
                    String html = App.get().getTextAssetManager().getText("impressum.html");

                    if (html == null) {
                        mWebView.loadUrl("file:///android_asset/impressum.html");
                    } else {
                        // With a null encoding the HTML is taken as plain text, not base64.
                        mWebView.loadData(html, "text/html; charset=UTF-8", null);
                    }
                }
            } else if (url.equals(FAQ)) {
                String urlHttp = SWMHApp.get().getState().getMainJSON().getParameter(FAQ);

                if (urlHttp != null) {
                    mWebView.loadUrl(urlHttp);
                }
            }
            else if (url.equals(DATENSCHUTZ)) {
                String urlHttp = SWMHApp.get().getState().getMainJSON().getParameter("privacyUrl");

                if(urlHttp != null) {
                    mWebView.loadUrl(urlHttp);
                } else {
                    String html = App.get().getTextAssetManager().getText("privacy.html");

                    if (html == null) {
                        mWebView.loadUrl("file:///android_asset/privacy.html");
                    } else {
                        mWebView.loadData(html, "text/html; charset=UTF-8", null);
                    }
                }
            } else if (url.equals(INTERNATIONAL_DATA_TRANSFER)) {
                String urlHttp = SWMHApp.get().getState().getMainJSON().getParameter("dataTransferUrl");

                if(urlHttp != null) {
                    mWebView.loadUrl(urlHttp);
                }
            } else {
                mWebView.loadUrl(url);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached before setChecked. The switch fires only if its state differs
        // from the current tracking state, and then it calls enableTracking with that same value.
        if(mUrl.equals(DATENSCHUTZ) && !FirebaseApp.getApps(getContext()).isEmpty()) {
            trackingContainer.setVisibility(View.VISIBLE);
            trackingSwitch.setOnCheckedChangeListener(this);
            trackingSwitch.setChecked(FirebaseAnalyticsUtils.trackingEnabled());
        } else {
            trackingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A tracking message left pending is shown by the main activity when the dialog pauses.
        if(FirebaseAnalyticsUtils.trackingMessagePending()) {
            getMainActivity().showTrackingMessage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LOADED_URL, mUrl);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == trackingSwitch) {
            FirebaseAnalyticsUtils.enableTracking(isChecked);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(SWMHApp.get().isTablet()) {
            // Tablets get a frameless dialog using the DialogWhenLarge theme.
            setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_DialogWhenLarge);
        }
    }
}
