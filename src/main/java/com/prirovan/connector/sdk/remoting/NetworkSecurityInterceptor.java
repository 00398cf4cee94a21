/*
 * Rewrites each outgoing OkHttp request's headers before passing it down the chain. When network
 * security is enabled in the service settings it applies signed headers, otherwise plain JSON
 * accept and content-type headers.
 */
package com.prirovan.connector.sdk.remoting;

import android.util.Pair;

import com.prirovan.connector.sdk.web.NetworkSecurity;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The type Network security interceptor.
 */
class NetworkSecurityInterceptor implements Interceptor {

    /**
     * The Service.
     */
    final WebService service;

    /**
     * Instantiates a new Network security interceptor.
     *
     * @param service the service
     */
    NetworkSecurityInterceptor(WebService service) {
        this.service = service;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (service.settings.isNetworkSecurityEnabled()) {
            // The generated headers depend on the request itself, the client key and secret, and
            // the time from the service's time provider.
            List<Pair<String, String>> headers = NetworkSecurity.generateHeader(request,
                    service.settings.getClientKey(),
                    service.settings.getClientSecret(),
                    service.timeProvider.getTime());

            Request.Builder builder = request.newBuilder();
            for (Pair<String,String> header: headers) {
                // header() replaces any existing value of the same name, so the generated values
                // win over ones already on the request.
                builder.header(header.first, header.second);
            }
            request = builder.build();

        } else {
            // In this branch only the two JSON headers are set; the signing branch adds neither of
            // them here.
            request = request.newBuilder()
                    .header("accept", "application/json")
                    .header("content-type", "application/json")
                    .build();
        }

        return chain.proceed(request);
    }
}
