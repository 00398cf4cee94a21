/*
 * Binds a list of log files to rows and keeps the set of checked files, which callers can replace,
 * fill or clear. Tapping a row's name goes to the click listener; changing its check box updates
 * the set and then calls the selection listener. Each bind attaches fresh listeners to the reused
 * holder's views, so a row always acts on the file it currently shows.
 */
package com.prirovan.connector.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One row per log file: a check box for the selection and the name, which opens the file.
 */
public class LogOverviewAdapter extends RecyclerView.Adapter<LogOverviewAdapter.LogViewHolder> {

    /**
     * Starts empty, so getItemCount() returns 0 before initLogFiles() is called.
     */
    private List<File> logFiles = new ArrayList<>();
    private final Set<File> selectedFiles = new HashSet<>();
    private OnLogClickListener onLogClickListener;
    private OnSelectionChangeListener onSelectionChangeListener;

    /**
     * The list is only read, never changed.
     */
    public void initLogFiles(List<File> logFiles) {
        this.logFiles = logFiles;
        // Files that are no longer listed are deselected.
        selectedFiles.retainAll(logFiles);
        notifyDataSetChanged();
    }

    public void selectFiles(Set<File> files) {
        selectedFiles.clear();
        // The selection listener is not told; rebinding sets each box with its listener removed,
        // so nothing fires.
        selectedFiles.addAll(files);
        notifyDataSetChanged();
    }

    public void toggleSelectAll(boolean selectAll) {
        selectedFiles.clear();
        if (selectAll) {
            // Copies the list as it is now; files added by a later initLogFiles() start
            // unselected.
            selectedFiles.addAll(logFiles);
        }
        notifyDataSetChanged();
    }

    public void setOnLogClickListener(OnLogClickListener listener) {
        this.onLogClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.onSelectionChangeListener = listener;
    }

    @Override
    public int getItemCount() {
        return logFiles.size();
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        // Captured so that the listeners below act on this row's file.
        final File file = logFiles.get(position);
        holder.name.setText(file.getName());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLogClickListener != null) {
                    onLogClickListener.onLogClicked(file);
                }
            }
        });
        // The old listener is removed first, because setChecked() on a reused holder would
        // otherwise fire it and change the selection of the file the holder showed before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedFiles.contains(file));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // HashSet ignores adding a file twice or removing an absent one, so repeated
                // events leave the set consistent.
                if (isChecked) {
                    selectedFiles.add(file);
                } else {
                    selectedFiles.remove(file);
                }
                if (onSelectionChangeListener != null) {
                    onSelectionChangeListener.onSelectionChanged(file, isChecked);
                }
            }
        });
    }

    /**
     * Holds the row's check box and name, looked up once per inflated row.
     */
    static class LogViewHolder extends RecyclerView.ViewHolder {

        final CheckBox check;
        final TextView name;

        LogViewHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.log_file_check);
            name = itemView.findViewById(R.id.log_file_name);
        }
    }

    public interface OnLogClickListener {

        void onLogClicked(File log);
    }

    public interface OnSelectionChangeListener {

        void onSelectionChanged(File logFile, boolean selected);
    }
}
