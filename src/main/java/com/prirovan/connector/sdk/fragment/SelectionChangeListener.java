/*
 * Passes each selection change from the overview adapter to LogOverviewFragment. The selected-file
 * set is updated first, and then the select-all menu state, which depends on the set's new size.
 */
package com.prirovan.connector.sdk.fragment;

import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;

import java.io.File;

class SelectionChangeListener implements LogOverviewAdapter.OnSelectionChangeListener {
    final LogOverviewFragment fragment;

    SelectionChangeListener(LogOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelectionChanged(File logFile, boolean selected) {
        LogOverviewFragment.setFileSelected(fragment, logFile, selected);
        LogOverviewFragment.updateSelectAllState(fragment);
    }
}
