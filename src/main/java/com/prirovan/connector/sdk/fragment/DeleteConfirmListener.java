/*
 * Handles the delete-logs confirmation dialog. Yes deletes the overview fragment's selected files
 * and reloads the file list, and No cancels the dialog. Any other button value is ignored.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final LogOverviewFragment fragment;

    DeleteConfirmListener(LogOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                LogOverviewFragment.deleteSelectedFiles(fragment);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }
}
