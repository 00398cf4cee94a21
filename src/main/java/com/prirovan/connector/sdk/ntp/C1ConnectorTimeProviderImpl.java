/*
 * Provides the current time corrected by NTP through the MuTime library, and falls back to the
 * device clock when no synced time exists or syncing is disabled. performNtpTimeSyncAndLogTime
 * resolves the NTP hosts, runs the NTP algorithm and records the wall-clock moment of a success in
 * private SharedPreferences under "last_time_sync". synchronizeTimeIfNeeded repeats that only when
 * no success is recorded or the last one is more than a day old. The getters read MuTime afresh on
 * every call. The async variants run on AsyncTask's serial executor, and TimeSyncTask reports the
 * result and the synced time to the callback.
 */
package com.prirovan.connector.sdk.ntp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.ntp.mutime.MissingTimeDataException;
import com.prirovan.connector.sdk.ntp.mutime.MuTime;
import com.prirovan.connector.sdk.ntp.mutime.Ntp;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class uses the MuTime library to synchronize time.
 */

public class C1ConnectorTimeProviderImpl implements C1ConnectorTimeProvider {

    /**
     * Shared by all instances and used only to format times in log lines.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMAN);
    /**
     * Four decimals, e.g. 1234 ms divided by 1000f prints as 1.2340 where the locale uses a dot.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#0.0000");
    /**
     * 86,400,000 ms: the age after which synchronizeTimeIfNeeded syncs again.
     */
    private static final Long oneDayMillis = 1000L * 60L * 60L * 24L;

    /**
     * Held only in memory and true for each new instance; it decides whether getTime and
     * isSynchronized use the MuTime value.
     */
    private boolean timeSyncEnabled = true;
    private boolean syncStarted = false;

    private final SharedPreferences prefs;

    /**
     * Default hosts, used when the preferences hold no "ntp_servers" entry.
     */
    private static String[] ntpServers = new String[]{"time.google.com", "time.apple.com", "pool.ntp.org"};

    /**
     * 5,000 ms, used both for host resolution and for the NTP algorithm.
     */
    private static int ntpTimeoutMs = 5 * 1000;

    public C1ConnectorTimeProviderImpl(Context context) {

        // Disk caching is switched on once; later instances find it already enabled and skip the
        // call.
        if (!MuTime.diskCacheEnabled()) {
            MuTime.enableDiskCaching(context);
        }

        // Holds the last-success timestamp and the optional server list and port overrides.
        this.prefs = context.getSharedPreferences("com.prirovan.connector.sdk.timeprovider", Context.MODE_PRIVATE);
    }

    /**
     * Returns null instead of throwing when MuTime holds no time yet, or when it reports missing
     * data despite hasTheTime.
     */
    private Long getMuTimeNow() {

        Long mutimeNowMillis = null;

        if (MuTime.hasTheTime()) {
            try {
                mutimeNowMillis = MuTime.now();
            } catch (MissingTimeDataException e) {
                e.printStackTrace();
            }
        }

        return mutimeNowMillis;
    }

    /**
     * perform Ntp sync with MuTime library and log the result
     */
    final boolean performNtpTimeSyncAndLogTime() {

        boolean success = false;
        long t0 = System.currentTimeMillis();

        C1Logger.verbose("[updateAndLogTime] start sync");

        try {
            // A setting may point the sync at other servers, e.g. one on this machine.
            String[] servers = prefs.contains("ntp_servers") ? prefs.getString("ntp_servers", "").split(",") : ntpServers;
            // Defaults to 123, the standard NTP port; the setting goes through a static call on
            // Ntp, before host resolution.
            Ntp.setPort(prefs.getInt("ntp_port", 123));
            InetAddress[] addresses = Ntp.resolveMultipleNtpHosts(ntpTimeoutMs, servers);

            boolean result = Ntp.performNtpAlgorithm(ntpTimeoutMs, addresses);

            if (result) {

                // The stored value is the system clock, not the synced time, so the one-day check
                // later compares system clock readings only.
                Long currentTimeMillis = System.currentTimeMillis();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_time_sync", currentTimeMillis);
                // commit writes synchronously, so the timestamp is persisted before success is
                // returned.
                editor.commit();

                success = true;
            }

        } catch (Exception e) {
            // Any exception, such as a failed host lookup, is logged, and the method returns false
            // instead of rethrowing.
            C1Logger.error("[updateTime] sync exception: " + e);
        }

        long method_took = System.currentTimeMillis() - t0;

        C1Logger.verbose("[updateAndLogTime] success: " + success + " sync duration: " + decimalFormat.format(method_took / 1000f) + "s");
        C1Logger.verbose("[updateAndLogTime] current system time: " + dateFormat.format(getSystemTime()));
        C1Logger.verbose("[updateAndLogTime] current synced time: " + (getSyncedTime() == null ? "null" : dateFormat.format(getSyncedTime())));

        return success;
    }

    @Override
    public Date getLastSuccessfulTimeSync() {

        Date result = null;

        // Both the missing-key default and the -1 written by stopSynchronization fail the positive
        // check and yield null.
        long value = prefs.getLong("last_time_sync", -1);

        if (value > 0) {
            result = new Date(value);
        }

        return result;
    }


