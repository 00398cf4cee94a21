package com.obnomex.swmh.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * Tells you if the app has not been updated since it was first installed
     *
     */
    public static boolean isFirstInstall(Activity activity) {
        // Equal timestamps mean no update has been installed since first install. A failed package
        // lookup falls through to true.
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime
                    == activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return true;
    }

    /**
     * Tells you if the app has been updated since it was first installed.
     *
     */
    public static boolean isInstallFromUpdate(Activity activity) {
        // On a failed lookup this returns false, so it always answers the opposite of
        // isFirstInstall.
        try {
            if (activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime != activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

}
