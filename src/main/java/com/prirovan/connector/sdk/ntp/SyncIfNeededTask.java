/*
 * Runs synchronizeTimeIfNeeded in the background and reports its result through the inherited
 * TimeSyncTask callback.
 */
package com.prirovan.connector.sdk.ntp;

class SyncIfNeededTask extends C1ConnectorTimeProviderImpl.TimeSyncTask {

    final C1ConnectorTimeProviderImpl timeProvider;

    SyncIfNeededTask(
            C1ConnectorTimeProviderImpl timeProvider,
            C1ConnectorTimeProvider.TimeSyncCallback callback
    ) {
        // TimeSyncTask is an inner class, so it must be bound to the provider instance through
        // this qualified super call.
        timeProvider.super(callback);

        this.timeProvider = timeProvider;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return timeProvider.synchronizeTimeIfNeeded();
    }
}
