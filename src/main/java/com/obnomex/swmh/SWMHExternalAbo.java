/*
 * Abstract external subscription base that declares hooks for the valid issue dates, for emptiness
 * and for whether to show the migration message. It caps failed-check retries at one and keeps the
 * parent's retry interval.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.model.ExternalAbo;

import java.util.Date;
import java.util.List;

import okhttp3.MediaType;

public abstract class SWMHExternalAbo extends ExternalAbo {

    public static final String EV_SHOW_MIGRATION_MSG = "eventShowMigrationPopup";
    /**
     * Content type for the JSON request bodies that subclasses post.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public SWMHExternalAbo() {
        super(0, false);
    }

    public SWMHExternalAbo(int id, boolean failed) {
        super(id, failed);
    }

    public abstract List<Date> getDates();

    @Override
    public int getFailedToCheckMaxRetryCount() {
        return 1;
    }

    @Override
    public int getFailedToCheckRetryIntervalMillis() {
        return super.getFailedToCheckRetryIntervalMillis();
    }

    public abstract boolean isEmpty();

    public abstract boolean shouldShowMigrationMsg();

    public boolean showValidAboConfirmationMessage() {
        return false;
    }
}
