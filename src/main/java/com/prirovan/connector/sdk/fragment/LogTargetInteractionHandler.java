/*
 * Handles actions from a single log target view. A delete goes through a Yes/No dialog whose
 * DeleteTargetConfirmListener uses this handler's settings and adapter fields. An enable toggle
 * updates the stored target in place.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.view.LogTargetView;

/** Interaction handler for a {@link C1LogTarget}. */
class LogTargetInteractionHandler implements LogTargetView.OnLogTargetInteractionListener {

    private Context context;

    C1LogSettings logSettings;

    LogSettingsAdapter adapter;

    public LogTargetInteractionHandler(Context context, C1LogSettings logSettings, LogSettingsAdapter adapter) {
        this.context = context;
        this.logSettings = logSettings;
        this.adapter = adapter;
    }

    @Override
    public void onLogTargetDeleteClicked(C1LogTarget c1LogTarget) {
        // show dialog asking for confirmation
        new AlertDialog.Builder(this.context)
                .setMessage(R.string.log_settings_delete_target)
                .setNegativeButton(R.string.no, new DeleteTargetConfirmListener(this, c1LogTarget))
                .setPositiveButton(R.string.yes, new DeleteTargetConfirmListener(this, c1LogTarget))
                .show();
    }

    @Override
    public void onLogTargetEnabledChanged(C1LogTarget c1LogTarget, boolean isChecked) {
        // indexOf matches by equals, so the flag is set on the stored entry equal to the argument
        // rather than on the argument itself. A target not in the list gives -1, and the toggle is
        // ignored.
        int index = this.logSettings.getTargets().indexOf(c1LogTarget);
        if (index < 0) {
            return;
        }

        this.logSettings.getTargets().get(index).setEnabled(isChecked);
    }
}
