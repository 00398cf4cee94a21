/*
 * Lets the keyboard's done action, or an action id of IME_NULL, confirm the new-theme dialog
 * through the same handler its confirm button calls.
 */
package com.obnomex.swmh.themenmonitor;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class NewThemeEditorActionListener implements TextView.OnEditorActionListener {

    final ThemenMonitorNewThemeDialogFragment fragment;

    NewThemeEditorActionListener(ThemenMonitorNewThemeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
            fragment.onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked();

        // Returns true for every action id, so each editor action counts as handled even when
        // nothing was triggered.
        return true;
    }
}
