/*
 * Gathers the outcomes of a batch of per-purchase assignment calls and reports one combined result
 * to a single callback once every expected outcome has arrived. Each add method records one
 * outcome under the object lock and then calls checkCompletion. That check reports success when
 * every call succeeded and cancel when every call was cancelled. Otherwise it reports a failure
 * that carries the ids that did succeed and the collected exceptions.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class AssignedPurchasesCallbackHelper {

    private int cancelCount;
    private int expectedCount;
    private List<String> purchaseIds;
    private List<Exception> failures;
    private WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback;

    protected AssignedPurchasesCallbackHelper(int expectedCount, WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        this.expectedCount = expectedCount;
        this.callback = callback;

        purchaseIds = new ArrayList<>();
        failures = new ArrayList<>();
    }

    private synchronized void checkCompletion() {
        if (purchaseIds.size() == expectedCount) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorAssignPurchasesResponse(purchaseIds.toArray(new String[0])));
        } else if (cancelCount == expectedCount) {
            callback.onCancel();
        } else {
            // Mixed outcomes finish only when the three counts add up: with expectedCount 3, one
            // success, one failure and one cancel give 3 and fire onFailure, while any two of them
            // report nothing yet.
            if ((purchaseIds.size() + failures.size() + cancelCount) == expectedCount) {
                callback.onFailure(new C1ConnectorAssignPurchasesException(
                        new C1ConnectorAssignPurchasesResponse(purchaseIds.toArray(new String[0])),
                        failures));
            }
        }
    }

    protected synchronized void addOnCancel() {
        cancelCount++;
        checkCompletion();
    }

    protected synchronized void addOnFailure(Exception reason) {
        failures.add(reason);
        checkCompletion();
    }

    protected synchronized void addOnSuccess(C1ConnectorPurchaseResponse purchaseResponse) {
        purchaseIds.add(purchaseResponse.getPurchase_id());
        checkCompletion();
    }
}
