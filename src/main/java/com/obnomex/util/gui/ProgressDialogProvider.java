/*
 * Lets callers block a screen with a progress dialog and unblock it.
 */
package com.obnomex.util.gui;

/**
 * A screen that can block itself with a progress dialog while work runs.
 */
public interface ProgressDialogProvider
{
    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}
