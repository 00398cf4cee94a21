package com.prirovan.connector.sdk.remoting;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The type Jwt header interceptor.
 */
class JwtHeaderInterceptor implements Interceptor {

    /**
     * The Service.
     */
    final WebService service;

    /**
     * Instantiates a new Jwt header interceptor.
     *
     * @param service the service
     */
    JwtHeaderInterceptor(WebService service) {
        this.service = service;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Any request whose full URL text contains "jwt" anywhere is considered, whether in the
        // host, path or query.
        if (request.url().toString().contains("jwt")) {
            // Add the JWT to the header if session mode is JWT and a JWT is present.
            if (service.settings.getSessionMode() == C1ConnectorSessionMode.JWT &&
                    !TextUtils.isEmpty(service.modelContext.getUserModel().getJwt())) {
                // header() replaces any JWT header already on the request.
                request = request.newBuilder()
                       .header("JWT", service.modelContext.getUserModel().getJwt())
                       .build();
            }
        }

        // Requests that do not match pass through unchanged.
        return chain.proceed(request);
    }
}
