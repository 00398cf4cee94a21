/*
 * Manages the SDK's log folder under the app's internal files directory. One method creates the
 * folder, one lists the log files in it by name pattern and one reads a file into a string. Both
 * path-building methods use the same C1LogSettings directory name, so the files listed are the
 * ones written into the folder that was created.
 */
package com.prirovan.connector.sdk.util;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1LogSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * The SDK's log files, kept in the "logs" folder of the app's files directory.
 */
public class FileUtil {

    /**
     * Returns the folder whether or not it already existed, so callers can use it as a parent
     * right away.
     */
    public static File createLogDirectory(Context context) {
        File dir = new File(context.getFilesDir(), C1LogSettings.C1_LOG_DIRECTORY);
        // The boolean result is ignored: mkdirs returns false both when the folder already exists
        // and when it cannot be made.
        dir.mkdirs();
        return dir;
    }

    /**
     * Log files are named "..._level.log"; anything else in the folder is left out. Never null.
     */
    public static File[] getLogFiles(Context context) {
        // Accepts "sdk_debug.log" but rejects "sdk.log" (no underscore) and "sdk_debug.txt".
        File[] files = new File(context.getFilesDir(), C1LogSettings.C1_LOG_DIRECTORY).listFiles(
                (dir, name) -> name.endsWith(".log") && name.lastIndexOf('_') >= 0);
        // listFiles returns null when the folder does not exist, and that case becomes an empty
        // array.
        return files == null ? new File[0] : files;
    }

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String getStringFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The 8192-byte buffer
            // only sets the chunk size.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Any IOException, including a missing file or an unsupported encoding, gives the same
            // empty string as an empty file.
            return "";
        }
    }
}
