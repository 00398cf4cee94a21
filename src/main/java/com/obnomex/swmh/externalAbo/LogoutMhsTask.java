/*
 * Signals logout to the backend with a blocking GET to the /logout/ path under the ext-abo URL,
 * passing the abo's access token as the id_token_hint query parameter. Any exception is caught,
 * and the response is not read.
 */
package com.obnomex.swmh.externalAbo;

import com.obnomex.swmh.SWMHApp;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Task for notifying the backend that user has logged out.
 */
class LogoutMhsTask implements Runnable {
    final MHS_SWMHExternalAbo mhsAbo;

    LogoutMhsTask(MHS_SWMHExternalAbo mhsAbo) {
        this.mhsAbo = mhsAbo;
    }

    @Override
    public void run() {
        try {
            OkHttpClient.Builder okHttpClient = new OkHttpClient().newBuilder();

            OkHttpClient client = okHttpClient.build();

            String url = SWMHApp.get().getExtAboUrl() + "/logout/";
            // The final URL has the form <ext-abo URL>/logout/?id_token_hint=<token>.
            url += "?id_token_hint=" + mhsAbo.accessToken;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            client.newCall(request).execute();
        }
        catch (Exception e) {
        }
    }
}
