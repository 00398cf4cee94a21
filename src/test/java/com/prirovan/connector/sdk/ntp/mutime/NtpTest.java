/*
 * Tests Ntp and SntpRequest against local SntpServer instances. The first runs the algorithm over
 * a near server and one that answers 300 ms late, and expects the stored time data to come from
 * the answer with the shorter round trip; the second expects an unsynchronized server's answer to
 * be rejected with InvalidNtpResponseException.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import ntp.SntpServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NtpTest {

    @Test
    public void keepsTheAnswerWithTheShortestRoundTrip() throws Exception {
        // The far server takes the near one's port because Ntp.setPort sets a single port for
        // every address queried.
        try (SntpServer near = new SntpServer("127.0.0.1", 0);
             SntpServer far = new SntpServer("127.0.0.2", near.getPort())) {
            far.setLatency(300);
            // The port is static state in Ntp, so each test sets it before querying.
            Ntp.setPort(near.getPort());

            // The far address is listed first, so the result cannot depend on the order the
            // addresses are given in.
            assertTrue(Ntp.performNtpAlgorithm(2000, new InetAddress[]{
                    InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.1")}));
            // the far server's answer is 300 ms late one way: round trip 300, offset 150
            assertTrue(MuTime.timeData.getRoundTripDelay() < 100);
            assertTrue(Math.abs(MuTime.timeData.getSystemClockOffset()) < 50);
        }
    }

    @Test(expected = InvalidNtpResponseException.class)
    public void rejectsAnUnsynchronizedServer() throws Exception {
        try (SntpServer server = new SntpServer("127.0.0.1", 0)) {
            server.setSynchronized(false);
            Ntp.setPort(server.getPort());

            // The exception is expected from send; it leaves the try block after the server is
            // closed.
            new SntpRequest("127.0.0.1", 2000).send();
        }
    }
}
