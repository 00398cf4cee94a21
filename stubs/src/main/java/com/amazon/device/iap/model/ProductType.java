/*
 * Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): a product's kind.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
