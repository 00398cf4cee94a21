package com.prirovan.connector.sdk.fragment;

import com.prirovan.connector.sdk.model.C1LogTarget;

/** Handler that is called when a target is added. */
class AddTargetDialogListener implements AddLogTargetDialogFragment.OnAddC1LogTargetListener {
    final LogSettingsFragment fragment;

    AddTargetDialogListener(LogSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The adapter is rebuilt from the settings after the add, so the list shows the new target.
     */
    @Override
    public void addC1LogTarget(C1LogTarget c1LogTarget) {
        // save
        this.fragment.logSettings.addTarget(c1LogTarget);
        // update ui
        this.fragment.adapter.init(this.fragment.logSettings);
    }
}