    @Override
    public Date getSyncedTime() {

        Date result = null;

        Long mutimeNow = getMuTimeNow();

        if (mutimeNow != null) {
            result = new Date(mutimeNow);
        }

        return result;
    }

    @Override
    public Date getSystemTime() {
        return new Date();
    }


    @Override
    public Date getTime() {

        // Return the synced time if there is one, the system time otherwise.
        if (timeSyncEnabled && getSyncedTime() != null) {
            return getSyncedTime();
        }
        else {
            // Also reached when sync is disabled, even if MuTime holds a time.
            return getSystemTime();
        }
    }

    @Override
    public Long getTimeOffset() {

        Long ntpTimeOffset = null;
        Date nTpTime = getSyncedTime();

        if (nTpTime != null) {
            // Positive when the device clock runs ahead, e.g. system 10,500 and synced 10,000 give
            // 500, logged as 0.5000 s.
            ntpTimeOffset = System.currentTimeMillis() - nTpTime.getTime();
        }

        String offsetString = "null";
        String dateString = "null";

        if (ntpTimeOffset != null) {
            offsetString = decimalFormat.format(ntpTimeOffset / 1000f);
        }

        // only format the synced time if there is one

        if (nTpTime != null) {
            dateString = dateFormat.format(nTpTime);
        }

        C1Logger.verbose("Current system time: " + dateFormat.format(getSystemTime()));
        C1Logger.verbose("Current synced time: " + dateString + " (offset: " + offsetString + "s)");

        // Null whenever MuTime has no time, regardless of timeSyncEnabled.
        return ntpTimeOffset;
    }

    @Override
    public boolean isSynchronized() {
        return timeSyncEnabled && getSyncedTime() != null;
    }

    @Override
    public boolean isTimeSyncEnabled() {
        return timeSyncEnabled;
    }

    @Override
    public void setShouldSyncTime(boolean shouldSyncTime) {
        // Enabling only sets the flag; no sync starts until one of the sync methods is called.
        timeSyncEnabled = shouldSyncTime;

        if(!shouldSyncTime) {
            stopSynchronization();
        }
    }

    @Override
    public void stopSynchronization() {
        timeSyncEnabled = false;

        SharedPreferences.Editor editor = prefs.edit();
        // Writing -1 makes the next enabled synchronizeTimeIfNeeded call sync at once and makes
        // getLastSuccessfulTimeSync return null.
        editor.putLong("last_time_sync", -1L);
        editor.commit();

        C1Logger.verbose("disable time sync");
    }


    @SuppressLint("StaticFieldLeak")
    @Override
    public void synchronizeTime(final TimeSyncCallback callback) {

        // A new task is created per call because an AsyncTask instance can execute only once.
        SyncTask syncTask = new SyncTask(this, callback);

        // The serial executor runs queued tasks one at a time, so this and
        // synchronizeTimeIfNeededAsync do not overlap with each other.
        syncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * checks, if time must be synced.
     */
    @Override
    public boolean synchronizeTimeIfNeeded() {

        C1Logger.verbose("[synchronizeTimeIfNeeded] isTimeSyncEnabled: " + timeSyncEnabled);

        boolean success = false;

        if (timeSyncEnabled) {

            long lastSuccessfulSyncTime = prefs.getLong("last_time_sync", -1);
            // E.g. a last sync at 1,000 and a current time of 86,402,000 give 86,401,000, which
            // exceeds one day, so a new sync runs.
            long timeSinceLastSyncMillis = (System.currentTimeMillis() - lastSuccessfulSyncTime );
            // A negative stored value, whether never synced or stopped, forces a sync whatever its
            // age.
            boolean needsNewSync = lastSuccessfulSyncTime < 0 || timeSinceLastSyncMillis > oneDayMillis;

            // syncStarted is set while a sync runs here; calls meanwhile take the else branch.
            if (!syncStarted && needsNewSync) {
                syncStarted = true;

                success = performNtpTimeSyncAndLogTime();
                syncStarted = false;
            } else {
                Long now = getMuTimeNow();

                // Success only if MuTime holds a time.
                success = now != null;

                C1Logger.verbose("[synchronizeTimeIfNeeded] no sync required. Synced time: " + (now != null ? dateFormat.format(now) : "null"));
                C1Logger.verbose("[synchronizeTimeIfNeeded] current system time: " + dateFormat.format(getSystemTime()));
            }

        } else {
            // Disabled sync counts as success, since getTime then falls back to the system time.
            success = true;
        }

        return success;
    }

    @SuppressLint("StaticFieldLeak")
    public void synchronizeTimeIfNeededAsync(final TimeSyncCallback callback) {

        SyncIfNeededTask syncIfNeededTask = new SyncIfNeededTask(this, callback);

        syncIfNeededTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Base task that reports its result together with the synced time
     */
    abstract class TimeSyncTask extends AsyncTask<Void, Void, Boolean> {

        private TimeSyncCallback callback;

        TimeSyncTask(TimeSyncCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the main thread after doInBackground; the synced time is read at this moment
            // and is null if MuTime holds none.
            callback.onFinish(result, getSyncedTime());
        }
    }

}
