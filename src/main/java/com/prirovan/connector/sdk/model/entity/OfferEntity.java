/*
 * Entity type listing offer query parameters; each constant's initValue stores a key=value string,
 * for example ORIGIN.initValue("web") gives origin=web.
 */
package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class OfferEntity<T extends Enum<T>> extends ManagerEntity<T> {

    public enum Offer {

        REFERRER("referrer"),
        ORIGIN("origin"),

        MODE("mode"),
        STORE("store"),

        DEVICE_CLASS("device_class"),
        OS_TYPE("os_type"),

        APP_ID("app_id"),

        OWNED_OFFER_ID("owned_offer_ID");

        private String key;
        private String value;

        Offer(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public Offer initValue(String value) {
            // The state lives on the single enum constant, so callers overwrite each other's
            // values, and getValue returns null until initValue runs.
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
