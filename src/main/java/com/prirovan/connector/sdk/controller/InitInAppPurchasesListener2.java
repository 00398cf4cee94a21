/*
 * Extends the start listener with the summary of the first register-and-assign pass, a
 * C1ConnectorInitPurchasesResponse of the kind InitPurchasesHelper builds.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitPurchasesResponse;

/**
 * Also told the outcome of registering and assigning the active purchases at start.
 */
public interface InitInAppPurchasesListener2 extends InitInAppPurchasesListener {

    void onPurchasesInitialized(C1ConnectorInitPurchasesResponse response);
}
