/*
 * Starts a search when the keyboard's search action fires in the menu fragment's search field,
 * hiding the keyboard and handing the field to the main activity.
 */
package com.obnomex.swmh;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final MenuFragment fragment;

    SearchEditorActionListener(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if(actionId == EditorInfo.IME_ACTION_SEARCH){

            fragment.hideKeyboard(fragment.searchEditText);
            fragment.getMainActivity().gotoSearchFragment(fragment.searchEditText);

        }

        // Returns true for every action id, so other editor actions are consumed too.
        return true;
    }

}
