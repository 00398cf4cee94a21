/*
 * Handles the web service's answer to assigning one purchase during the start of in-app purchases.
 * Cancel, failure and success each report one assignment outcome for the purchase to
 * controller.initPurchasesHelper, which counts them toward completion. On an OK success, the
 * purchase's identity is also added to the shared assigned set and the whole set is saved under
 * "assigned_purchases".
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Set;

/**
 * Callback for the result of a purchase assignment request.
 */
class AssignPurchaseCallback implements WebServiceCallback {

    final PurchaseController controller;

    final PurchasedItem purchase;

    /**
     * Changed in place and saved whole, so the caller's set sees every addition made here.
     */
    final Set<PurchaseIdentity> assignedPurchases;

    AssignPurchaseCallback(PurchaseController controller, PurchasedItem purchase, Set<PurchaseIdentity> assignedPurchases) {
        this.controller = controller;
        this.purchase = purchase;
        this.assignedPurchases = assignedPurchases;
    }

    /**
     * Only the assignment outcome is reported here, never the registration one.
     */
    @Override
    public void onCancel() {
        // Without a report here the helper would never see an outcome for this purchase and would
        // not complete.
        controller.initPurchasesHelper.addFailedAssignedPurchase(purchase);
    }

    @Override
    public void onFailure(Exception exception) {
        C1Logger.error("#INIT assign Error");
        // A failure still counts as an assignment outcome, so the helper's count keeps advancing.
        controller.initPurchasesHelper.addFailedAssignedPurchase(purchase);
    }

    @Override
    public void onSuccess(ApiResponseStatus status, Object responseObject) {
        // The cast assumes the service always answers with a C1ConnectorPurchaseResponse.
        C1ConnectorPurchaseResponse result = (C1ConnectorPurchaseResponse) responseObject;
        C1Logger.verbose("#INIT assigned purchase: " + purchase.getProductId() + " as: " + result.getPurchase_id());
        // Only OK persists the set; the helper is told the purchase was assigned whatever the
        // status.
        if (status == ApiResponseStatus.OK) {
            // Same lock as RegisterPurchaseCallback, which also adds to and saves
            // "assigned_purchases".
            synchronized (controller) {
                assignedPurchases.add(new PurchaseIdentity(purchase));
                controller.saveIdentitySet("assigned_purchases", assignedPurchases);
            }
        }

        // now notify the initPurchasesHelper
        controller.initPurchasesHelper.addAssignedPurchase(purchase);
    }
}
