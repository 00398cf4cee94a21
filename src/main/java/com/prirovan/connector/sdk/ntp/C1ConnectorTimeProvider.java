/*
 * Contract of the connector's clock source: it reports system, synced and effective time, the
 * offset between them and the sync state, and can start, stop or conditionally run a sync.
 */
package com.prirovan.connector.sdk.ntp;

import java.util.Date;

/**
 * The time the connector signs its requests with: the system time, or the time synchronised over
 * NTP when that is enabled and has succeeded.
 */
public interface C1ConnectorTimeProvider {

    Date getLastSuccessfulTimeSync();

    Date getSyncedTime();

    Date getSystemTime();

    Date getTime();

    Long getTimeOffset();

    boolean isSynchronized();

    boolean isTimeSyncEnabled();

    void setShouldSyncTime(boolean shouldSyncTime);

    void stopSynchronization();

    void synchronizeTime(TimeSyncCallback callback);

    boolean synchronizeTimeIfNeeded();

    /**
     * Told whether the sync succeeded, together with a date.
     */
    interface TimeSyncCallback {
        void onFinish(boolean success, Date adjustTime);
    }
}
