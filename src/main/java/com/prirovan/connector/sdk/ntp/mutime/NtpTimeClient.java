/*
 * Sends one SNTP request over UDP, checks the server's reply against quality limits, and turns the
 * timestamps into offsets for both the wall clock and the device uptime clock. requestTime runs
 * the exchange: it stamps the request with local time, reads both local clocks around the send and
 * receive, then decodes the server's fields with readTimeStamp and readUnsignedInt, which undo the
 * encoding done by writeTimeStamp. A failed check throws InvalidNtpResponseException; any
 * exception is logged and rethrown, and closeSocket runs on every exit.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import android.os.SystemClock;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client that requests the time from an NTP server and validates the response.
 */

class NtpTimeClient {

    private DatagramSocket socket = null;

    interface TimeResultListener {
        void onTimeResult(TimeData timeData);
    }

    /**
     * Decodes an 8-byte NTP timestamp (32-bit seconds, then a 32-bit binary fraction) to Unix
     * milliseconds: the seconds are shifted from NTP's 1900 epoch, and fraction*1000/2^32 gives
     * the milliseconds, e.g. a fraction of 0x80000000 adds 500 ms.
     */
    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Reads four bytes big-endian; masking each byte with 0xFF prevents sign extension, so the
     * result stays in 0 to 2^32-1 inside a long.
     */
    private long readUnsignedInt(byte[] buffer, int offset) {
        int i0 = buffer[offset] & 0xFF;
        int i1 = buffer[offset + 1] & 0xFF;
        int i2 = buffer[offset + 2] & 0xFF;
        int i3 = buffer[offset + 3] & 0xFF;
        return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;

    }

    /**
     * Encodes the inverse of readTimeStamp, e.g. 1500 ms gives 1 s plus a fraction of
     * 500*2^32/1000 = 0x80000000; only the top three fraction bytes are written.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long currentTimeMillis) {
        long seconds = currentTimeMillis / 1000L;
        long milliseconds = currentTimeMillis - seconds * 1000L;
        long time = seconds + 2208988800L;
        buffer[offset++] = (byte) (time >> 24);
        buffer[offset++] = (byte) (time >> 16);
        buffer[offset++] = (byte) (time >> 8);
        buffer[offset++] = (byte) (time >> 0);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        // The lowest fraction byte is filled with a random value rather than the computed one.
        buffer[offset] = (byte) (Math.random() * 255.0D);
    }

    void closeSocket() {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Send request to NTP server and fills {@link TimeData} with received NTP data.
     */
    TimeData requestTime(String ntpHost, float rootDelayMax_ms, float rootDispersionMax_ms,
                         int serverResponseDelayMax_ms, int timeout)
            throws IOException {
        try {
            final InetAddress address = InetAddress.getByName(ntpHost);
            // 48 bytes is the fixed SNTP header size, and the same buffer is reused for the reply.
            final byte[] buffer = new byte[48];
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, Ntp.port);

            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 27;

            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            long requestTicks = System.currentTimeMillis();
            long requestUptimeTicks = SystemClock.elapsedRealtime();

            // Offset 40 is the transmit timestamp field of the request.
            writeTimeStamp(buffer, 40, requestTicks);
            socket.send(request);

            // Receiving into the same buffer overwrites the request, so all reads below see the
            // server's packet.
            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long responseUptimeTicks = SystemClock.elapsedRealtime();
            long responseTicks = System.currentTimeMillis();

            long receiveTime = readTimeStamp(buffer, 32);
            long transmitTime = readTimeStamp(buffer, 40);
            // Root delay and root dispersion are 16.16 fixed-point seconds, so dividing by 65.536
            // (×1000/65536) yields milliseconds.
            double rootDelayValue = readUnsignedInt(buffer, 4);
            double rootDispersionValue = readUnsignedInt(buffer, 8);

            double rootDelay = rootDelayValue / 65.536D;
            if (rootDelay > rootDelayMax_ms)
                throw new InvalidNtpResponseException("Invalid response from NTP server. %s violation. %f [actual] > %f [expected]", "root_delay", (float) rootDelay, rootDelayMax_ms);

            double rootDispersion = rootDispersionValue / 65.536D;
            if (rootDispersion > rootDispersionMax_ms)
                throw new InvalidNtpResponseException("Invalid response from NTP server. %s violation. %f [actual] > %f [expected]", "root_dispersion", (float) rootDispersion, rootDispersionMax_ms);

            // Only server (4) or broadcast (5) modes are accepted.
            byte mode = (byte) (buffer[0] & 7);
            if ((mode != 4) && (mode != 5))
                throw new InvalidNtpResponseException("untrusted mode value for MuTime: " + mode);

            int stratum = buffer[1] & 0xFF;
            if ((stratum < 1) || (stratum > 15))
                throw new InvalidNtpResponseException("untrusted stratum value for MuTime: " + stratum);

            // Leap indicator 3 marks an unsynchronized server clock.
            byte leap = (byte) ((buffer[0] >> 6) & 3);
            if (leap == 3)
                throw new InvalidNtpResponseException("unsynchronized server responded for MuTime");

            // Round trip minus server processing time, e.g. local send 1000, local receive 1100,
            // server receive 1040, server transmit 1050 gives 100 − 10 = 90 ms.
            long roundTripDelay = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            long serverResponseDelay = Math.abs(roundTripDelay);
            if (serverResponseDelay >= serverResponseDelayMax_ms)
                throw new InvalidNtpResponseException("%s too large for comfort; %f [actual] >= %f [max]",
                        "server_response_delay", serverResponseDelay, serverResponseDelayMax_ms);

            // Measured against the clock now, after the reply checks.
            long timeBuffer = Math.abs(requestTicks - System.currentTimeMillis());
            if (timeBuffer >= 10000L)
                throw new InvalidNtpResponseException("Request was sent more than 10 seconds ago " + timeBuffer);

            // Average of the two one-way differences; with the example above
            // ((1040−1000)+(1050−1100))/2 = −5 ms.
            long clockOffset = ((receiveTime - requestTicks) + (transmitTime - responseTicks)) / 2;
            // Same formula against elapsedRealtime, so adding this offset to elapsedRealtime
            // estimates server time without depending on wall-clock changes.
            long timeOffset = ((receiveTime - requestUptimeTicks) + (transmitTime - responseUptimeTicks)) / 2;

            return new TimeData.Builder()
                    .systemClockOffset(clockOffset)
                    .uptimeOffset(timeOffset)
                    .roundTripDelay(roundTripDelay)
                    .build();
        } catch (Exception e) {
            C1Logger.verbose("[requestTime] SNTP request failed for " + ntpHost + ": " + e.getMessage());
            throw e;
        } finally {
            closeSocket();
        }
    }
}
