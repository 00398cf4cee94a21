/*
 * Entity type with one retrieval parameter, STORE_ID, whose initValue builds a store_id=value
 * string.
 */
package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class EntitlementEntity<T extends Enum<T>> extends ManagerEntity<T> {

    public enum Retrieve {

        STORE_ID("store_id");

        private String key;
        private String value;

        Retrieve(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public Retrieve initValue(String value) {
            // The value is stored on the shared enum constant, so the latest initValue call wins
            // for every caller, and getValue is null before the first call.
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
