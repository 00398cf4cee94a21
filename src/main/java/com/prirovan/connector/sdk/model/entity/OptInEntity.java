/*
 * Two enums for opt-in requests: Retrieve builds deliverer filters for reading a user's opt-ins,
 * and Modify builds the deliverer and opt_in fields of one opt-in to change.
 */
package com.prirovan.connector.sdk.model.entity;

/**
 * Opt-ins of a user to the deliverers' mailings.
 */
public class OptInEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * Selects the opt-ins to read, for example DELIVERER.initValue("news") gives "deliverer=news".
     */
    public enum Retrieve {

        DELIVERER("deliverer");

        private String key;
        private String value;

        Retrieve(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public Retrieve initValue(String value) {
            // Writes into the shared constant and returns it, so the string must be read before
            // the same constant is initialised again; initValue(null) gives "deliverer=null", and
            // getValue before any initValue returns null.
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }

    /**
     * One opt-in to set: the deliverer and "true" or "false".
     */
    public enum Modify {

        DELIVERER("deliverer"),
        OPT_IN("opt_in");

        private String key;
        private String value;

        Modify(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public Modify initValue(String value) {
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }
}
