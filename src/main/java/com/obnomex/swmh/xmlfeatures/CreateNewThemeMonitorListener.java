/*
 * Single callback reporting, through two flags, whether a new topic folder was created.
 */
package com.obnomex.swmh.xmlfeatures;

/**
 * The end of ThemenMonitorManager.createTheme: created, or refused because a folder of that name
 * exists already.
 */
public interface CreateNewThemeMonitorListener {
    void createThemeFinished(boolean success, boolean isAlreadyAdded);
}
