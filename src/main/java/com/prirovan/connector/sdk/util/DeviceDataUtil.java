/*
 * Builds the device's identity and description for API calls. generateDeviceId hashes the secure
 * Android id together with build properties into a name-based UUID, so the same inputs always give
 * the same id. getDeviceParameterInfo fills a DeviceParameterInfo from the user model's ids, the
 * connector settings, the service values passed in and facts read from the device and package.
 */
package com.prirovan.connector.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.UserModel;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's identity and description for the API.
 */
public class DeviceDataUtil {

    /**
     * A device id that stays the same for this device and app signing key.
     */
    public static String generateDeviceId(Context context) {
        // On Android 8 and later, the secure Android id differs per app signing key and user,
        // which is where the id's per-key scope comes from.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT;
        // nameUUIDFromBytes is a version 3 (MD5-based) UUID, so equal seeds always give equal ids
        // and the result has the usual 36-character form.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Requires a non-null userModel, whose device and tracking ids must already be set. The
     * platform name is fixed to "android", and the OS release, model and default locale are read
     * on each call.
     */
    public static DeviceParameterInfo getDeviceParameterInfo(Context context, C1ConnectorSettings settings, UserModel userModel,
                                                             String serviceId, String serviceTicket) {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package does not abort the call; the version is simply passed on as null.
            appVersion = null;
        }
        // Classifies by the smallest screen width in dp: 411 gives "phone", while 600 or 800 gives
        // "tablet". Rotation does not change the result because the smallest width is used.
        String deviceClass = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
        return new DeviceParameterInfo(userModel.getDeviceId(), userModel.getTrackingId(), serviceId, serviceTicket,
                settings.getAppId(), settings.getStoreId(), "android", Build.VERSION.RELEASE, deviceClass, Build.MODEL,
                appVersion, Locale.getDefault().toString());
    }
}
