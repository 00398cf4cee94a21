/*
 * A key and value pair with no getters; MultipleUserPropertiesParameterInfo builds its list from
 * these.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * A property to store: {"key": ..., "value": ...}.
 */
public class UserPropertyParameterInfo {

    private String key;
    private String value;

    public UserPropertyParameterInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
