/*
 * Builds a reflective toString. It walks the object's class and then each superclass up to, but
 * not including, Object, and appends every non-static, non-synthetic field as name=value. Fields
 * whose names contain "secret" or "password" are masked before any reflective read.
 */
package com.prirovan.connector.sdk.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Renders an object as "Class{field=value, ...}" for toString(). Only the object's own fields are
 * listed, each by its value's toString; secrets and passwords are masked.
 */
public class ModelPrinter {

    public static String printCompleteObject(Object object) {
        if (object == null) {
            return "null";
        }
        // Only the runtime class's simple name heads the output, even when the fields come from
        // superclasses.
        StringBuilder sb = new StringBuilder(object.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Subclass fields come first and inherited fields follow. For a class with id=3 extending
        // one with name=null, the output is "X{id=3, name=null}".
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Skipping synthetic fields leaves out compiler-made members such as an inner
                // class's reference to its outer instance.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                String name = field.getName();
                // The match ignores case, so clientSecret and userPassword both print as ***.
                if (name.toLowerCase().contains("secret") || name.toLowerCase().contains("password")) {
                    value = "***";
                } else {
                    try {
                        field.setAccessible(true);
                        value = field.get(object);
                    } catch (Exception e) {
                        // A field that cannot be read prints as "?" instead of aborting the whole
                        // string.
                        value = "?";
                    }
                }
                // append(Object) uses the value's toString and prints null as "null".
                sb.append(first ? "" : ", ").append(name).append('=').append(value);
                first = false;
            }
        }
        return sb.append('}').toString();
    }
}
