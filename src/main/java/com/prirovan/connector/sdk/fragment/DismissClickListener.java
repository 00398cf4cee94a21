package com.prirovan.connector.sdk.fragment;

import android.view.View;

/** On click listener that dismisses the add target dialog. */
class DismissClickListener implements View.OnClickListener {
    final AddLogTargetDialogFragment dialog;

    DismissClickListener(AddLogTargetDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Closes without notifying the listener, so no target is added.
        this.dialog.dismiss();
    }
}
