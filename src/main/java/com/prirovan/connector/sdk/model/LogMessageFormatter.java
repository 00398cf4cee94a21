/*
 * Builds a JSON log entry with a timestamp, the level name, the stored tracking and user ids when
 * present, the message, and the class, method and line of one stack frame. getJson reads the ids
 * through a new SharedPreferencesStore and UserModel on every call, then addStackInfo adds the
 * frame.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LogMessageFormatter {

    private static void addStackInfo(JSONObject json) throws JSONException {
        // The stack trace is an array of elements, starting with the current
        // method and going backwards. We'll skip past the logging frames to
        // the caller of the logger.

        StackTraceElement[] stackTraceEntries = (new Throwable()).getStackTrace();

        // The index counts frames from addStackInfo itself, so it only lands on the intended frame
        // while the number of logging frames above it stays the same.
        int offset = 8;

        // A too-short trace throws instead of indexing out of bounds, and getJson catches only
        // JSONException, so this reaches the logger's caller.
        if (stackTraceEntries.length <= offset) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }

        StackTraceElement e = stackTraceEntries[offset];

        json.put("class", e.getClassName());
        json.put("method", e.getMethodName());
        json.put("line", e.getLineNumber());
    }

    public static JSONObject getJson(Context context, int level, String message) {

        JSONObject logEntry = new JSONObject();

        try {
            logEntry.put("timestamp", C1LogSettings.DATE_FORMAT.format(new Date()));
            C1LogTarget.C1LogLevel l = C1LogTarget.C1LogLevel.getLogLevel(level);
            // Unknown level numbers are written as UNDEFINED rather than failing.
            logEntry.put("level", l == null ? "UNDEFINED" : l.name());
            SharedPreferencesStore preferencesStore = new SharedPreferencesStore(context);
            UserModel userModel = new UserModel(preferencesStore);
            String trackingId = userModel.getTrackingId();

            if (!TextUtils.isEmpty(trackingId)) {
                logEntry.put("trackingId", trackingId);
            }

            String userId = userModel.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                logEntry.put("userId", userId);
            }
            logEntry.put("message", message);

            addStackInfo(logEntry);
        } catch (JSONException e) {
            // On a JSON error the partly filled entry is still returned.
            e.printStackTrace();
        }


        return logEntry;
    }
}
