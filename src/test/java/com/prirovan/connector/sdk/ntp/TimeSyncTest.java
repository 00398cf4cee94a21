package com.prirovan.connector.sdk.ntp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ntp.SntpServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeSyncTest {

    @Test
    public void syncsTheClockWithTheServerTheSettingNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, read back through getPort; try-with-resources
        // closes the server at the end.
        try (SntpServer server = new SntpServer("127.0.0.1", 0)) {
            // commit writes synchronously, so the values are stored before the connector is
            // created.
            context.getSharedPreferences("com.prirovan.connector.sdk.timeprovider", Context.MODE_PRIVATE).edit()
                    .putString("ntp_servers", "127.0.0.1")
                    .putInt("ntp_port", server.getPort())
                    .commit();
            C1ConnectorTimeProvider timeProvider = new C1Connector(context, new C1ConnectorSettings()).getTimeProvider();
            // the first sync gets no valid answer; the next call tries again
            server.setSynchronized(false);
            assertFalse(timeProvider.synchronizeTimeIfNeeded());
            server.setSynchronized(true);

            assertTrue(timeProvider.synchronizeTimeIfNeeded());
            assertNotNull(timeProvider.getLastSuccessfulTimeSync());
            assertTrue(timeProvider.isSynchronized());
            // Both ends use the same machine clock, so an offset within 1000 ms means the sync
            // used the local server's answer.
            assertTrue(Math.abs(timeProvider.getTimeOffset()) < 1000);
        }
    }
}
