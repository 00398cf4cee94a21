/*
 * Binds the general log settings to a switch and two number fields and reports the user's edits
 * through OnLogSettingsInteractionListener. The child views are found in onFinishInflate, so the
 * view must come from XML before bind is called. bind stores the listener and fills the widgets.
 * While the binding flag is set, the switch and text callbacks stay silent, so only user edits
 * reach the listener.
 */
package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;

/**
 * Row with the general log settings: enabled, maximum file count and age, reset.
 */
public class LogSettingsView extends LinearLayout {

    private Switch enabledSwitch;
    private EditText maxFilesEdit;
    private EditText maxAgeDaysEdit;
    private OnLogSettingsInteractionListener listener;
    /**
     * True only while bind is filling the widgets. setChecked and setText fire their callbacks
     * synchronously, so this flag is what keeps bind's own values from being reported as user
     * edits.
     */
    private boolean binding;

    public LogSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Listeners are attached once here but read the listener field when they fire, so a later bind
     * changes where every event goes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        enabledSwitch = findViewById(R.id.log_settings_enabled_switch);
        maxFilesEdit = findViewById(R.id.log_settings_max_files_edit);
        maxAgeDaysEdit = findViewById(R.id.log_settings_max_age_days_edit);

        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!binding && listener != null) {
                    listener.onLogSettingsEnabledChanged(isChecked);
                }
            }
        });
        maxFilesEdit.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumberChanged(int value) {
                // No null check is needed here because afterTextChanged only calls onNumberChanged
                // after checking binding and listener.
                listener.onLogFilesCountChanged(value);
            }
        });
        maxAgeDaysEdit.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumberChanged(int value) {
                listener.onLogFilesAgeDaysChanged(value);
            }
        });
        findViewById(R.id.log_settings_reset_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResetLogSettingsClicked();
                }
            }
        });
    }

    /**
     * Shows the settings; edits go to the listener, not to the settings.
     */
    public void bind(C1LogSettings settings, OnLogSettingsInteractionListener listener) {
        this.listener = listener;
        binding = true;
        enabledSwitch.setChecked(settings.isEnabled());
        maxFilesEdit.setText(String.valueOf(settings.getMaximumLogFileCount()));
        maxAgeDaysEdit.setText(String.valueOf(settings.getMaximumLogFileAgeDays()));
        // Clearing the flag afterwards means later typing is reported again. An exception thrown
        // inside bind would leave the flag set.
        binding = false;
    }

    /** Reports each whole number typed; an empty field reports nothing. */
    private abstract class NumberWatcher implements TextWatcher {

        abstract void onNumberChanged(int value);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Requires one to nine digits. The largest value, 999999999, still fits in an int, so
            // parseInt cannot overflow, while an empty field or text like "1a" reports nothing.
            if (!binding && listener != null && TextUtils.isDigitsOnly(s) && s.length() > 0 && s.length() < 10) {
                onNumberChanged(Integer.parseInt(s.toString()));
            }
        }
    }

    public interface OnLogSettingsInteractionListener {

        void onLogFilesAgeDaysChanged(int logFilesAgeDays);

        void onLogFilesCountChanged(int logFilesCount);

        void onLogSettingsEnabledChanged(boolean isChecked);

        void onResetLogSettingsClicked();
    }
}
