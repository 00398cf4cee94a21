/*
 * Shows a web page of riddles in a fragment, taking its address from the "riddleURL" parameter of
 * the app's main JSON. onCreateView binds the web view and back button. onViewCreated configures
 * the web view and either restores its saved history or loads the address, and onSaveInstanceState
 * stores that history for the next recreation. Back presses step through the web history before
 * falling through to the base fragment.
 */
package com.obnomex.swmh;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

public class RiddlesFragment extends SWMHFragment implements View.OnClickListener
{
    private WebView riddlesWebView;
    private TextView backButton;

    @Override
    public boolean handleBackPressed()
    {
        // Pages visited inside the view are stepped back through first; the base handling runs
        // only once no history is left.
        if (riddlesWebView.canGoBack())
        {
            riddlesWebView.goBack();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == backButton)
        {
            getMainActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_riddles, container, false);
        riddlesWebView = v.findViewById(R.id.riddlesWebView);
        backButton = v.findViewById(R.id.backButton);
        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The field is only set once onCreateView has run, so state saved without a view skips the
        // web history.
        if (riddlesWebView != null)
        {
            riddlesWebView.saveState(outState);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        backButton.setOnClickListener(this);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        riddlesWebView.setWebViewClient(new WebViewClient());
        riddlesWebView.setBackgroundColor(Color.TRANSPARENT);
        riddlesWebView.getSettings().setJavaScriptEnabled(true);
        riddlesWebView.getSettings().setDomStorageEnabled(true);
        riddlesWebView.getSettings().setSupportZoom(true);
        riddlesWebView.getSettings().setBuiltInZoomControls(true);
        riddlesWebView.getSettings().setDisplayZoomControls(false);
        // A saved state brings back the page history, so the URL is loaded only on a fresh start;
        // with no app state or no parameter the view stays empty.
        if (savedInstanceState != null)
        {
            riddlesWebView.restoreState(savedInstanceState);
        }
        else
        {
            if (App.get().getState() != null)
            {
                String url = App.get().getState().getMainJSON().getParameter("riddleURL");
                if (url != null)
                {
                    riddlesWebView.loadUrl(url);
                }
            }
        }
    }
}
