/*
 * Keeps the in-app offer list and a flag that reports a change. overwriteOffers swaps the list for
 * one built from the store's SkuDetails, and it leaves the flag untouched.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app offers of the app in its store: {"offers": [{"identifier": ...}]}.
 */
public class C1ConnectorGetInAppOffersResponse {

    private List<C1ConnectorInAppOffer> offers = new ArrayList<>();
    /**
     * transient, so Java serialization, and any serializer that honours the modifier, skip it.
     */
    private transient boolean inAppOffersDidChange;

    public List<C1ConnectorInAppOffer> getOffers() {
        return offers;
    }

    public void setOffers(List<C1ConnectorInAppOffer> offers) {
        this.offers = offers;
    }

    public boolean isInAppOffersDidChange() {
        return inAppOffersDidChange;
    }

    public void setInAppOffersDidChange(boolean inAppOffersDidChange) {
        this.inAppOffersDidChange = inAppOffersDidChange;
    }

    /**
     * Replaces the offers with one per store product, as the store describes them.
     */
    public void overwriteOffers(List<SkuDetails> storeProducts) {
        // A new list is built instead of clearing the old one, so a list handed out earlier by
        // getOffers or passed to setOffers stays unchanged. An empty store list leaves no offers.
        offers = new ArrayList<>();
        for (SkuDetails details : storeProducts) {
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(details);
            offers.add(offer);
        }
    }
}
