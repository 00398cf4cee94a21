/*
 * Persists one TimeData as three longs in a private SharedPreferences file. MuTime reads it when
 * disk caching is enabled and nothing is synced yet, and rewrites it after every sync.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last {@link TimeData} in SharedPreferences so a synced time survives a restart.
 */
public class TimeDataStore {

    private static final String SYSTEM_CLOCK_OFFSET = "system_clock_offset";
    private static final String UPTIME_OFFSET = "uptime_offset";
    private static final String ROUND_TRIP_DELAY = "round_trip_delay";

    private final SharedPreferences prefs;

    public TimeDataStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.prefs = context.getSharedPreferences("com.prirovan.connector.sdk.mutime", Context.MODE_PRIVATE);
    }

    /**
     * @return the saved time data, or null if none was saved
     */
    public TimeData load() {
        // The presence of the uptime offset alone decides whether anything was saved; the other
        // two values fall back to 0 if missing.
        if (!prefs.contains(UPTIME_OFFSET)) {
            return null;
        }
        return new TimeData.Builder()
                .systemClockOffset(prefs.getLong(SYSTEM_CLOCK_OFFSET, 0))
                .uptimeOffset(prefs.getLong(UPTIME_OFFSET, 0))
                .roundTripDelay(prefs.getLong(ROUND_TRIP_DELAY, 0))
                .build();
    }

    public void save(TimeData timeData) {
        // commit writes synchronously, so the thread that synced blocks until the file is written.
        prefs.edit()
                .putLong(SYSTEM_CLOCK_OFFSET, timeData.getSystemClockOffset())
                .putLong(UPTIME_OFFSET, timeData.getUptimeOffset())
                .putLong(ROUND_TRIP_DELAY, timeData.getRoundTripDelay())
                .commit();
    }
}
