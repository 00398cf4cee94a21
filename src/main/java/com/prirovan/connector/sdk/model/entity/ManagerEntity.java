/*
 * Shared base of the request entities: a fixed user state enum, and the splitter that turns the
 * subclasses' "key=value" strings back into a name and a value for URLs and JSON bodies.
 */
package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Base of the entities whose nested enums carry "key=value" request values.
 */
public class ManagerEntity<T extends Enum<T>> {

    /**
     * A user account state to set.
     */
    public enum UserState {

        ACTIVATE("activate");

        private String value;

        UserState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Splits a "key=value" enum value at its first '='; the value part is null when there is none.
     */
    public static String[] keyAndValue(String keyValue) {
        // Example: "first_name=Ada" gives ["first_name", "Ada"], "a=b=c" gives ["a", "b=c"],
        // "event" gives ["event", null]; a null argument throws NullPointerException at indexOf.
        int i = keyValue.indexOf('=');
        return i < 0 ? new String[] { keyValue, null } : new String[] { keyValue.substring(0, i), keyValue.substring(i + 1) };
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
