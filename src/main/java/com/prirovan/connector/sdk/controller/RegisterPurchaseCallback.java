/*
 * Handles the web service's answer to registering one purchase. Because the request may carry an
 * account in assignedTo, every path reports both a registration outcome and an assignment outcome
 * to controller.initPurchasesHelper. On an OK success, the purchase's identity is added to the
 * registered set and, when there is an account, to the assigned set, and each set is saved under
 * its key while the controller lock is held. The helper is told only after the lock is released,
 * and always registration first; InitPurchasesHelper's completion check allows for that order.
 */
package com.prirovan.connector.sdk.controller;

import android.text.TextUtils;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Set;

/**
 * Callback for the result of a purchase registration request.
 */
class RegisterPurchaseCallback implements WebServiceCallback {

    final PurchaseController controller;

    final PurchasedItem purchase;

    final Set<PurchaseIdentity> registeredPurchases;

    /**
     * Null or empty means no account. The assignment is then reported as failed, and nothing is
     * added to the assigned set.
     */
    final String assignedTo;

    final Set<PurchaseIdentity> assignedPurchases;

    /**
     * onSuccess adds to both sets in place and persists each one, so they must be the sets stored
     * under "registered_purchases" and "assigned_purchases".
     */
    RegisterPurchaseCallback(PurchaseController controller, PurchasedItem purchase, Set<PurchaseIdentity> registeredPurchases, String assignedTo, Set<PurchaseIdentity> assignedPurchases) {
        this.controller = controller;
        this.purchase = purchase;
        this.registeredPurchases = registeredPurchases;
        this.assignedTo = assignedTo;
        this.assignedPurchases = assignedPurchases;
    }

    @Override
    public void onCancel() {
        // A cancelled registration is reported as failed for both registration and assignment, so
        // the helper gets an outcome for this purchase in both categories.
        controller.initPurchasesHelper.addFailedRegisteredPurchase(purchase);
        controller.initPurchasesHelper.addFailedAssignedPurchase(purchase);
    }

    @Override
    public void onFailure(Exception exception) {
        // Both outcomes are reported, so the helper's registration and assignment counts both
        // advance, as they do on success.
        C1Logger.error("#INIT register Error");
        controller.initPurchasesHelper.addFailedRegisteredPurchase(purchase);
        controller.initPurchasesHelper.addFailedAssignedPurchase(purchase);
    }

    @Override
    public void onSuccess(ApiResponseStatus status, Object responseObject) {
        // The cast assumes the service always answers with a C1ConnectorPurchaseResponse.
        C1ConnectorPurchaseResponse result = (C1ConnectorPurchaseResponse) responseObject;
        // The response is read only for this log line; nothing else here uses the purchase id.
        C1Logger.verbose("#INIT registered purchase: " + purchase.getProductId() + " as: " + result.getPurchase_id());
        // Only an OK status updates and persists the sets; the helper is notified below whatever
        // the status.
        if (status == ApiResponseStatus.OK) {
            // Locking on the controller keeps each add-and-save pair from interleaving with
            // AssignPurchaseCallback, which locks the same object and writes the same assigned
            // set.
            synchronized (controller) {
                // Adding and saving stay together under the lock, so the saved set includes this
                // addition before another callback can write.
                registeredPurchases.add(new PurchaseIdentity(purchase));
                controller.saveIdentitySet("registered_purchases", registeredPurchases);
                // if there is an assigned account, register it internally
                if (!TextUtils.isEmpty(assignedTo)) {
                    assignedPurchases.add(new PurchaseIdentity(purchase));
                    controller.saveIdentitySet("assigned_purchases", assignedPurchases);
                }
            }
        }

        // now notify the initPurchasesHelper
        controller.initPurchasesHelper.addRegisteredPurchase(purchase);
        // if there is an assigned account, add the assigned purchase
        if (!TextUtils.isEmpty(assignedTo)) {
            controller.initPurchasesHelper.addAssignedPurchase(purchase);
        } else {
            // With no assigned account the assignment side is reported as failed, so the helper
            // still gets both outcomes.
            controller.initPurchasesHelper.addFailedAssignedPurchase(purchase);
        }
    }
}
