/*
 * Three callbacks without results: two name the Theme concerned, while themeListUpdated carries no
 * argument.
 */
package com.obnomex.swmh.xmlfeatures;

/**
 * Told by ThemenMonitorManager, on the main thread, when a topic starts or ends an update and when
 * its list of topics has changed.
 */
public interface ThemenMonitorManagerListener {
    void themeUpdated(Theme theme);

    void themeUpdateStarted(Theme theme);

    void themeListUpdated();
}
