/*
 * Logs in to the backend by creating a global session from the login and password held on the
 * C1ExternalAbo, passing Boolean.TRUE as the third argument. On success it stores the session's
 * user id in the connector's user model and then reports true. A 403 failure is reported as false.
 * Cancel, any other failure, and an exception while starting the call report onRegisterFailed.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;

/**
 * Task for creating a global session, aka login with the backend.
 */
class CreateGlobalSessionTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    CreateGlobalSessionTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            externalAbo.connector.createGlobalSession(externalAbo.login, externalAbo.password, Boolean.TRUE, new WebServiceCallback() {
                @Override
                public void onCancel() {
                    callback.onRegisterFailed();
                }

                @Override
                public void onFailure(Exception e) {
                    // 403 means the credentials were rejected
                    if (e instanceof WebServiceException && ((WebServiceException) e).getStatus() == 403) {
                        // Only this case yields false. Any other status, or an exception that is
                        // not a WebServiceException, takes the error path.
                        callback.onRegisterResult(false);
                    } else {
                        callback.onRegisterFailed();
                    }
                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorSessionResponse responseValue = (C1ConnectorSessionResponse) response;

                    // The user id is written before the listener is told, so it is already in
                    // place for whatever the listener starts next.
                    externalAbo.connector.getUserModel().setUserId(responseValue.getSession().getUser().getId());

                    callback.onRegisterResult(true);
                }
            });
        } catch (Exception e) {
            callback.onRegisterFailed();
        }
    }
}
