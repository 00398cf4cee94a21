/*
 * Asks the connector to set the user account to the ACTIVATE state for the service id in SWMHApp's
 * C1 parameters, and reports the outcome to a RegisterResultListener. The listener is called from
 * the WebServiceCallback, except when starting the call throws.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.swmh.SWMHApp;

/**
 * Task for activating a user inside the backend.
 */
class ActivateUserAccountTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    ActivateUserAccountTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        // An exception thrown while starting the call is reported as onRegisterResult(false).
        // Cancel and failure inside the callback go to onRegisterFailed instead, so the listener
        // can receive either negative outcome.
        try {
            externalAbo.connector.updateUserAccountState(ManagerEntity.UserState.ACTIVATE, SWMHApp.get().getC1Parameters().serviceId(), new WebServiceCallback() {
                @Override
                public void onCancel() {
                    // Cancel is reported on the listener's error path, not as a plain false.
                    callback.onRegisterFailed();
                }

                @Override
                public void onFailure(Exception value) {
                    callback.onRegisterFailed();
                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorUpdateUserAccountStateResponse r = (C1ConnectorUpdateUserAccountStateResponse) response;

                    // A success response is enough for true; nothing in the response changes the
                    // result.
                    callback.onRegisterResult(true);
                }
            });
        } catch (Exception e) {
            callback.onRegisterResult(false);
        }
    }
}
