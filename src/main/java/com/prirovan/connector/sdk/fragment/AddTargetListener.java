/*
 * When the settings list's add-target row is clicked, opens a fresh AddLogTargetDialogFragment in
 * the fragment's activity. It goes through showAddTargetDialog, so a confirmed target is added to
 * that fragment's log settings.
 */
package com.prirovan.connector.sdk.fragment;

import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;

/** The add target click listener. */
class AddTargetListener implements LogSettingsAdapter.OnAddTargetClickListener {
    final LogSettingsFragment fragment;

    AddTargetListener(LogSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAddTargetClicked() {
        LogSettingsFragment.showAddTargetDialog(this.fragment,
                this.fragment.getActivity().getSupportFragmentManager(), new AddLogTargetDialogFragment());
    }
}
