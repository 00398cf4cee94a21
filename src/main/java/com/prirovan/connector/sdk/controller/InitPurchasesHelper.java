/*
 * Gathers per-purchase outcomes from RegisterPurchaseCallback and AssignPurchaseCallback into four
 * sets, and calls OnInitializedListener once every expected outcome is in. Every add method is
 * synchronized on the helper and checks completion again. The done flag lets the listener fire at
 * most once, even when invokeCallback is also called directly. The counts are fixed at
 * construction, so one helper serves one run. toInitPurchasesResponse then takes a snapshot of the
 * sets.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitPurchasesResponse;
import com.prirovan.connector.sdk.model.PurchasedItem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the registration and assignment outcomes of one initPurchases run and tells the
 * listener once, when all are in. Each unregistered purchase reports both a registration and an
 * assignment outcome, each other unassigned one an assignment outcome.
 */
class InitPurchasesHelper {

    private final int activeCount;
    private final int notRegisteredCount;
    /**
     * Distinct purchases expected to report an assignment outcome. The counts do not tell how far
     * the unregistered and unassigned purchases overlap, so one is taken to contain the other.
     */
    private final int expectedAssignmentCount;
    private final OnInitializedListener listener;

    private final Set<PurchasedItem> registered = new LinkedHashSet<>();
    private final Set<PurchasedItem> failedRegistered = new LinkedHashSet<>();
    private final Set<PurchasedItem> assigned = new LinkedHashSet<>();
    private final Set<PurchasedItem> failedAssigned = new LinkedHashSet<>();
    private boolean done;

    InitPurchasesHelper(int activeCount, int notRegisteredCount, int notAssignedCount, OnInitializedListener listener) {
        this.activeCount = activeCount;
        this.notRegisteredCount = notRegisteredCount;
        // For example, 3 unregistered and 5 unassigned purchases expect 5 assignment outcomes; 4
        // and 2 expect 4.
        this.expectedAssignmentCount = Math.max(notRegisteredCount, notAssignedCount);
        this.listener = listener;
    }

    /**
     * Tells the listener now, unless it was told already.
     */
    synchronized void invokeCallback() {
        // done is read and set under the helper's lock. checkCompletion reaches this method from
        // the synchronized add methods on the same re-entrant lock, so two callers can never both
        // fire.
        if (!done) {
            done = true;
            listener.onInitialized();
        }
    }

    private void checkCompletion() {
        // Successes and failures are merged, because completion counts outcomes whatever their
        // result.
        Set<PurchasedItem> registrations = new LinkedHashSet<>(registered);
        registrations.addAll(failedRegistered);
        Set<PurchasedItem> assignments = new LinkedHashSet<>(assigned);
        assignments.addAll(failedAssigned);
        // The containsAll test covers the gap in RegisterPurchaseCallback, which reports a
        // registration before its assignment. Trace with 2 unregistered and 3 unassigned
        // purchases, so 3 are expected. After A is registered and assigned and B fails both, the
        // registrations are 2 and the assignments {A, B} cover them, but 2 is less than 3, so the
        // helper waits. C's assignment makes 3, and the listener fires.
        if (registrations.size() >= notRegisteredCount && assignments.containsAll(registrations)
                && assignments.size() >= expectedAssignmentCount) {
            invokeCallback();
        }
    }

    synchronized void addRegisteredPurchase(PurchasedItem purchase) {
        registered.add(purchase);
        checkCompletion();
    }

    synchronized void addFailedRegisteredPurchase(PurchasedItem purchase) {
        failedRegistered.add(purchase);
        checkCompletion();
    }

    synchronized void addAssignedPurchase(PurchasedItem purchase) {
        assigned.add(purchase);
        checkCompletion();
    }

    synchronized void addFailedAssignedPurchase(PurchasedItem purchase) {
        failedAssigned.add(purchase);
        checkCompletion();
    }

    synchronized C1ConnectorInitPurchasesResponse toInitPurchasesResponse() {
        // The response copies each set into a list, so outcomes added later do not change it.
        return new C1ConnectorInitPurchasesResponse(activeCount, registered, failedRegistered, assigned, failedAssigned);
    }

    interface OnInitializedListener {

        void onInitialized();
    }
}
