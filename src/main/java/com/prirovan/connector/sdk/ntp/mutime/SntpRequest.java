/*
 * Holds one server and its timeout, and runs a single exchange through NtpTimeClient with fixed
 * limits, all in milliseconds.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import java.io.IOException;

/**
 * One SNTP exchange with one server, with the limits an answer must keep to be trusted.
 */
final class SntpRequest {

    static final float ROOT_DELAY_MAX_MS = 100f;
    static final float ROOT_DISPERSION_MAX_MS = 100f;
    static final int SERVER_RESPONSE_DELAY_MAX_MS = 750;

    final String host;
    final int timeoutMs;

    SntpRequest(String host, int timeoutMs) {
        this.host = host;
        this.timeoutMs = timeoutMs;
    }

    TimeData send() throws IOException {
        // A new client is made for every send.
        return new NtpTimeClient().requestTime(host, ROOT_DELAY_MAX_MS, ROOT_DISPERSION_MAX_MS,
                SERVER_RESPONSE_DELAY_MAX_MS, timeoutMs);
    }
}
