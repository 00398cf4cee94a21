/*
 * Shows a dialog that cannot be cancelled. It collects an enabled flag, a target type and a log
 * level, and hands a new C1LogTarget to a registered listener. onCreate applies the dialog style.
 * onCreateView inflates the layout, stores the widgets in package-visible fields and wires the
 * abort and add buttons. AddTargetClickListener later reads those same fields when the add button
 * is tapped. The listener should be set with setOnAddC1LogTargetListener before the dialog is
 * shown; without one, the add button only dismisses.
 */
package com.prirovan.connector.sdk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class AddLogTargetDialogFragment extends DialogFragment {

    private Button abortButton;
    private Button addButton;

    /**
     * Package-private so AddTargetClickListener can read the switch and spinner selections at
     * click time.
     */
    Switch enabledSwitch;
    Spinner typeSpinner;
    Spinner levelSpinner;

    OnAddC1LogTargetListener listener;

    /**
     * Called from onCreateView, so it relies on the dialog already existing by then. It blocks
     * back presses and outside taps, so only the two buttons can close the dialog.
     */
    public void initDialogBehaviour() {
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.sdk_dialogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_log_target, container, false);
        enabledSwitch = view.findViewById(R.id.add_log_target_switch);
        typeSpinner = view.findViewById(R.id.add_log_target_type_spinner);
        levelSpinner = view.findViewById(R.id.add_log_target_level_spinner);
        abortButton = view.findViewById(R.id.add_log_target_abort);
        addButton = view.findViewById(R.id.add_log_target_add);
        getDialog().setTitle(R.string.add_log_target_title);
        abortButton.setOnClickListener(new DismissClickListener(this));
        addButton.setOnClickListener(new AddTargetClickListener(this));
        initDialogBehaviour();
        return view;
    }

    /**
     * Set the listener for added c1LogTargets.
     *
     * @param listener The listener that will be notified of added c1LogTargets
     */
    public void setOnAddC1LogTargetListener(OnAddC1LogTargetListener listener) {
        this.listener = listener;
    }

    /**
     * A listener that will be notified upon the addition of a new {@link C1LogTarget}.
     */
    public interface OnAddC1LogTargetListener {

        void addC1LogTarget(C1LogTarget c1LogTarget);
    }
}
