/*
 * Static logging facade over Timber. Its four public entry points map SDK log levels to Android
 * Log priorities and all pass through one private method that forwards to Timber.
 */
package com.prirovan.connector.sdk.logging;

import android.util.Log;

import timber.log.Timber;

/**
 * The SDK's log calls. Every method goes through log(), so the caller sits at the same stack depth
 * for the console tree's tag. Messages are passed without arguments and are never formatted.
 */
public final class C1Logger {

    private C1Logger() {
    }

    public static void verbose(String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void info(String message) {
        log(Log.INFO, message, null);
    }

    public static void error(String message) {
        log(Log.ERROR, message, null);
    }

    public static void error(String message, Throwable t) {
        log(Log.ERROR, message, t);
    }

    /**
     * Chooses the Timber overload by whether a throwable came in, so an error with a cause carries
     * its stack trace and every other call logs only the text.
     */
    private static void log(int priority, String message, Throwable t) {
        if (t == null) {
            Timber.log(priority, message);
        } else {
            Timber.log(priority, t, message);
        }
    }
}
