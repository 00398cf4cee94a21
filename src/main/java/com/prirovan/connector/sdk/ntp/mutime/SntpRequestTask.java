package com.prirovan.connector.sdk.ntp.mutime;

import java.util.Set;

/**
 * Helper class used to send a request asynchronously
 */
final class SntpRequestTask implements Runnable {

    final SntpRequest request;
    /**
     * Shared by all tasks running at once, so the set must accept concurrent adds.
     */
    final Set<TimeData> results;

    SntpRequestTask(SntpRequest request, Set<TimeData> results) {
        this.request = request;
        this.results = results;
    }

    @Override
    public void run() {
        // A failing server only leaves fewer results; it never stops the other requests.
        try {
            TimeData data = request.send();
            results.add(data);
        } catch (Exception exception) {
            // a failed request contributes no result
        }
    }


}
