/*
 * An event is assembled from Event constants whose strings are copied at construction, then turned
 * into a JSON object of field name and value by getParams, with the app id added.
 */
package com.prirovan.connector.sdk.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One usage event. The events' values are copied when it is made, because the enum constants are
 * shared and change with the next initValue.
 */
public class TrackEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * One field of an event, for example EVENT.initValue("read") gives "event=read".
     */
    public enum Event {

        EVENT("event"),
        DOCUMENT_ID("document_id");

        private String key;
        private String value;

        Event(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public Event initValue(String value) {
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }

    private final String[] values;

    public TrackEntity(Event[] events) {
        // Neither the array nor its elements may be null; a constant never initialised contributes
        // null, which getParams skips.
        values = new String[events.length];
        for (int i = 0; i < events.length; i++) {
            values[i] = events[i].getValue();
        }
    }

    /**
     * The event as a JSON object of its fields and the app id.
     */
    public JSONObject getParams(Class<T> type, String appId) {
        JSONObject params = new JSONObject();
        try {
            for (String value : values) {
                if (value != null) {
                    String[] keyValue = keyAndValue(value);
                    // JSONObject.put replaces, so a repeated key keeps its last value. Example:
                    // "event=read" and "document_id=42" give {"event":"read","document_id":"42"}
                    // before app_id is added.
                    params.put(keyValue[0], keyValue[1]);
                }
            }
            params.put("app_id", appId);
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the object filled so far is
            // returned.
            e.printStackTrace();
        }
        return params;
    }
}
