/*
 * Stand-in for the Play Billing Library 1.x API (Purchase). Billing is a service that is not rebuilt here:
 * only the members the app calls. BillingClient talks to the store through the in-app billing
 * service (see com.android.vending.billing.InAppBillingStandIn).
 */
package com.android.billingclient.api;

/** A purchase as the store reports it; the app only passes it on. */
public class Purchase {
}
