/*
 * A process-wide static slot for C1ConnectorSettings. The getter creates a default instance when
 * none was set, and the setter replaces the stored one.
 */
package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

/**
 * Hands the connector's settings to the log screens, which are started without a connector.
 */
public class C1ConnectorSettingsReference {

    private static C1ConnectorSettings settings;

    public static C1ConnectorSettings getC1ConnectorSettings() {
        if (settings == null) {
            settings = new C1ConnectorSettings();
        }
        return settings;
    }

    public static void setC1ConnectorSettings(C1ConnectorSettings connectorSettings) {
        // Passing null clears the slot, so the next get creates a fresh default instance.
        settings = connectorSettings;
    }
}
