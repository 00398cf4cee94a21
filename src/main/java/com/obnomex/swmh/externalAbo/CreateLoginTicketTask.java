/*
 * Requests a login ticket from the connector and reports to a RegisterResultListener. Success
 * gives true. Cancel, a callback failure or a PreferencesException while starting the call give
 * onRegisterFailed, and this task never reports false.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Task for creating a login ticket.
 */
class CreateLoginTicketTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    CreateLoginTicketTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            externalAbo.connector.createLoginTicket(new WebServiceCallback() {
                // Cancel and a callback failure report onRegisterFailed.
                @Override
                public void onCancel() {
                    callback.onRegisterFailed();
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onRegisterFailed();
                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorGetLoginTicketResponse r = (C1ConnectorGetLoginTicketResponse) response;

                    callback.onRegisterResult(true);
                }
            });
        } catch (PreferencesException e) {
            // Only a PreferencesException is turned into onRegisterFailed here. Any other
            // exception thrown by createLoginTicket propagates out of run.
            callback.onRegisterFailed();
        }
    }
}
