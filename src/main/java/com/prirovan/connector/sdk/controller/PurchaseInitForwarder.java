/*
 * Listener that runs when a purchase initialization pass finishes, while holding the controller's
 * lock. It passes the helper's response to the controller's init listener if that listener
 * implements the second interface. It then clears the controller's initializing flag so
 * initPurchases can run again.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.logging.C1Logger;

class PurchaseInitForwarder implements InitPurchasesHelper.OnInitializedListener {

    final PurchaseController owner;

    PurchaseInitForwarder(PurchaseController owner) {
        this.owner = owner;
    }

    @Override
    public void onInitialized() {
        synchronized (owner) {
            C1Logger.verbose("#INIT finished purchase initialization");
            if (owner.initListener != null) {
                if (owner.initListener instanceof InitInAppPurchasesListener2) {
                    ((InitInAppPurchasesListener2) owner.initListener).onPurchasesInitialized(owner.initPurchasesHelper.toInitPurchasesResponse());
                }
            }
            owner.initializing = false;
        }
    }
}
