/*
 * Non-cancelable dialog that asks a subscriber to migrate their external subscription. onCreate
 * reads help and contact parameters from the main JSON. onCreateView builds the message texts and
 * buttons, and also creates a confirmation popup that any cancel attempt shows instead of closing
 * the dialog. Confirming that popup logs out the active external subscription. Declining or
 * cancelling it asks the main activity to show the migration fragment again, so the user stays in
 * the flow until they proceed, choose later or log out.
 */
package com.obnomex.swmh;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.MainJSON;

public class SWMHExtAboMigrationFragment extends SWMHDialogFragment implements View.OnClickListener {

    protected String mUrl;
    protected String mHelpUrl;

    protected String mMsg3Email;
    protected String mMsg3Telephone;

    protected TextView mInfo1;
    protected TextView mInfo2;
    protected TextView mInfo3;

    protected View mMigrationProcceedBtn;
    protected View mMigrationLaterBtn;

    protected AlertDialog mCancelConfirmPopup;

    protected boolean mDrawerLocked = true;

    /**
     * Returns false when the fragment is not attached. Otherwise, while mDrawerLocked is set
     * (onCreate sets it), it shows the cancel confirmation and returns true. It needs onCreateView
     * to have run, because the popup is built there.
     */
    public boolean lockDrawer() {
        if (!isAdded()) {
            return false;
        }
        if (mDrawerLocked) {
            mCancelConfirmPopup.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Shows the confirmation instead of letting the cancel end the flow; mCancelConfirmPopup
        // must already exist from onCreateView.
        mCancelConfirmPopup.show();
    }

    @Override
    public void onClick(View v) {
        if (v == mMigrationProcceedBtn) {
            dismiss();
            getMainActivity().openUrlInBrowser("http://www.google.com");
        } else if (v == mMigrationLaterBtn) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerLocked = true;
        // Calling setStyle again after super.onCreate replaces the frame-only style set by the
        // parent with this dialog theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        // If a parameter is missing or any call throws, the remaining fields stay null; the help
        // URL is then formatted into the second message as it is.
        try {
            MainJSON mainJson = App.get().getState().getMainJSON();
            mUrl = mainJson.getParameter("newMigrationUrl");
            mHelpUrl = mainJson.getParameter("newMigrHelpUrl");
            mMsg3Email = mainJson.getParameter("migrationMail");
            mMsg3Telephone = mainJson.getParameter("migrationPhone");
        } catch (Throwable th) {}
    }

    @Override
    @SuppressLint("StringFormatInvalid")
	@Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.swmh_extabo_migration_fragment, container, false);
        mInfo1 = (TextView) v.findViewById(R.id.extAboMigrationInfo1);
        mInfo1.setText(Html.fromHtml(getString (R.string.extaboMigrationMsg1, getString(R.string.app_name))), TextView.BufferType.SPANNABLE);
        mInfo2 = (TextView) v.findViewById(R.id.extAboMigrationInfo2);
        mInfo2.setLinksClickable(true);
        mInfo2.setMovementMethod(LinkMovementMethod.getInstance());
        final Spanned html = Html.fromHtml (getString(R.string.extaboMigrationMsg2, mHelpUrl));
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        // Each URLSpan from the HTML gets a ClickableSpan over the same range that opens its URL
        // through the main activity. The offsets are read from html, and they match the builder
        // because the builder is a copy of it.
        URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
        for (int i = 0; i < urls.length; i++) {
            final URLSpan s = urls[i];
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    getMainActivity().openUrlInBrowser(s.getURL());
                }
            };
            int start = html.getSpanStart(s);
            int end = html.getSpanEnd(s);
            strBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mInfo2.setText(strBuilder, TextView.BufferType.SPANNABLE);
        mMigrationProcceedBtn = v.findViewById(R.id.extAboMigrationProcceed);
        mMigrationProcceedBtn.setOnClickListener(this);
        mMigrationLaterBtn = v.findViewById(R.id.extAboMigrationLater);
        // On tablets the later button is passed to addDismissBtn instead of getting this listener,
        // so onClick never receives it there.
        if (SWMHApp.get().isTablet()) {
            addDismissBtn(v, R.id.extAboMigrationLater);
        } else {
            mMigrationLaterBtn.setOnClickListener(this);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setMessage(R.string.extaboMigrationCancelWarningMsg);
        final MainActivity mainActivity = getMainActivity();
        builder.setPositiveButton(R.string.extaboMigrationCancelWarningOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SWMHApp.get().getActiveExtAbo().logout();
            }
        });
        builder.setNegativeButton(R.string.extaboMigrationCancelWarningCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.showSWMHExtAboMigrationFragment();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mainActivity.showSWMHExtAboMigrationFragment();
            }
        });
        mCancelConfirmPopup = builder.create();
        mCancelConfirmPopup.setCanceledOnTouchOutside(false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after the parent's onResume, which enabled touch-outside cancelling, and turns
        // that off again together with cancelling in general.
        try {
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        } catch (Throwable th) {}
    }
}
