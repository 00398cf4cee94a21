package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.model.C1LogSettings;

/**
 * Edits the shared C1LogSettings in place through the adapter's interaction handlers.
 */
public class LogSettingsFragment extends Fragment {

    /**
     * Package-visible so AddTargetDialogListener can add to the settings and refresh the list.
     */
    LogSettingsAdapter adapter;
    C1LogSettings logSettings;

    private RecyclerView content;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance; the adapter and every handler edit this same object.
        logSettings = C1ConnectorSettingsReference.getC1ConnectorSettings().getC1LogSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the fragment layout and create fragment view
        content = (RecyclerView) inflater.inflate(R.layout.fragment_log_settings, container, false);

        adapter = new LogSettingsAdapter(logSettings);
        // Both handlers get the same settings object and adapter, so an edit from either is
        // reflected in one place.
        adapter.setLogSettingsInteractionListener(new LogSettingsInteractionHandler(this.getContext(), logSettings, adapter));
        adapter.setLogTargetInteractionListener(new LogTargetInteractionHandler(this.getContext(), logSettings, adapter));
        adapter.setAddTargetClickListener(new AddTargetListener(this));
        // Called after the listeners are set, so the rows it builds can reach them.
        adapter.init(logSettings);

        // init UI
        content.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));
        content.setAdapter(adapter);

        // show content
        return content;
    }

    /**
     * Show the dialog for adding a log target to the log settings.
     *
     * @param fragment        The fragment whose log settings receive the new target
     * @param fragmentManager The {@link FragmentManager} hosting the dialog fragment
     * @param dialogFragment  The {@link AddLogTargetDialogFragment} to be shown
     */
    static void showAddTargetDialog(LogSettingsFragment fragment, FragmentManager fragmentManager, AddLogTargetDialogFragment dialogFragment) {
        // add a listener that is notified when a C1LogTarget is added
        dialogFragment.setOnAddC1LogTargetListener(new AddTargetDialogListener(fragment));
        // begin the transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // add the dialog
        ft.add(dialogFragment, AddLogTargetDialogFragment.class.getSimpleName());
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved; the transaction can then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }
}
