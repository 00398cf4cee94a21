/*
 * Stand-in for the Play Billing Library 1.x API (BillingClient). Billing is a service that is not rebuilt here:
 * only the members the app calls. BillingClient talks to the store through the in-app billing
 * service (see com.android.vending.billing.InAppBillingStandIn).
 */
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the store's in-app billing service like the library does. Without a store (nothing bound
 * to the service intent) the setup finishes with BILLING_UNAVAILABLE.
 */
public class BillingClient {

    /**
     * The library has more codes, such as USER_CANCELED; only these four exist here.
     */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
    }

    /**
     * The library also has INAPP; only SUBS is defined here.
     */
    public @interface SkuType {
        String SUBS = "subs";
    }

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;

    private BillingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return service != null;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                listener.onBillingSetupFinished(service != null ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                listener.onBillingServiceDisconnected();
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE);
        }
    }

    public void endConnection() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    /**
     * Answers at once on the caller's thread, where the library queries in the background and
     * answers on the main thread.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (service == null) {
            listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        Bundle skus = new Bundle();
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(params.getSkusList()));
        try {
            Bundle response = service.getSkuDetails(3, context.getPackageName(), params.getSkuType(), skus);
            int code = response.getInt("RESPONSE_CODE");
            List<SkuDetails> details = null;
            if (code == BillingResponse.OK) {
                details = new ArrayList<>();
                for (String json : response.getStringArrayList("DETAILS_LIST")) {
                    details.add(new SkuDetails(json));
                }
            }
            listener.onSkuDetailsResponse(code, details);
        } catch (RemoteException | JSONException e) {
            listener.onSkuDetailsResponse(BillingResponse.ERROR, null);
        }
    }

    public static class Builder {

        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /** Purchases are made through the in-app billing service here, so no update is ever sent. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            // The listener is dropped and build never checks that one was set, where the library's
            // build throws IllegalArgumentException without one.
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
