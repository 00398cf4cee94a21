/*
 * Stores the tracking id from a successful web service reply on the shared user model. Cancel and
 * failure leave the model unchanged.
 */
package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;

class TrackingIdCallback implements WebServiceCallback {

    final WebService service;

    TrackingIdCallback(WebService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(ApiResponseStatus status, Object response) {
        // The cast requires the response to be a C1ConnectorTrackingIdResponse; any other type
        // throws ClassCastException.
        C1ConnectorTrackingIdResponse trackingIdResponse = (C1ConnectorTrackingIdResponse) response;

        // refresh the model.
        service.modelContext.getUserModel().setTrackingId(trackingIdResponse.getTracking_id());
    }

    @Override
    public void onCancel() {
        // no-op
    }

    @Override
    public void onFailure(Exception e) {
        // no-op
    }
}
