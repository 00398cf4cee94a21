/*
 * Holds the user model and a queue of tracking events kept as a JSON array in the same preferences
 * file that SharedPreferencesStore opens. The constructor reloads the queue from the
 * tracking_entities key. Each added event rewrites the whole key, and passing null clears both the
 * in-memory array and the stored key.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.util.ModelPrinter;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelContext {
    private UserModel userModel;
    private KeyValueStore<String, String> store;
    private JSONArray trackEntities;
    private SharedPreferences preferences;
    private C1ConnectorSettings settings;

    public ModelContext(Context context, C1ConnectorSettings settings) {

        this.store = new SharedPreferencesStore(context);
        this.userModel = new UserModel(store);
        this.preferences = context.getSharedPreferences("com.prirovan.connector.sdk", Context.MODE_PRIVATE);
        this.settings = settings;

        // trackEntities is always null at this point, so an empty array is the fallback when
        // nothing is stored or the stored JSON fails to parse.
        if (trackEntities == null) {
            trackEntities = new JSONArray();
        }

        String json = preferences.getString("tracking_entities", "");

        if (!TextUtils.isEmpty(json)) {
            try {
                trackEntities = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addTrackEntity(TrackEntity trackEntity) throws PreferencesException {

        // A null event acts as a reset: the array becomes null, so getTrackEntities returns null
        // until the next add.
        if (trackEntity == null) {
            trackEntities = null;
            preferences.edit().remove("tracking_entities").apply();
            return;
        }

        if (trackEntities == null) {
            trackEntities = new JSONArray();
        }

        // Each entry holds the event params for the configured app id, and the whole array is
        // reserialized on every add, so each write grows with the queue.
        trackEntities.put(trackEntity.getParams(TrackEntity.Event.class, settings.getAppId()));
        preferences.edit().putString("tracking_entities", trackEntities.toString()).apply();
    }

    /**
     * Clears every key in the shared file, tracking_entities included, but leaves the in-memory
     * trackEntities array as it is.
     */
    public void deleteAll() {
        ((SharedPreferencesStore) store).clear();
    }

    public JSONArray getTrackEntities() {
        return trackEntities;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setServiceTicket(String serviceTicket) {
        userModel.setServiceTicket(serviceTicket);
    }

    public void setSessionServiceId(String sessionServiceId) {
        userModel.setSessionServiceId(sessionServiceId);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
