/*
 * Hosts the log screens in the content area: the overview fragment on first creation, and the
 * settings fragment on demand with a back-stack entry. shareLogs() turns the chosen files into
 * content URIs from the app's FileProvider and offers them in one send-multiple chooser with read
 * access granted. onLogClicked() shows a file's text in a dialog.
 */
package com.prirovan.connector.sdk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.fragment.LogOverviewFragment;
import com.prirovan.connector.sdk.fragment.LogSettingsFragment;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Shows the SDK's log files, lets the user share, open and delete them, and edit the log settings.
 */
public class LogActivity extends AppCompatActivity {

    /**
     * Authority of the FileProvider that shares the log files, after the package name.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.log_overview_title);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second overview.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LogOverviewFragment())
                    .commit();
        }
    }

    /**
     * The back-stack entry lets Back return to the overview instead of leaving the activity.
     */
    public void showLogSettings() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new LogSettingsFragment())
                .addToBackStack(null)
                .commit();
    }

    public void shareLogs(Set<File> logs) {
        // An empty selection only shows a toast; no chooser opens.
        if (logs.isEmpty()) {
            Toast.makeText(this, "No log files selected!", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (File log : logs) {
            // The authority is the package name followed by ".fileprovider" and must match the
            // declared provider; getUriForFile throws for a file outside the provider's configured
            // paths.
            uris.add(FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER_SUFFIX, log));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Every file is announced as JSON, whatever its content.
        intent.setType("application/json");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // This flag is what lets the receiving app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.log_action_share)));
    }

    public void onLogClicked(File log) {
        // The whole file is read into the dialog message on the calling thread.
        new AlertDialog.Builder(this)
                .setTitle(log.getName())
                .setMessage(FileUtil.getStringFromFile(log))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
