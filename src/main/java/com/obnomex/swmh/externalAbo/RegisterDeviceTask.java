/*
 * Registers the device with the connector for the configured service id, passing null as the
 * second argument, and reports to a RegisterResultListener. Callback cancel and failure give
 * onRegisterResult(false). An exception thrown while starting the call gives onRegisterFailed, so
 * the error path is used only when the request could not be started.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.swmh.SWMHApp;

/**
 * Task for registering a device.
 */
class RegisterDeviceTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    RegisterDeviceTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            externalAbo.connector.registerDeviceForService(SWMHApp.get().getC1Parameters().serviceId(), null, new WebServiceCallback() {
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
                    C1ConnectorTrackingIdResponse r = (C1ConnectorTrackingIdResponse) response;

                    // A success response is enough for true.
                    callback.onRegisterResult(true);
                }
            });
        } catch (Exception e) {
            callback.onRegisterFailed();
        }
    }
}
