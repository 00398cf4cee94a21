/*
 * Decides whether the current connection may be used, and allows downloads over mobile data only
 * after the user opts in through a stored preference. The static toggle writes that preference and
 * then asks the network monitor to fire a status update, so listeners re-check with the new value.
 * The policy methods read the preference again on every call.
 */
package com.obnomex.swmh.model.engine;

import android.net.NetworkInfo;

import com.obnomex.p4p.App;
import com.obnomex.swmh.R;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.NetworkMonitor.NETWORK;
import com.obnomex.util.NetworkMonitor.NetworkPolicy;

public class MobileOptInNetworkPolicy implements NetworkPolicy{


    public final static String MOBILE_NETWORK_DOWNLOAD_ENABLED_PREF_KEY = "mobileNetworkDownloadEnabledPrefKey";

    public static void enableMobileNetworkDownload(boolean enabled){
        // commit() writes synchronously, so the new value is already stored when the status update
        // on the next line runs.
        App.editPreferences().putBoolean(MOBILE_NETWORK_DOWNLOAD_ENABLED_PREF_KEY, enabled).commit();
        NetworkMonitor.get().fireNetworkStatusUpdate();
    }

    public static boolean mobileNetworkDownloadEnabled(){
        // Defaults to false, so mobile downloads are refused until the user opts in.
        return App.getPreferences().getBoolean(MOBILE_NETWORK_DOWNLOAD_ENABLED_PREF_KEY, false);
    }

    @Override
    public boolean networkActive(NETWORK network, NetworkInfo ni) {
        return network != NETWORK.NONE;
    }

    @Override
    public boolean networkProperFordownload(NETWORK network, NetworkInfo ni) {
        if (mobileNetworkDownloadEnabled()) {
            return network != NETWORK.NONE;
        } else {
            // With the opt-in off, a mobile connection is refused, and an OK dialog explains why
            // if an activity is current.
            if (network == NETWORK.MOBILE) {
                if (App.get().getCurrActivity() != null) {
                    App.get().getCurrActivity().showMsgOkDialog(null, App.get().getString(R.string.mobileNetworkDownloadDisabledInfoText), App.get().getString(R.string.ok), null).show();
                }
                return false;
            } else
                return network != NETWORK.NONE;
        }
    }
}
