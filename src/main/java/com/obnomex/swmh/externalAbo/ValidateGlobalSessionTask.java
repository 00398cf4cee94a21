/*
 * Checks whether the connector's stored global session is still valid. On success it copies the
 * session's user id into the connector's user model and reports true. A cancel reports false,
 * while a callback failure or a PreferencesException while starting the call reports
 * onRegisterFailed.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Task for validating an existing global session.
 */
class ValidateGlobalSessionTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.RegisterResultListener callback;

    ValidateGlobalSessionTask(C1ExternalAbo externalAbo, C1ExternalAbo.RegisterResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            externalAbo.connector.validateGlobalSession(new WebServiceCallback() {
                @Override
                public void onCancel() {
                    callback.onRegisterResult(false);
                }

                @Override
                public void onFailure(Exception value) {
                    callback.onRegisterFailed();
                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorSessionResponse r = (C1ConnectorSessionResponse) response;

                    // The user id is set before the listener is told, as CreateGlobalSessionTask
                    // does after a fresh login, so either path leaves the model holding the
                    // session's user id.
                    externalAbo.connector.getUserModel().setUserId(r.getSession().getUser().getId());

                    callback.onRegisterResult(true);
                }
            });
        } catch (PreferencesException e) {
            callback.onRegisterFailed();
        }
    }
}
