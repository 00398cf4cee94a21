package com.prirovan.connector.sdk.ntp;

/**
 * AsyncTask that performs the actual time synchronization with the NTP servers
 */
class SyncTask extends C1ConnectorTimeProviderImpl.TimeSyncTask {

    /**
     * Provider that owns the inner TimeSyncTask and does the work.
     */
    final C1ConnectorTimeProviderImpl timeProvider;

    SyncTask(
            C1ConnectorTimeProviderImpl timeProvider,
            C1ConnectorTimeProvider.TimeSyncCallback callback
    ) {
        // Qualified super call supplies the enclosing instance the inner TimeSyncTask needs.
        timeProvider.super(callback);

        this.timeProvider = timeProvider;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Always syncs, ignoring the one-day interval and the enabled flag.
        return timeProvider.performNtpTimeSyncAndLogTime();
    }
}
