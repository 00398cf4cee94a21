/*
 * Process-wide holder of the last NTP result: Ntp sets it, now() reads it, and an optional store
 * writes every result to disk and supplies the starting value.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import android.content.Context;
import android.os.SystemClock;

/**
 * Holds the synced time process-wide. The time runs on the uptime clock, so changes of the
 * device clock do not move it.
 */
public final class MuTime {

    /**
     * Volatile so that now() can read it without taking the class lock the setters hold.
     */
    static volatile TimeData timeData;
    private static TimeDataStore store;

    private MuTime() {
    }

    public static synchronized boolean diskCacheEnabled() {
        return store != null;
    }

    /**
     * Saves each synced time from now on and takes a saved one if none was synced yet.
     */
    public static synchronized void enableDiskCaching(Context context) {
        store = new TimeDataStore(context);
        if (timeData == null) {
            // Only fills an empty slot, so a result synced before disk caching was enabled is not
            // replaced by older saved data.
            timeData = store.load();
        }
    }

    public static boolean hasTheTime() {
        return timeData != null;
    }

    public static long now() throws MissingTimeDataException {
        // Read once into a local so the null check and the offset see the same object.
        TimeData data = timeData;
        if (data == null) {
            throw new MissingTimeDataException("time not synced yet");
        }
        return SystemClock.elapsedRealtime() + data.getUptimeOffset();
    }

    static synchronized void setTimeData(TimeData data) {
        timeData = data;
        if (store != null) {
            store.save(data);
        }
    }
}
