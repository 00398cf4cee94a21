/*
 * Snapshot of one in-app purchase start: the active purchase count plus four lists, copied at
 * construction so later additions to the source collections do not reach it. The getters return
 * the stored lists themselves, so a caller can change them. toString prints every field through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Outcome of registering and assigning the store's active purchases when in-app purchases start
 * (built locally, not parsed).
 */
public class C1ConnectorInitPurchasesResponse {

    /**
     * Taken as given and never checked against the sizes of the lists.
     */
    private final int activePurchaseCount;
    private final List<PurchasedItem> registeredPurchases;
    private final List<PurchasedItem> failedRegisteredPurchases;
    private final List<PurchasedItem> assignedPurchases;
    private final List<PurchasedItem> failedAssignedPurchases;

    public C1ConnectorInitPurchasesResponse(int activePurchaseCount, Collection<PurchasedItem> registeredPurchases,
                                            Collection<PurchasedItem> failedRegisteredPurchases,
                                            Collection<PurchasedItem> assignedPurchases,
                                            Collection<PurchasedItem> failedAssignedPurchases) {
        this.activePurchaseCount = activePurchaseCount;
        // An ArrayList copy keeps the iteration order of the source. InitPurchasesHelper passes
        // LinkedHashSets, so the lists keep the order in which the outcomes arrived.
        this.registeredPurchases = new ArrayList<>(registeredPurchases);
        this.failedRegisteredPurchases = new ArrayList<>(failedRegisteredPurchases);
        this.assignedPurchases = new ArrayList<>(assignedPurchases);
        this.failedAssignedPurchases = new ArrayList<>(failedAssignedPurchases);
    }

    public int getActivePurchaseCount() {
        return activePurchaseCount;
    }

    public List<PurchasedItem> getRegisteredPurchases() {
        return registeredPurchases;
    }

    public List<PurchasedItem> getFailedRegisteredPurchases() {
        return failedRegisteredPurchases;
    }

    public List<PurchasedItem> getAssignedPurchases() {
        return assignedPurchases;
    }

    public List<PurchasedItem> getFailedAssignedPurchases() {
        return failedAssignedPurchases;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
