/*
 * Tracks the app's activities in a static weak-keyed map so the push service can ask whether the
 * app is active. The remaining overrides supply its name, icons, default message and start
 * activity class.
 */
package com.obnomex.swmh;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.Map;
import java.util.WeakHashMap;

public class GCMIntentService extends PushService {

    /**
     * Keys are held weakly, so a collected activity drops out even unregistered; the Boolean
     * separates a registered-but-disabled activity from an active one.
     */
    private static WeakHashMap<SWMHActivity, Boolean> activeActivities = new WeakHashMap<SWMHActivity, Boolean>();

    public static void disableActivity(SWMHActivity activity) {
        activeActivities.put(activity, false);
    }

    public static void registerActivity(SWMHActivity activity) {
        activeActivities.put(activity, true);
    }

    public static void unregisterActivity(SWMHActivity activity) {
        activeActivities.remove(activity);
    }

    @Override
    public void notifyApplicationAboutPush(String regionKey, Map<String, String> payLoad) {

    }

    @Override
    public boolean isApplicationActive() {
        // True when at least one activity is marked true; disabled or unregistered ones don't
        // count.
        if (activeActivities.size() > 0 && activeActivities.containsValue(true)) {
            return true;
        }
        return false;

    }

    @Override
    public String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public Class<?> getMainActivityClass() {
        return App.get().getStartActivityClass();
    }

    @Override
    public int getPushNotificationIcon() {
        return R.drawable.push_icon;
    }

    @Override
    public int getApplicationIcon() {
        return R.drawable.push_icon;
    }

    @Override
    protected String getDefaultPushMsg() {
        return getString(R.string.push_default_msg_new_issue_available);
    }

    @Override
    public boolean shouldReloadContent(boolean success) {
        return success;
    }
}
