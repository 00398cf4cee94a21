/*
 * Handles the reset-settings confirmation. Yes resets the shared C1LogSettings and rebuilds the
 * adapter from it, and No cancels the dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;

class ResetConfirmListener implements DialogInterface.OnClickListener {
    final LogSettingsInteractionHandler handler;

    ResetConfirmListener(LogSettingsInteractionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // perform the reset
                this.handler.logSettings.reset();
                // update UI
                this.handler.adapter.init(this.handler.logSettings);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // cancel the dialog
                dialog.cancel();
                break;
        }
    }
}
