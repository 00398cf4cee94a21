/*
 * Keeps stored MuTime time data consistent across clock changes and reboots. As a broadcast
 * receiver it loads the saved TimeData. On a time change it recomputes the system clock offset
 * from the unaffected uptime; after boot it recomputes the uptime offset from the system clock,
 * then saves the result. Nothing is saved when no time data exists.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.prirovan.connector.sdk.logging.C1Logger;

public final class TimeDataPreserver extends BroadcastReceiver {

    private TimeDataStore store;

    public TimeDataPreserver(TimeDataStore store) {
        this.store = store;
    }

    /**
     * Manifest-registered receivers need a no-argument constructor; the store is then created from
     * the receiving context.
     */
    public TimeDataPreserver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (store == null) {
            store = new TimeDataStore(context);
        }

        final TimeData current = store.load();
        C1Logger.info("TimeDataPreserver [onReceive] action \"" + intent.getAction() + "\" detected. Repairing TimeData: " + (current == null));

        // With no saved data there is nothing to repair.
        if (current == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        final long uptimeMillis = SystemClock.elapsedRealtime();

        final TimeData.Builder timeDataBuilder = new TimeData.Builder(current);

        // Actions matching neither case leave the store unchanged.
        switch (intent.getAction()) {
            case Intent.ACTION_TIME_CHANGED:
                // the uptime is unaffected, so the system clock offset is derived from it
                final long newSystemClock = (uptimeMillis + current.getUptimeOffset()) - now;

                // E.g. uptime 2,000 plus uptime offset 48,100 gives 50,100; with the clock now at
                // 60,000 the new offset is -9,900.
                TimeData newAfterTimeChanged = timeDataBuilder.systemClockOffset(newSystemClock).build();

                store.save(newAfterTimeChanged);

                break;
            case Intent.ACTION_BOOT_COMPLETED:

                // the uptime was reset, so the uptime offset is derived from the system clock
                // Uptime restarts at boot, e.g. now 50,000 + offset 100 = 50,100, minus uptime
                // 2,000 gives 48,100.
                final long newUptime = (now + current.getSystemClockOffset()) - uptimeMillis;
                final TimeData newAfterBoot = timeDataBuilder.uptimeOffset(newUptime).build();

                store.save(newAfterBoot);

                break;
        }
    }
}
