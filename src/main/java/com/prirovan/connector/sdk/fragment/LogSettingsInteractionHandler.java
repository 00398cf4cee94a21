/*
 * Applies edits from the log settings view directly to the shared C1LogSettings object; a reset
 * first asks for confirmation. The settings and adapter fields are package-visible because
 * ResetConfirmListener reads them to reset the settings and rebuild the adapter.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.view.LogSettingsView;

/** Interaction handler for the log settings. */
class LogSettingsInteractionHandler implements LogSettingsView.OnLogSettingsInteractionListener {

    private Context context;

    C1LogSettings logSettings;

    LogSettingsAdapter adapter;

    public LogSettingsInteractionHandler(Context context, C1LogSettings logSettings, LogSettingsAdapter adapter) {
        this.context = context;
        this.logSettings = logSettings;
        this.adapter = adapter;
    }

    @Override
    public void onLogFilesAgeDaysChanged(int logFilesAgeDays) {
        this.logSettings.setMaximumLogFileAgeDays(logFilesAgeDays);
    }

    @Override
    public void onLogFilesCountChanged(int logFilesCount) {
        this.logSettings.setMaximumLogFiles(logFilesCount);
    }

    @Override
    public void onLogSettingsEnabledChanged(boolean isChecked) {
        this.logSettings.setEnabled(isChecked);
    }

    @Override
    public void onResetLogSettingsClicked() {
        // Show confirm dialog for resetting log settings
        new AlertDialog.Builder(this.context)
                .setTitle(R.string.log_settings_reset_title)
                .setMessage(R.string.log_settings_reset_text)
                .setNegativeButton(R.string.no, new ResetConfirmListener(this))
                .setPositiveButton(R.string.yes, new ResetConfirmListener(this))
                .show();
    }
}
