/*
 * Fetches the user's entitlements from the connector and reduces them to three flags: full, Sunday
 * and weekend access. Each entitlement id is matched against the ids in SWMHApp's C1 parameters.
 * The flags go to an AccessResultListener, and cancel or failure report all three as false, so an
 * error never grants access.
 */
package com.obnomex.swmh.externalAbo;

import com.prirovan.connector.sdk.datamodel.Entitlement;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.swmh.SWMHApp;

/**
 * Task for fetching entitlements (access rights) from the backend.
 */
class FetchEntitlementsTask implements Runnable {
    final C1ExternalAbo externalAbo;
    final C1ExternalAbo.AccessResultListener callback;

    FetchEntitlementsTask(C1ExternalAbo externalAbo, C1ExternalAbo.AccessResultListener callback) {
        this.externalAbo = externalAbo;
        this.callback = callback;
    }

    @Override
    public void run() {
        externalAbo.connector.getEntitlementsForUser(new WebServiceCallback() {
            @Override
            public void onCancel() {
                callback.onAccessFetched(false, false, false);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onAccessFetched(false, false, false);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, Object response) {
                C1ConnectorGetEntitlementsResponse r = (C1ConnectorGetEntitlementsResponse) response;
                Entitlement[] customObject = r.getEntitlements();

                boolean fullAccess = false, sundayAccess = false, weekendAccess = false;

                // The tests per entitlement are exclusive and run in the order full, Sunday,
                // weekend, so an id equal to both the full and the Sunday parameter sets only
                // fullAccess. For example, ids [full id, weekend id] give true, false, true, and
                // an empty array gives all false. The Sunday and weekend parameters may be null,
                // and a null parameter never matches.
                for (Entitlement ent : customObject) {
                    if (ent.getEntitlement_id().equals(SWMHApp.get().getC1Parameters().entitlements())) {
                        fullAccess = true;
                    } else if (SWMHApp.get().getC1Parameters().entitlementsSunday() != null && ent.getEntitlement_id().equals(SWMHApp.get().getC1Parameters().entitlementsSunday())) {
                        sundayAccess = true;
                    } else if (SWMHApp.get().getC1Parameters().entitlementsWeekend() != null && ent.getEntitlement_id().equals(SWMHApp.get().getC1Parameters().entitlementsWeekend())) {
                        weekendAccess = true;
                    }
                }

                callback.onAccessFetched(fullAccess, sundayAccess, weekendAccess);
            }
        });
    }
}
