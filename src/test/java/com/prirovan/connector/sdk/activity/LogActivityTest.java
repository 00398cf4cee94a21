/*
 * Robolectric tests that drive LogActivity through its own views and menu, first over the list of
 * log files (open one, select all, share, delete) and then over the settings screen (enable
 * switch, file count, adding, toggling and deleting a log target, reset). The helpers share the
 * activity field, so start must run before any of them. settle is called after every step that
 * changes the screen, and list() is looked up again after a menu switch. Log files and the shared
 * settings object are set up before start so the activity sees them when it first loads.
 */
package com.prirovan.connector.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogActivityTest {

    /**
     * Set by start; every helper and assertion reads it, so it is null until start has run.
     */
    private LogActivity activity;

    private void start() {
        // setup takes the activity through create, start, resume and visible; the layout pass in
        // settle is still needed before its list has rows.
        activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        settle();
    }

    /** Runs pending work and lays the window out, so the lists have their rows. */
    private void settle() {
        // Runs the tasks already queued on the main looper first, so the layout below sees what
        // they changed.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A RecyclerView attaches row views only when it is measured and laid out; EXACTLY specs
        // fix the window at 480 by 1600 px, which is tall enough for the few rows these tests read
        // through getChildAt.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        // Runs whatever the layout pass itself posted, such as row binding, before the test reads
        // the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        // android.R.id.content is the frame that holds the activity's own layout, so the search
        // skips the window decoration.
        return findList((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first in child order: returns the first RecyclerView found and null when the tree has
     * none, in which case list() callers throw NullPointerException on their first use.
     */
    private static RecyclerView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
            // Only ViewGroups are searched further; a plain view gives null and the loop moves to
            // the next sibling.
            RecyclerView inner = child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Clicks the positive button of the newest dialog; the cast throws ClassCastException if that
     * dialog is not an androidx AlertDialog.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Writes a JSON array with one object whose message is the file name into the log directory
     * from FileUtil.createLogDirectory, and returns the file so the test can check later whether
     * it still exists.
     */
    private File writeLog(String name) throws Exception {
        File file = new File(FileUtil.createLogDirectory(RuntimeEnvironment.getApplication()), name);
        // try-with-resources closes the writer, so the text is on disk before the activity reads
        // it.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("[{\"message\":\"" + name + "\"}]");
        }
        return file;
    }

    @Test
    public void viewsSharesAndDeletesLogFiles() throws Exception {
        File first = writeLog("C1Connector_1_verbose.log");
        File second = writeLog("C1Connector_2_info.log");
        // Both files are written before start, so the list has two rows at its first load.
        start();
        RecyclerView list = list();
        assertEquals(2, list.getChildCount());

        TextView name = list.getChildAt(0).findViewById(R.id.log_file_name);
        // Tapping a file name is expected to open a dialog; it is dismissed so it does not stay
        // over the screen for the menu steps.
        name.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Select all comes before share, so the share intent carries both files, as checked at the
        // assertion of two streams.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share is expected to start a chooser whose EXTRA_INTENT is an ACTION_SEND_MULTIPLE
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Delete asks first; confirm presses the positive button, and only then are both files
        // expected to be gone.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        assertFalse(first.exists());
        assertFalse(second.exists());
        // Item count is read from the adapter, so it holds even if rows are still attached.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void configuresLogging() {
        // A fresh settings object is put into C1ConnectorSettingsReference before start, so the
        // screen edits this object and the test can read the changes through logSettings.
        C1ConnectorSettings settings = new C1ConnectorSettings();
        C1ConnectorSettingsReference.setC1ConnectorSettings(settings);
        C1LogSettings logSettings = settings.getC1LogSettings();
        start();
        // The settings menu item changes what the list shows; list() is called after settle so it
        // finds the list on screen then.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settle();
        RecyclerView list = list();

        // Row 0 is the general settings row; the test expects the switch and the text field to
        // write straight into logSettings, with no save step, since it asserts right after.
        list.getChildAt(0).findViewById(R.id.log_settings_enabled_switch).performClick();
        ((EditText) list.getChildAt(0).findViewById(R.id.log_settings_max_files_edit)).setText("5");
        assertTrue(logSettings.isEnabled());
        assertEquals(5, logSettings.getMaximumLogFileCount());

        // With no targets yet, row 1 is expected to open the AddLogTargetDialogFragment, looked up
        // below by that tag.
        list.getChildAt(1).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddLogTargetDialogFragment");
        ((Spinner) dialog.getView().findViewById(R.id.add_log_target_type_spinner)).setSelection(1);
        ((Spinner) dialog.getView().findViewById(R.id.add_log_target_level_spinner)).setSelection(2);
        // Spinner positions 1 and 2 are expected to give FILE and WARNING, as asserted below, and
        // the add button to append the target to logSettings.
        dialog.getView().findViewById(R.id.add_log_target_add).performClick();
        settle();
        // The settings object was new, so the added target is the only one and sits at index 0.
        C1LogTarget target = logSettings.getTargets().get(0);
        assertEquals(C1LogTarget.C1LogType.FILE, target.getType());
        assertEquals(C1LogTarget.C1LogLevel.WARNING, target.getLevel());

        // After adding, row 1 holds the new target, so the add row is expected below the target
        // rows.
        list.getChildAt(1).findViewById(R.id.log_target_enabled_switch).performClick();
        assertFalse(target.isEnabled());
        list.getChildAt(1).findViewById(R.id.log_target_delete_button).performClick();
        confirm();
        assertTrue(logSettings.getTargets().isEmpty());
        // With no targets left, two rows remain: the settings row and the add row.
        assertEquals(2, list.getAdapter().getItemCount());

        // Reset is expected, after confirmation, to bring back the defaults: logging off and at
        // most 20 files.
        list.getChildAt(0).findViewById(R.id.log_settings_reset_button).performClick();
        confirm();
        assertFalse(logSettings.isEnabled());
        assertEquals(20, logSettings.getMaximumLogFileCount());
    }
}
