/*
 * Holds the logging configuration read by the console and file trees: an on/off switch, the
 * targets, and limits on log file count and age. startSession gives each enabled target a file
 * name stamped with the session start. It then prunes the log directory, first by last-modified
 * age and then by count within each level group.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.prirovan.connector.sdk.util.FileUtil;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class C1LogSettings {

    /**
     * Shared formatter for the timestamps in log file names: two-digit year, month and day, an
     * underscore, then hour-minute-second and milliseconds, in the device's default locale.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd_HH-mm-ss.SSS", Locale.getDefault());

    public static final String C1_LOG_DIRECTORY = "logs";

    private boolean enabled;
    private List<C1LogTarget> targets;
    private int maximumLogFileCount = 20;
    private int maximumLogFileAgeDays = 30;

    public C1LogSettings() {
        targets = new ArrayList<>();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the list itself, so callers who add or remove through it bypass the replace-on-equal
     * rule of addTarget.
     */
    public List<C1LogTarget> getTargets() {
        return targets;
    }

    /**
     * @deprecated use {@link #getMaximumLogFileCount()} instead
     */
    @Deprecated
    public int getMaximumLogFiles() {
        return maximumLogFileCount;
    }

    public int getMaximumLogFileCount() {
        return maximumLogFileCount;
    }

    /**
     * @deprecated use {@link #setMaximumLogFileCount(int)} instead
     */
    @Deprecated
    public void setMaximumLogFiles(int maximumLogFileCount) {
        this.maximumLogFileCount = maximumLogFileCount;
    }

    public void setMaximumLogFileCount(int maximumLogFileCount) {
        this.maximumLogFileCount = maximumLogFileCount;
    }

    public int getMaximumLogFileAgeDays() {
        return maximumLogFileAgeDays;
    }

    public void setMaximumLogFileAgeDays(int maximumLogFileAgeDays) {
        this.maximumLogFileAgeDays = maximumLogFileAgeDays;
    }

    /**
     * Equality follows C1LogTarget.equals, so any console target counts as equal to any other
     * console target.
     */
    public void addTarget(C1LogTarget target) {
        // an equal target is replaced and given a new file name
        if (targets.contains(target)) {
            targets.remove(target);
            target.generateFileName(new Date());
        }

        targets.add(target);
    }

    public void removeTarget(C1LogTarget target) {
        targets.remove(target);
    }

    /**
     * A new list is created, so a list obtained earlier from getTargets keeps its old contents.
     */
    public void reset() {
        enabled = false;
        maximumLogFileCount = 20;
        maximumLogFileAgeDays = 30;
        targets = new ArrayList<>();
    }

    public void startSession(Context context) {
        Date now = new Date();
        for (C1LogTarget target : targets) {
            if (target.isEnabled()) {
                // All enabled targets share one instant, so their names differ only in the level
                // suffix.
                target.generateFileName(now);
            }
        }

        // remove by days
        if (maximumLogFileAgeDays < 0) {
            // A negative age is clamped to 0 and stored, which puts the cutoff at the current
            // moment, so every file modified before now is deleted.
            maximumLogFileAgeDays = 0;
        }

        Calendar calendar = Calendar.getInstance();
        // For example, with 30 days, any log file last modified more than 30 days before now is
        // deleted.
        calendar.add(Calendar.DAY_OF_MONTH, -maximumLogFileAgeDays);
        Date checkDate = calendar.getTime();

        File[] files = FileUtil.getLogFiles(context);
        for (File file : files) {
            Date fileDate = new Date(file.lastModified());
            if(fileDate.before(checkDate)) {
                file.delete();
            }
        }

        // remove by maximum file count
        if (maximumLogFileCount < 0) {
            maximumLogFileCount = 0;
        }

        // Listed again so that files just deleted by age are not counted.
        files = FileUtil.getLogFiles(context);

        Map<String, List<File>> targetGroup = new HashMap<>();
        for (File f : files) {
            String fileTypes;
            String name = f.getName();

            if (TextUtils.isEmpty(name)) {
                fileTypes = "";
            } else {
                int start = name.lastIndexOf('_');
                int end = name.lastIndexOf('.');

                // The group key runs from the last underscore up to the last dot, so a name ending
                // in "_verbose.log" groups under "_verbose". Names must contain both characters in
                // that order, as generateFileName produces them.
                fileTypes = name.substring(start, end);
            }

            if (targetGroup.containsKey(fileTypes)) {
                targetGroup.get(fileTypes).add(f);
            } else {
                List<File> fileList = new LinkedList<>();
                fileList.add(f);
                targetGroup.put(fileTypes, fileList);
            }
        }

        for (List<File> fileList : targetGroup.values()) {
            // Groups within the limit are left alone; with a limit of 0, every file in a non-empty
            // group is deleted.
            if (fileList.size() <= maximumLogFileCount) {
                continue;
            }

            Collections.sort(fileList, new LogFileComparator(this));

            // After sorting with LogFileComparator, the first maximumLogFileCount files are kept
            // and the rest are deleted; for example, 23 files with a limit of 20 lose indices 20
            // to 22.
            for (int i = maximumLogFileCount; i < fileList.size(); ++i) {
                fileList.get(i).delete();
            }
        }

    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Key names read from the logSettings object of the settings asset.
     */
    enum LogSettingsKey {
        ENABLED("enabled"),
        MAXIMUM_LOG_FILES("maximumLogFileCount"),
        MAXIMUM_LOG_FILES_AGE_DAYS("maximumLogFileAgeDays"),
        TARGETS("targets");

        private String key;

        LogSettingsKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
