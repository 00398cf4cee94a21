/*
 * When the add button is tapped, builds a C1LogTarget from the dialog's current switch and spinner
 * values and passes it to the dialog's listener. The dialog is dismissed whether or not a listener
 * was set.
 */
package com.prirovan.connector.sdk.fragment;

import android.view.View;

import com.prirovan.connector.sdk.model.C1LogTarget;

/** On click listener for the add target dialog. */
class AddTargetClickListener implements View.OnClickListener {
    final AddLogTargetDialogFragment dialog;

    AddTargetClickListener(AddLogTargetDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (dialog.listener != null) {
            // valueOf needs each spinner item's text to match an enum constant name exactly; any
            // other text throws IllegalArgumentException before the listener is called.
            final C1LogTarget.C1LogType c1LogType = C1LogTarget.C1LogType.valueOf(dialog.typeSpinner.getSelectedItem().toString());
            final C1LogTarget.C1LogLevel c1LogLevel = C1LogTarget.C1LogLevel.valueOf(dialog.levelSpinner.getSelectedItem().toString());
            // notify listener with the created C1LogTarget
            dialog.listener.addC1LogTarget(new C1LogTarget(c1LogLevel, c1LogType, dialog.enabledSwitch.isChecked()));
        }
        dialog.dismiss();
    }
}
