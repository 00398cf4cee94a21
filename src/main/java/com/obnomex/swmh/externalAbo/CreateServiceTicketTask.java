/*
 * Requests a service ticket from the connector for the configured service id and reports the
 * outcome to a RegisterResultListener. Success gives true. Cancel, callback failure and any
 * exception thrown while starting the call all give onRegisterResult(false), never
 * onRegisterFailed.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.swmh.SWMHApp;

/**
 * Task for creating a service ticket.
 */
class CreateServiceTicketTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    CreateServiceTicketTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // SWMHApp.get() and its C1 parameters are read inside the try, so a problem obtaining
            // the service id also ends in false.
            externalAbo.connector.createServiceTicket(SWMHApp.get().getC1Parameters().serviceId(), new WebServiceCallback() {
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
                    C1ConnectorGetServiceTicketResponse r = (C1ConnectorGetServiceTicketResponse) response;

                    callback.onRegisterResult(true);
                }
            });
        } catch (Exception e) {
            callback.onRegisterResult(false);
        }
    }
}
