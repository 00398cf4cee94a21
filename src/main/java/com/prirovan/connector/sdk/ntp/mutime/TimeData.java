/*
 * Immutable NTP result made through its Builder; MuTime derives the current time from
 * uptimeOffset, and Ntp chooses among results by roundTripDelay.
 */
package com.prirovan.connector.sdk.ntp.mutime;

/**
 * Result of an SNTP exchange: server time = System.currentTimeMillis() + systemClockOffset
 * = SystemClock.elapsedRealtime() + uptimeOffset.
 */
public final class TimeData {

    private final long systemClockOffset;
    /**
     * Example: if the server says 1500 while currentTimeMillis is 1000 and elapsedRealtime is 200,
     * systemClockOffset is 500 and uptimeOffset is 1300.
     */
    private final long uptimeOffset;
    /**
     * Signed; Ntp compares its absolute value.
     */
    private final long roundTripDelay;

    private TimeData(Builder builder) {
        this.systemClockOffset = builder.systemClockOffset;
        this.uptimeOffset = builder.uptimeOffset;
        this.roundTripDelay = builder.roundTripDelay;
    }

    public long getSystemClockOffset() {
        return systemClockOffset;
    }

    public long getUptimeOffset() {
        return uptimeOffset;
    }

    public long getRoundTripDelay() {
        return roundTripDelay;
    }

    public static final class Builder {

        private long systemClockOffset;
        private long uptimeOffset;
        private long roundTripDelay;

        public Builder() {
        }

        /**
         * Copies all three fields, so one can be changed while the others are kept.
         */
        public Builder(TimeData timeData) {
            this.systemClockOffset = timeData.systemClockOffset;
            this.uptimeOffset = timeData.uptimeOffset;
            this.roundTripDelay = timeData.roundTripDelay;
        }

        public Builder systemClockOffset(long systemClockOffset) {
            this.systemClockOffset = systemClockOffset;
            return this;
        }

        public Builder uptimeOffset(long uptimeOffset) {
            this.uptimeOffset = uptimeOffset;
            return this;
        }

        public Builder roundTripDelay(long roundTripDelay) {
            this.roundTripDelay = roundTripDelay;
            return this;
        }

        /**
         * A field never set builds as 0.
         */
        public TimeData build() {
            return new TimeData(this);
        }
    }
}
