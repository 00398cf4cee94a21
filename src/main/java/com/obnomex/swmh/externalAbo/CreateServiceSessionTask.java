/*
 * Opens a service session on the connector for the service id from SWMHApp's C1 parameters and
 * reports to a RegisterResultListener. Success gives true. Cancel, callback failure and an
 * exception while starting the call all give onRegisterResult(false), and onRegisterFailed is
 * never called, so every error arrives as a plain false.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.swmh.SWMHApp;

/**
 * Task for creating a service session.
 */
class CreateServiceSessionTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    CreateServiceSessionTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The service id is read when run executes, inside the try, so a problem reading it
            // also ends in false.
            externalAbo.connector.createServiceSession(SWMHApp.get().getC1Parameters().serviceId(), new WebServiceCallback() {
                @Override
                public void onCancel() {
                    callback.onRegisterResult(false);
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onRegisterResult(false);
                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorSessionResponse r = (C1ConnectorSessionResponse) response;

                    callback.onRegisterResult(true);
                }
            });
        } catch (Exception e) {
            callback.onRegisterResult(false);
        }
    }
}
