/*
 * Checks that constructing a C1Connector prunes the log directory by the limits in its
 * C1LogSettings. The log helper creates empty files there with a back-dated modification time. Of
 * the four files, the 40-day-old one is over the 30-day limit; of the three left, only the two
 * newest fit the count limit of 2, so the 2-day-old file is expected to go and the 1-second and
 * 1-day files to stay.
 */
package com.prirovan.connector.sdk.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class C1LogSettingsTest {

    /**
     * createNewFile returns false when the name already exists, which fails the test at once.
     */
    private static File log(Context context, String name, long ageMillis) throws Exception {
        File file = new File(FileUtil.createLogDirectory(context), name);
        assertTrue(file.createNewFile());
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void aNewConnectorDeletesLogsOverTheAgeAndCountLimits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 86,400,000 ms; the long factor matters because 40 * day is 3,456,000,000, more than int
        // can hold.
        long day = 24L * 60 * 60 * 1000;
        File oldVerbose = log(context, "C1Connector_1_verbose.log", 40 * day);
        File newestInfo = log(context, "C1Connector_2_info.log", 1000);
        File newerInfo = log(context, "C1Connector_3_info.log", day);
        File oldestInfo = log(context, "C1Connector_4_info.log", 2 * day);
        C1LogSettings settings = new C1LogSettings();
        settings.setMaximumLogFileCount(2);
        settings.setMaximumLogFileAgeDays(30);

        C1ConnectorSettings connectorSettings = new C1ConnectorSettings();
        connectorSettings.setC1LogSettings(settings);
        connectorSettings.setNtpTimeSync(false);
        connectorSettings.setDisableBillingClientFeatures(true);

        // The connector itself is discarded; only its effect on the files during construction is
        // checked.
        new C1Connector(context, connectorSettings);

        assertFalse(oldVerbose.exists());
        assertTrue(newestInfo.exists());
        assertTrue(newerInfo.exists());
        assertFalse(oldestInfo.exists());
    }
}
