/*
 * Tells the backend that the user has logged out by POSTing a form to the /auth/logout path under
 * the ext-abo URL. The form carries the owner's client id, noRedirectOnResponse=1 and, when
 * present, the access token. The request runs on the thread that executes run, and the response is
 * not read.
 */
package com.obnomex.swmh.externalAbo;

import com.obnomex.swmh.SWMHApp;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Task for notifying the backend that the user has logged out.
 */
class LogoutHcsbTask implements Runnable {
    final HCSB_SWMHExternalAbo owner;

    LogoutHcsbTask(HCSB_SWMHExternalAbo owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            String url = SWMHApp.get().getExtAboUrl() + "/auth/logout";

            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            formBodyBuilder.add("client_id", owner.getClientID());
            formBodyBuilder.add("noRedirectOnResponse", "1");

            // The access_token field is left out when the owner holds no token, so the request
            // still goes out with only the client id.
            if (owner.accessToken != null) {
                formBodyBuilder.add("access_token", owner.accessToken);
            }

            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            OkHttpClient.Builder okHttpClient = new OkHttpClient().newBuilder();

            OkHttpClient client = okHttpClient.build();

            client.newCall(request).execute();
        } catch (IOException e) {
        }
    }
}
