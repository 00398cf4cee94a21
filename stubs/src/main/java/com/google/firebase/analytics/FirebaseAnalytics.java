// Stand-in for Firebase Analytics (an analytics service is not rebuilt here): keeps the events and
// screens it is given in memory, where a test can read them, while collection is on. Collection
// starts as the manifest's "firebase_analytics_collection_enabled" meta-data says (on when absent)
// and the switch is kept in the app's preferences, as the SDK keeps it across starts.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String PREFS = "firebase_analytics_stand_in";
    private static final String COLLECTION_ENABLED = "firebase_analytics_collection_enabled";
    private static FirebaseAnalytics instance;

    /** Logged events, oldest first: the event name and its parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    /** Screens set, oldest first. */
    public final List<String> screens = new ArrayList<>();
    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One instance per application, so each start of the app has its own record. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean(COLLECTION_ENABLED, enabled).apply();
    }

    public boolean isCollectionEnabled() {
        if (prefs.contains(COLLECTION_ENABLED)) {
            return prefs.getBoolean(COLLECTION_ENABLED, true);
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null || info.metaData.getBoolean(COLLECTION_ENABLED, true);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Any name is kept, where the SDK drops events whose names break its rules, such as over
        // 40 characters or a reserved prefix.
        if (isCollectionEnabled()) {
            events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // screenClassOverride is ignored and the thread is not checked, where the SDK requires the
        // main thread for this call.
        if (isCollectionEnabled()) {
            screens.add(screenName != null ? screenName : activity.getClass().getSimpleName());
        }
    }
}
