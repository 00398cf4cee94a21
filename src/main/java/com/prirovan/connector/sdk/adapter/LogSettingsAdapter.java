/*
 * Feeds a RecyclerView from one C1LogSettings. Row 0 binds the settings view, rows 1 to n bind
 * entries of the adapter's own target list, and the last row is the add button. Listeners are kept
 * in fields and handed to the views only at bind time, so a settings or target listener set after
 * a row is bound reaches that row only when it binds again. The add row reads its field when
 * clicked. init and removeTarget keep the list and the change notifications in step.
 */
package com.prirovan.connector.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.view.LogSettingsView;
import com.prirovan.connector.sdk.view.LogTargetView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the log settings: the general settings first, then one row per target, then the "add
 * target" row. The targets are a copy, so a target removed from the settings stays until
 * removeTarget or init.
 */
public class LogSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder picks a layout for each, and
     * onBindViewHolder uses them to choose the cast.
     */
    private static final int TYPE_SETTINGS = 0;
    private static final int TYPE_TARGET = 1;
    private static final int TYPE_ADD = 2;

    private C1LogSettings logSettings;
    /**
     * Row i, for i from 1 to size, shows targets.get(i - 1).
     */
    private List<C1LogTarget> targets;
    private LogSettingsView.OnLogSettingsInteractionListener logSettingsInteractionListener;
    private LogTargetView.OnLogTargetInteractionListener logTargetInteractionListener;
    private OnAddTargetClickListener addTargetClickListener;

    public LogSettingsAdapter(C1LogSettings logSettings) {
        this.logSettings = logSettings;
        this.targets = new ArrayList<>(logSettings.getTargets());
    }

    /**
     * Swaps the settings and rebuilds the copy, then redraws every row, because the number of rows
     * may have changed.
     */
    public void init(C1LogSettings logSettings) {
        this.logSettings = logSettings;
        this.targets = new ArrayList<>(logSettings.getTargets());
        notifyDataSetChanged();
    }

    /**
     * indexOf compares with equals and only the first match is removed; a target not in the list
     * changes nothing.
     */
    public void removeTarget(C1LogTarget target) {
        int index = targets.indexOf(target);
        if (index >= 0) {
            targets.remove(index);
            // Shifted by one because row 0 holds the settings: the target at index 2 sits in row
            // 3.
            notifyItemRemoved(index + 1);
        }
    }

    public void setLogSettingsInteractionListener(LogSettingsView.OnLogSettingsInteractionListener listener) {
        this.logSettingsInteractionListener = listener;
    }

    public void setLogTargetInteractionListener(LogTargetView.OnLogTargetInteractionListener listener) {
        this.logTargetInteractionListener = listener;
    }

    public void setAddTargetClickListener(OnAddTargetClickListener listener) {
        this.addTargetClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One settings row plus one add row: three targets give five rows, and no targets still
        // give two.
        return targets.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_SETTINGS;
        }
        // With two targets, positions 1 and 2 are targets and position 3 is the add row.
        return position <= targets.size() ? TYPE_TARGET : TYPE_ADD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root views of the first two layouts must be LogSettingsView and LogTargetView,
        // because onBindViewHolder casts itemView to them.
        int layout = viewType == TYPE_SETTINGS ? R.layout.view_log_settings
                : viewType == TYPE_TARGET ? R.layout.view_log_target : R.layout.item_log_add_target;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_SETTINGS:
                ((LogSettingsView) holder.itemView).bind(logSettings, logSettingsInteractionListener);
                break;
            case TYPE_TARGET:
                ((LogTargetView) holder.itemView).bind(targets.get(position - 1), logTargetInteractionListener);
                break;
            default:
                // The listener field is read when the row is clicked, so a listener set after
                // binding is still called; while it is null, clicks do nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (addTargetClickListener != null) {
                            addTargetClickListener.onAddTargetClicked();
                        }
                    }
                });
        }
    }

    public interface OnAddTargetClickListener {

        void onAddTargetClicked();
    }
}
