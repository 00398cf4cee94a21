/*
 * Handles the delete-target confirmation for the target bound at construction. Yes removes it from
 * the settings' target list and then from the adapter, and No cancels the dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;

import com.prirovan.connector.sdk.model.C1LogTarget;

/** Handler for deleting a target after user confirmation. */
class DeleteTargetConfirmListener implements DialogInterface.OnClickListener {

    final LogTargetInteractionHandler handler;

    final C1LogTarget target;

    DeleteTargetConfirmListener(LogTargetInteractionHandler handler, C1LogTarget target) {
        this.handler = handler;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // remove target
                this.handler.logSettings.getTargets().remove(this.target);
                // update ui
                this.handler.adapter.removeTarget(this.target);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // cancel the dialog
                dialog.cancel();
                break;
        }
    }
}
