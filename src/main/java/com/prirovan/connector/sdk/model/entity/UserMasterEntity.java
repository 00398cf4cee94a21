/*
 * Master data fields a user can read, write or delete; each constant carries its JSON key and,
 * once initialised, a "key=value" string.
 */
package com.prirovan.connector.sdk.model.entity;

/**
 * A user's master data.
 */
public class UserMasterEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * One master data item, for example FIRST_NAME.initValue("Ada") gives "first_name=Ada".
     */
    public enum Data {

        SALUTATION("salutation"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name");

        private String key;
        private String value;

        Data(String key) {
            this.key = key;
        }

        public String getKey() {
            // The bare key, used as a path segment and as the body key when master data is
            // written.
            return key;
        }

        public String getValue() {
            return value;
        }

        public Data initValue(String value) {
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }
}
