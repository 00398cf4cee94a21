/*
 * Asks the connector for the user's account state under the configured service id and maps the
 * state string to one of three listener outcomes. "activated" gives true and "registered" gives
 * false; any other state, cancel, failure or exception gives onRegisterFailed. Callers can thus
 * tell an account that still needs activation from one that is ready.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.swmh.SWMHApp;

/**
 * Task for checking the user account state (aka registered or activated).
 */
class CheckUserAccountStateTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    CheckUserAccountStateTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            externalAbo.connector.getUserAccountState(SWMHApp.get().getC1Parameters().serviceId(), new WebServiceCallback() {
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
                    C1ConnectorGetUserStateResponse r = (C1ConnectorGetUserStateResponse) response;

                    // The match is exact and case-sensitive. For example, a state of "Activated"
                    // matches neither string and ends in onRegisterFailed.
                    if (r.getState().equals("activated")) {
                        callback.onRegisterResult(true);
                    }
                    else if (r.getState().equals("registered")) {
                        callback.onRegisterResult(false);
                    }
                    else {
                        callback.onRegisterFailed();
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the request takes the same error path as a
            // callback failure.
            callback.onRegisterFailed();
        }
    }
}
