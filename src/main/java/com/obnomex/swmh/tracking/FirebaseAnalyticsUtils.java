/*
 * Keeps one Firebase Analytics instance and an app context in static fields, and stores tracking
 * flags in the app preferences. init must run before the other calls: trackEvent and trackScreen
 * do nothing until an instance is stored and at least one FirebaseApp exists for the stored
 * context, and enableTracking uses the stored instance directly. enableTracking saves the consent
 * flag and applies it to collection.
 */
package com.obnomex.swmh.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import com.obnomex.swmh.SWMHApp;

public class FirebaseAnalyticsUtils {

    public static final String TAG = "FirebaseAnalyticsUtils";
    public static final String TRACKING_ENABLED_PREF_KEY = "traEnabledPrefKey";
    private static FirebaseAnalytics firebaseAnalytics;
    private static Context appContext;

    public static void enableTracking(boolean enable) {
        App.editPreferences().putBoolean(TRACKING_ENABLED_PREF_KEY, enable).commit();
        firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    /**
     * A null argument leaves both earlier values in place, so a later call can never clear them.
     */
    public static void init(Context context, FirebaseAnalytics analytics) {
        if (context != null && analytics != null) {
            FirebaseAnalyticsUtils.appContext = context;
            FirebaseAnalyticsUtils.firebaseAnalytics = analytics;
        }
    }

    public static void setTrackingMessagePending(boolean pending) {
        App.editPreferences().putBoolean("trackingMessagePending", pending).apply();
    }

    /**
     * id becomes the Firebase event name; category, action and label are sent under fixed bundle
     * keys, so reports must read those keys.
     */
    public static void trackEvent(String id, String category, String action, String label) {
        if (firebaseAnalytics != null && !FirebaseApp.getApps(appContext).isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("eventCategory", category);
            bundle.putString("eventAction", action);
            bundle.putString("eventLabel", label);
            firebaseAnalytics.logEvent(id, bundle);
        }
    }

    public static void trackScreen(Activity activity, String screenName) {
        if (firebaseAnalytics != null && !FirebaseApp.getApps(appContext).isEmpty()) {
            // Passing null as the class override lets Firebase take the screen class from the
            // activity.
            firebaseAnalytics.setCurrentScreen(activity, screenName, null);
        }
    }

    public static boolean trackingEnabled() {
        //Returns false until tracking has been explicitly enabled
        return App.getPreferences().getBoolean(TRACKING_ENABLED_PREF_KEY, false);
    }

    public static boolean trackingMessagePending() {
        //If nothing is stored yet, this is false until boarding is done
        return App.getPreferences().getBoolean("trackingMessagePending", SWMHApp.get().isBoardingDone());
    }
}
