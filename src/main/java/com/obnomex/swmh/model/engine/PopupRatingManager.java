/*
 * Supplies the mail-feedback action of the shared rating popup. It picks a recipient address,
 * fills a templated body with app and device details, and hands an ACTION_SENDTO intent to the
 * system.
 */
package com.obnomex.swmh.model.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.swmh.R;
import com.obnomex.uilib.P4PPopupRatingManager;

public class PopupRatingManager extends P4PPopupRatingManager {

    public PopupRatingManager(Activity ctx) {
        super(ctx);
    }

    @Override
    protected void launchMailFeedbackImpl() {
        // Without loaded state or its main JSON there is no address table, so no mail is started.
        if(App.get().getState() == null)return;
        MainJSON mj = App.get().getState().getMainJSON();
        if(mj == null)return;
        // The recipient falls back in order: the address for the current country code, then the
        // default country's address, then the app default when the value is still null or empty.
        String mail = mj.getFeedbackEmails().get(Settings.get().getCountryCode());
        if(mail == null)mail = mj.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        if(mail == null || mail.length() == 0){
            mail = App.get().getDefaultFeedbackEmail();
        }
        String udid = Settings.get().getUDIDForFeedback();
        // The app-id line is added only when C.USE_APPID is set; otherwise the last template
        // argument is an empty string.
        String appId = C.USE_APPID ? mCtx.getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "";
        String body = String.format(mCtx.getResources().getText(R.string.feedbackMailBodyTemplate).toString(), App.get().getAppVersionFull(), C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), udid, mCtx.getString(R.string.app_name), appId);

        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:")); // only email apps should handle this
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        i.putExtra(Intent.EXTRA_SUBJECT, mCtx.getResources().getText(R.string.feedbackMailSubject));
        i.putExtra(Intent.EXTRA_TEXT, body);

        // With no app to handle the intent, the exception is swallowed and the tap does nothing.
        try {
            mCtx.startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }
}
