/*
 * Describes one log destination: whether it is on, its kind (console or file), and the most
 * verbose level it passes. Both trees call isValidLogCriteria to decide for each message, and the
 * file tree uses getFileName, whose value is generated on first use or by C1LogSettings.
 * C1LogSettings relies on equality to replace and remove targets.
 */
package com.prirovan.connector.sdk.model;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.StringRes;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Date;

public class C1LogTarget {
    private boolean enabled;
    private C1LogLevel level;
    private C1LogType type;

    /**
     * Null until generateFileName runs, either from getFileName or from C1LogSettings when a
     * target is replaced or a session starts.
     */
    private String fileName;

    public C1LogTarget(C1LogLevel level, C1LogType type, boolean enabled) {
        this.level = level;
        this.type = type;
        this.enabled = enabled;
    }

    @Deprecated
    public void setLevel(C1LogLevel level) {
        this.level = level;
    }

    public C1LogLevel getLevel() {
        return level;
    }

    @Deprecated
    public void setType(C1LogType type) {
        this.type = type;
    }

    public C1LogType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof C1LogTarget)) {
            return false;
        }

        C1LogTarget otherTarget = (C1LogTarget) object;

        // A console target equals any other console target regardless of level; enabled and
        // fileName never affect equality.
        if (type == C1LogType.CONSOLE) {
            return type == otherTarget.type;
        }

        // File targets match only when both level and type are the same.
        return level == otherTarget.level && type == otherTarget.type;
    }

    public void generateFileName(Date date) {
        String currentDateTime = C1LogSettings.DATE_FORMAT.format(date);
        // Produces names such as "C1Connector_<timestamp>_warning.log"; C1LogSettings groups files
        // on this level suffix when pruning.
        fileName = "C1Connector_" + currentDateTime + "_" + level.name().toLowerCase() + ".log";
    }

    public boolean isValidLogCriteria(C1LogTarget.C1LogType expectedType, int priority) {
        // Passes when the target is enabled, is of the requested type, and its level admits the
        // Android priority.
        return isEnabled() && getType() == expectedType && getLevel().isAtLeastLevel(priority);
    }

    public String getFileName() {
        // return this if we have it
        if (!TextUtils.isEmpty(fileName))
            return fileName;

        // we need to generate, fall back on a new date
        generateFileName(new Date());
        return fileName;
    }

    public enum C1LogType {
        CONSOLE,
        FILE;

        /**
         * Returns the string resource for this type
         *
         * @return the string resource
         */
        @StringRes
        public int getStringRes() {

            switch (this) {
                default:
                case CONSOLE:
                    return R.string.log_type_console;
                case FILE:
                    return R.string.log_type_file;
            }
        }

        public static C1LogType fromString(String type) {
            // Matching is exact and lowercase: "File" or any other unmatched string returns null,
            // and a null argument throws NullPointerException from the switch.
            switch (type) {
                default:
                    return null;
                case "console":
                    return CONSOLE;
                case "file":
                    return FILE;
            }
        }
    }

    public enum C1LogLevel {
        VERBOSE(4),
        INFO(3),
        WARNING(2),
        ERROR(1);

        // higher values let more messages through
        private int priority;

        C1LogLevel(int priority) {
            this.priority = priority;
        }

        /**
         * Only the four Android priorities VERBOSE, INFO, WARN and ERROR map to a level; DEBUG,
         * ASSERT and any other value give null.
         */
        public static C1LogLevel getLogLevel(int priority) {
            switch (priority) {
                case Log.VERBOSE:
                    return VERBOSE;
                case Log.INFO:
                    return INFO;
                case Log.WARN:
                    return WARNING;
                case Log.ERROR:
                    return ERROR;
                default:
                    return null;
            }
        }

        public boolean isAtLeastLevel(int logState) {
            C1LogLevel logLevel = getLogLevel(logState);
            if (logLevel == null) {
                return false;
            } else {
                // A target passes a message when its own number is at least the message's. For
                // example, an INFO target (3) passes Log.WARN (WARNING, 2) but blocks Log.VERBOSE
                // (VERBOSE, 4); Log.DEBUG maps to null and is always rejected.
                return priority >= logLevel.priority;
            }
        }

        public static C1LogLevel fromString(String logLevel) {
            // Uses the same exact lowercase matching as C1LogType.fromString, so "warn" returns
            // null.
            switch (logLevel) {
                default:
                    return null;
                case "verbose":
                    return VERBOSE;
                case "info":
                    return INFO;
                case "warning":
                    return WARNING;
                case "error":
                    return ERROR;
            }
        }

        /**
         * Returns the string resource for this log level
         *
         * @return the string resource
         */
        @StringRes
        public int getStringRes() {

            switch (this) {
                default:
                case VERBOSE:
                    return R.string.log_level_verbose;
                case INFO:
                    return R.string.log_level_info;
                case WARNING:
                    return R.string.log_level_warning;
                case ERROR:
                    return R.string.log_type_error;
            }
        }
    }

    /**
     * Key names of each entry in the targets array of the settings asset.
     */
    enum LogTargetKey {
        TYPE("type"),
        LEVEL("level"),
        ENABLED("enabled");

        private String key;

        LogTargetKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
