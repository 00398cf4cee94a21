/*
 * Posts usage events to a tracking URL through the shared WebService, either sent at once or
 * queued as TrackEntity objects in the ModelContext. Queued events stay there until their count
 * reaches the settings' flush limit or flushTrackingEvents is called. The queue is then posted as
 * JSON-array text and cleared only when that call succeeds. The settings and model context are
 * state held for the controller's life and read on every call.
 */
package com.prirovan.connector.sdk.tracking;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import org.json.JSONArray;

/**
 * Sends usage events to a tracking URL, at once or queued in the model context until the
 * settings' flush limit is reached.
 */
public class TrackingController {

    private final C1ConnectorSettings settings;
    private final ModelContext modelContext;

    public TrackingController(C1Connector connector, C1ConnectorSettings settings, ModelContext modelContext) {
        this.settings = settings;
        this.modelContext = modelContext;
    }

    /**
     * Sends one event now, without the queue.
     */
    public void trackEvent(String baseUrl, TrackEntity.Event[] events, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
        JSONArray batch = new JSONArray();
        // Wraps all the given events in one TrackEntity and adds its params, tagged with the app
        // id, as the only element, so the body has the same JSON-array form as a flushed queue.
        batch.put(new TrackEntity(events).getParams(TrackEntity.Event.class, settings.getAppId()));
        WebService.getInstance().postTrackingEvents(baseUrl, batch.toString(), callback);
    }

    /**
     * Queues the event, and sends the queue once it holds as many as the flush limit (a limit of 0
     * or less only queues). The callback hears only of such a flush.
     */
    public void enqueueTrackingEvent(String baseUrl, TrackEntity.Event[] events, WebServiceCallback<C1ConnectorFlushEventsResponse> callback)
            throws PreferencesException {
        modelContext.addTrackEntity(new TrackEntity(events));
        int limit = settings.getTrackingFlushLimit();
        // With a limit of 3, the third queued entity makes the length 3 and triggers a flush.
        // Because the test is >=, a queue already longer than the limit also flushes.
        if (limit > 0 && modelContext.getTrackEntities().length() >= limit) {
            flushTrackingEvents(baseUrl, callback);
        }
    }

    /**
     * Sends the queue; it is emptied once the API has taken it.
     */
    public void flushTrackingEvents(String baseUrl, final WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
        JSONArray queue = modelContext.getTrackEntities();
        // A missing queue is sent as the empty array "[]" instead of failing here.
        WebService.getInstance().postTrackingEvents(baseUrl, queue == null ? "[]" : queue.toString(),
                new WebServiceCallback<C1ConnectorFlushEventsResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorFlushEventsResponse body) {
                        try {
                            // Clearing happens only in onSuccess, so on failure or cancel this
                            // method leaves the queued events for a later flush. A
                            // PreferencesException here is only printed, and the caller still gets
                            // onSuccess.
                            modelContext.addTrackEntity(null);
                        } catch (PreferencesException e) {
                            e.printStackTrace();
                        }
                        // The callback may be null, so every branch checks it before forwarding.
                        if (callback != null) {
                            callback.onSuccess(status, body);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
    }
}
