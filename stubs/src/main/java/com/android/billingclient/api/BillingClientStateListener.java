/*
 * Stand-in for the Play Billing Library 1.x API (BillingClientStateListener). Billing is a service that is not rebuilt here:
 * only the members the app calls. BillingClient talks to the store through the in-app billing
 * service (see com.android.vending.billing.InAppBillingStandIn).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
