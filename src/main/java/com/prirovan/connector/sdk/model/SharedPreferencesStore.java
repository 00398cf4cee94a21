/*
 * Gives string key-value access to the app-private preferences file through one editor created at
 * construction, and commits synchronously after each write, removal or clear.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovan.connector.sdk.util.ModelPrinter;

class SharedPreferencesStore implements KeyValueStore<String, String> {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SharedPreferencesStore(Context context) {
        this.preferences = context.getSharedPreferences("com.prirovan.connector.sdk", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
    }

    public void delete(String... keys) {

        for (String key: keys) {
            // Each key is committed separately, so n keys cause n synchronous writes.
            editor.remove(key).commit();
        }
    }

    public void clear() {
        editor.clear().commit();
    }

    public String get(String key) {
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
