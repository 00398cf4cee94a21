/*
 * Empty marker type; callers cast it to SharedPreferencesStore to use it.
 */
package com.prirovan.connector.sdk.model;

interface KeyValueStore<K, V> {}
