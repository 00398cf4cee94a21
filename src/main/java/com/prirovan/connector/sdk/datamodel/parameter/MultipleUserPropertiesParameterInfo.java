/*
 * Collects key and value pairs in the order they are added. add returns this, so calls chain:
 * .add("a", "1").add("b", "2") gives two entries. A repeated key becomes a second entry.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Several properties to store at once: {"properties": [{"key": ..., "value": ...}, ...]}.
 */
public class MultipleUserPropertiesParameterInfo {

    private List<UserPropertyParameterInfo> properties = new ArrayList<>();

    public MultipleUserPropertiesParameterInfo add(String key, String value) {
        properties.add(new UserPropertyParameterInfo(key, value));
        return this;
    }
}
