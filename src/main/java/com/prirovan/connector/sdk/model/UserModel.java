/*
 * Typed getters and setters for identity and session strings, each mapped to a fixed key in the
 * store it is given. Every call casts the store to SharedPreferencesStore, so any other
 * KeyValueStore implementation fails with ClassCastException on first use. Getters return null for
 * keys that were never set or were deleted.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class UserModel {

    private KeyValueStore<String, String> store;

    public UserModel(KeyValueStore<String, String> store) {
        this.store = store;
    }

    /**
     * Removes raw keys, so callers must pass the same key strings the accessors below use.
     */
    public void delete(String... keys) {
        ((SharedPreferencesStore) store).delete(keys);
    }

    /**
     * Keeps tracking_id, and also device_id, google_client_id, jwt and service_id, since only
     * user, login ticket and session keys are removed here.
     */
    public void deleteExceptTrackingId() {
        ((SharedPreferencesStore) store).delete("user_id");
        ((SharedPreferencesStore) store).delete("login_ticket");
        ((SharedPreferencesStore) store).delete("session_id");
        ((SharedPreferencesStore) store).delete("session_service_id");
        ((SharedPreferencesStore) store).delete("service_ticket");
    }

    /**
     * Each getter is a direct preferences read, with no caching in this object.
     */
    public String getDeviceId() {
        return ((SharedPreferencesStore) store).get("device_id");
    }

    public String getGoogleClientId() {
        return ((SharedPreferencesStore) store).get("google_client_id");
    }

    public String getJwt() {
        return ((SharedPreferencesStore) store).get("jwt");
    }

    public String getLoginTicket() {
        return ((SharedPreferencesStore) store).get("login_ticket");
    }

    public String getServiceId() {
        return ((SharedPreferencesStore) store).get("service_id");
    }

    public String getServiceTicket() {
        return ((SharedPreferencesStore) store).get("service_ticket");
    }

    public String getSessionId() {
        return ((SharedPreferencesStore) store).get("session_id");
    }

    public String getSessionServiceId() {
        return ((SharedPreferencesStore) store).get("session_service_id");
    }

    public String getTrackingId() {
        return ((SharedPreferencesStore) store).get("tracking_id");
    }

    /**
     * LogMessageFormatter reads this for each log entry and leaves it out when it is null or
     * empty.
     */
    public String getUserId() {
        return ((SharedPreferencesStore) store).get("user_id");
    }

    public void setDeviceId(String deviceId) {
        ((SharedPreferencesStore) store).put("device_id", deviceId);
    }

    public void setGoogleClientId(String googleClientId) {
        ((SharedPreferencesStore) store).put("google_client_id", googleClientId);
    }

    /**
     * The argument is stored under the jwt key and is read back by getJwt.
     */
    public void setJwt(String gdiToken) {
        ((SharedPreferencesStore) store).put("jwt", gdiToken);
    }

    public void setLoginTicket(String loginTicket) {
        ((SharedPreferencesStore) store).put("login_ticket", loginTicket);
    }

    public void setServiceId(String serviceId) {
        ((SharedPreferencesStore) store).put("service_id", serviceId);
    }

    public void setServiceTicket(String serviceTicket) {
        ((SharedPreferencesStore) store).put("service_ticket", serviceTicket);
    }

    public void setSessionId(String sessionId) {
        ((SharedPreferencesStore) store).put("session_id", sessionId);
    }

    public void setSessionServiceId(String sessionServiceId) {
        ((SharedPreferencesStore) store).put("session_service_id", sessionServiceId);
    }

    /**
     * tracking_id is the key deleteExceptTrackingId keeps and LogMessageFormatter adds to log
     * entries when it is not empty.
     */
    public void setTrackingId(String trackingId) {
        ((SharedPreferencesStore) store).put("tracking_id", trackingId);
    }

    public void setUserId(String userId) {
        ((SharedPreferencesStore) store).put("user_id", userId);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
