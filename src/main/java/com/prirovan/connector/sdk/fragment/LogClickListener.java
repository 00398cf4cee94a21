/*
 * Forwards a tapped log file from the overview adapter to the hosting activity. The activity must
 * be a LogActivity, or the cast throws ClassCastException.
 */
package com.prirovan.connector.sdk.fragment;

import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;

import java.io.File;

class LogClickListener implements LogOverviewAdapter.OnLogClickListener {
    final LogOverviewFragment fragment;

    LogClickListener(LogOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLogClicked(File log) {
        ((LogActivity) fragment.getActivity()).onLogClicked(log);
    }
}
