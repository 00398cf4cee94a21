/*
 * Adds a callback for a dropped billing service connection, kept apart from onFailure.
 */
package com.prirovan.connector.sdk.controller;

/**
 * Told of a lost billing service apart from failures.
 */
public interface InitInAppPurchasesListener3 extends InitInAppPurchasesListener2 {

    void onPurchaseServiceDisconnected();
}
