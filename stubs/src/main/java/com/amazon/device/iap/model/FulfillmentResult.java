/*
 * Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): the app's answer to a
 * consumable's receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
