/*
 * Binds one log target to a switch labelled with its type and level, plus a delete button. Both
 * report to OnLogTargetInteractionListener together with the bound target. The child views are
 * found in onFinishInflate, and bind may be called again on the same view for another target.
 */
package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

/**
 * Row of one log target: its type and level with an enable switch, and a delete button.
 */
public class LogTargetView extends LinearLayout {

    private Switch enabledSwitch;
    private Button deleteButton;

    public LogTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        enabledSwitch = findViewById(R.id.log_target_enabled_switch);
        deleteButton = findViewById(R.id.log_target_delete_button);
    }

    /**
     * Every call replaces both handlers, so a reused row only reports the target from its latest
     * bind. A null listener is allowed and silences the row.
     */
    public void bind(final C1LogTarget target, final OnLogTargetInteractionListener listener) {
        // Removing the old handler before setChecked keeps bind's own state change from being
        // reported to the previous target's listener.
        enabledSwitch.setOnCheckedChangeListener(null);
        // The label joins the two string resources with " · ", for example "File · Debug".
        enabledSwitch.setText(getContext().getString(target.getType().getStringRes()) + " · "
                + getContext().getString(target.getLevel().getStringRes()));
        enabledSwitch.setChecked(target.isEnabled());
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onLogTargetEnabledChanged(target, isChecked);
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLogTargetDeleteClicked(target);
                }
            }
        });
    }

    public interface OnLogTargetInteractionListener {

        void onLogTargetDeleteClicked(C1LogTarget c1LogTarget);

        void onLogTargetEnabledChanged(C1LogTarget c1LogTarget, boolean isChecked);
    }
}
