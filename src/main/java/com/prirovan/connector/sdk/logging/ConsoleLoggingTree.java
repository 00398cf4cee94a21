/*
 * Prints log messages to the console through Timber's debug tree, gated by shared log settings.
 * Nothing prints while logging is disabled, and each enabled console target whose level admits the
 * priority prints the message once. Any two instances compare equal.
 */
package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

import timber.log.Timber;

public class ConsoleLoggingTree extends Timber.DebugTree {

    private C1LogSettings settings;

    public ConsoleLoggingTree(C1LogSettings settings) {
        this.settings = settings;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (!settings.isEnabled()) {
            return;
        }

        for (C1LogTarget target : settings.getTargets()) {
            if (!target.isValidLogCriteria(C1LogTarget.C1LogType.CONSOLE, priority)) {
                continue;
            }

            // The tag comes from the eighth frame of a fresh stack trace; with fewer frames an
            // IllegalStateException is thrown instead of printing.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            if (stackTrace.length > 7) {
                String newTag = createStackElementTag(stackTrace[7]);
                super.log(priority, newTag, message, t);
            } else {
                throw new IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?");
            }

        }
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof ConsoleLoggingTree;
    }
}
