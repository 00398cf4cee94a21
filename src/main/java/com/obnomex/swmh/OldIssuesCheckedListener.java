/*
 * Handles the auto-remove-old-issues switch in the settings fragment. It saves the new state in
 * the app and enables or disables the minus and plus controls to match. When the user taps the
 * switch, it first records the original setting in the fragment's pending changes.
 */
package com.obnomex.swmh;

import android.widget.CompoundButton;

class OldIssuesCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsFragment fragment;

    OldIssuesCheckedListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == fragment.mAutoRemoveOldIssuesSwitch){

            // isPressed separates a user tap from programmatic setChecked calls, so setting the
            // switch from code never creates a pending change.
            if(buttonView.isPressed()){

                if(fragment.mPendingChanges == null){

                    fragment.mPendingChanges = fragment.new PendingChanges();

                }

                // remember the original auto-delete state once, before the first user change
                if(fragment.mPendingChanges.getAutoRemoveEnabled() == -1){

                    fragment.mPendingChanges.setAutoRemoveEnabled(SWMHApp.get().oldIssuesAutoDeleteEnabled() ? 1 : 0);

                }

            }

            fragment.mAutoRemoveOldIssuesSwitch.setChecked(isChecked);
            SWMHApp.get().setOldIssuesAutoDeleteEnabled(isChecked);

            fragment.mAutoRemoveOldIssuesMinus.setEnabled(isChecked);
            fragment.mAutoRemoveOldIssuesPlus.setEnabled(isChecked);

        }
    }

}
