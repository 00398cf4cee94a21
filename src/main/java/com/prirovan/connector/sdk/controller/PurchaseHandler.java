/*
 * Receives the end of one purchase flow: success with no data, or failure with a code and a
 * reason.
 */
package com.prirovan.connector.sdk.controller;

/**
 * Outcome of a purchase: errorCode is one of PurchaseController's ERROR_CODE_* values or the
 * activity result code of the store's buy screen.
 */
public interface PurchaseHandler {

    void onPurchaseSuccess();

    void onPurchaseFailure(int errorCode, String reason);
}
