package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the log files with a multi-selection for delete and share; the selection survives
 * recreation by file name through the saved state.
 */
public class LogOverviewFragment extends Fragment {

    private Set<File> selectedFiles = new HashSet<>();

    private RecyclerView recyclerView;

    private LogOverviewAdapter adapter;

    private List<File> logFiles;

    private TextView emptyText;
    /**
     * Tracks whether select-all or deselect-all is shown; it can be restored from the bundle
     * before the menu exists.
     */
    private boolean allSelected;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_overview, container, false);

        // find ui components
        recyclerView = view.findViewById(R.id.log_overview_recycler);
        emptyText = view.findViewById(R.id.log_overview_empty_text);

        // set hasOptionsMenu to true in order to access options menu items
        setHasOptionsMenu(true);

        // load and initialize files
        loadLogFiles(savedInstanceState);

        // init the adapter
        adapter = new LogOverviewAdapter();
        adapter.setOnLogClickListener(new LogClickListener(this));
        adapter.setOnSelectionChangeListener(new SelectionChangeListener(this));
        // Files are loaded before this point so the adapter gets both the list and the restored
        // selection.
        adapter.initLogFiles(logFiles);
        adapter.selectFiles(selectedFiles);

        // init UI
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        emptyText.setVisibility(logFiles.isEmpty() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Load log files. Files are loaded in a List as well as some files as a Set
     * with using the extra data of the Bundle instance passed to this method.
     *
     * @param savedInstanceState The state of the LogOverviewFragment.
     */
    private void loadLogFiles(Bundle savedInstanceState) {
        logFiles = new ArrayList<>();
        // The selection always starts empty; only names from a bundle repopulate it, so passing
        // null clears it.
        selectedFiles = new HashSet<>();

        // get log files and extract selected files from the provided Bundle
        File[] logs = FileUtil.getLogFiles(getContext());
        // Arrays.asList gives a fixed-size view over the array, so adding to or removing from
        // logFiles throws.
        logFiles = Arrays.asList(logs);
        if (savedInstanceState != null) {
            // Files are matched by name, so a saved name whose file is gone is dropped.
            List<String> fileNamesToBeSelected = savedInstanceState.getStringArrayList("extra_selected_files");
            for (File l : logs) {
                if (fileNamesToBeSelected.contains(l.getName())) {
                    selectedFiles.add(l);
                }
            }
            allSelected = savedInstanceState.getBoolean("extra_is_all_selected");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            if (selectedFiles.isEmpty()) {
                Toast.makeText(getContext(), "No log files selected!", Toast.LENGTH_LONG).show();
            } else {
                // Both buttons share DeleteConfirmListener, which branches on the button id.
                new AlertDialog.Builder(getContext())
                        .setMessage("Delete the selected log files?")
                        .setNegativeButton("No", new DeleteConfirmListener(this))
                        .setPositiveButton("Yes", new DeleteConfirmListener(this))
                        .show();
            }
            return true;
        } else if (itemId == R.id.action_deselect_all) {
            setAllSelected(false);
            return true;
        } else if (itemId == R.id.action_select_all) {
            setAllSelected(true);
            return true;
        } else if (itemId == R.id.action_share) {
            ((LogActivity) getActivity()).shareLogs(selectedFiles);
            return true;
        } else if (itemId == R.id.action_settings) {
            ((LogActivity) getActivity()).showLogSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Add the file to or remove it from the selection.
     *
     * @param fragment The fragment holding the selection.
     * @param item     The file to be updated.
     * @param selected Whether or not the item is selected.
     */
    static void setFileSelected(LogOverviewFragment fragment, File item, boolean selected) {
        if (selected) {
            fragment.selectedFiles.add(item);
        } else {
            if (fragment.selectedFiles.contains(item)) {
                fragment.selectedFiles.remove(item);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // inflate the menu
        inflater.inflate(R.menu.log_overview, menu);
        // keep a reference as field
        this.menu = menu;
        // reset menu visibility state
        updateMenuState(menu, allSelected);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Update the visibility state of the select all/deselect all menu items.
     *
     * @param allSelected Whether or not all selected is active
     */
    private void updateMenuState(Menu menu, boolean allSelected) {
        // Before the menu exists this returns early and leaves the allSelected flag unchanged.
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.action_select_all).setVisible(!allSelected);
        menu.findItem(R.id.action_deselect_all).setVisible(allSelected);
        this.allSelected = allSelected;
    }

    /**
     * Select or deselect all items.
     *
     * @param allSelected True if all items should be selected, false otherwise
     */
    private void setAllSelected(boolean allSelected) {
        // update menu state
        menu.findItem(R.id.action_select_all).setVisible(!allSelected);
        // menu is dereferenced directly, so this is only reached from menu actions and the delete
        // confirmation, both after the menu is created.
        menu.findItem(R.id.action_deselect_all).setVisible(allSelected);
        // update adapter state
        adapter.toggleSelectAll(allSelected);
        // update our set
        this.allSelected = allSelected;
        if (allSelected) {
            selectedFiles.addAll(logFiles);
        } else {
            selectedFiles.clear();
        }
    }

    /**
     * Update the state of the "all selected" menu item.
     */
    static void updateSelectAllState(LogOverviewFragment f) {
        // The menu flips only at the extremes; a partial selection leaves it as it was. With 3
        // files, going from 3 to 2 selected keeps deselect-all visible. With no files, 0 equals 0,
        // so the first branch wins.
        if (f.selectedFiles.size() == f.logFiles.size()) {
            f.updateMenuState(f.menu, true);
        } else if (f.selectedFiles.size() == 0) {
            f.updateMenuState(f.menu, false);
        }
    }

    /**
     * Delete the selected log files, clear the selection and reload the list of log files.
     */
    static void deleteSelectedFiles(LogOverviewFragment logOverviewFragment) {
        // Files are deleted before setAllSelected(false), which empties the set being iterated
        // here.
        for (File l : logOverviewFragment.selectedFiles) {
            l.delete();
        }
        logOverviewFragment.setAllSelected(false);
        // Reloading with null state restores no selection, and the list shows only what remains on
        // disk.
        logOverviewFragment.loadLogFiles(null);
        logOverviewFragment.adapter.initLogFiles(logOverviewFragment.logFiles);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // update selected files
        ArrayList<String> selectedFileNames = new ArrayList<>();
        // Stored by name because the bundle takes strings; loadLogFiles matches the names back to
        // files.
        for (File f : selectedFiles) {
            selectedFileNames.add(f.getName());
        }
        outState.putStringArrayList("extra_selected_files", selectedFileNames);
        outState.putBoolean("extra_is_all_selected", allSelected);
        super.onSaveInstanceState(outState);
    }
}
