/*
 * The caller of the in-app purchase start passes this to learn whether the start went on or
 * stopped with an exception.
 */
package com.prirovan.connector.sdk.controller;

/**
 * Told when the store's billing service is bound, or why the in-app purchases could not start.
 */
public interface InitInAppPurchasesListener {

    void onPurchaseServiceConnected();

    void onFailure(Exception e);
}
