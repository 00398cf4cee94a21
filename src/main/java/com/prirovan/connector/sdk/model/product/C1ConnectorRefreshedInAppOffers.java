/*
 * Immutable result of an offers refresh that bundles the offers, the trigger that started the
 * refresh and the cache flag; with no setters, each refresh yields a new instance.
 */
package com.prirovan.connector.sdk.model.product;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;

/**
 * The in-app offers after a refresh, what started it, and whether they came from the cache
 * because the API could not be reached.
 */
public class C1ConnectorRefreshedInAppOffers {

    /**
     * May be null; the constructor checks none of its arguments.
     */
    private final C1ConnectorGetInAppOffersResponse offers;
    private final C1ConnectorProductSyncTrigger trigger;
    private final boolean fromCache;

    public C1ConnectorRefreshedInAppOffers(C1ConnectorGetInAppOffersResponse offers, C1ConnectorProductSyncTrigger trigger, boolean fromCache) {
        this.offers = offers;
        this.trigger = trigger;
        this.fromCache = fromCache;
    }

    public C1ConnectorGetInAppOffersResponse getOffers() {
        return offers;
    }

    public C1ConnectorProductSyncTrigger getTrigger() {
        return trigger;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
