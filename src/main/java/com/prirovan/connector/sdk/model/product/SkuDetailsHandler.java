/*
 * Receives the store's answer to a single-product query made by StoreProductRequest. On OK it
 * takes the first SKU, if there is one, merges it into the provider's offers and reports it,
 * possibly null, to the request's callback. Any other code goes through notifyBillingFailure.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;

import java.util.Collections;
import java.util.List;

class SkuDetailsHandler implements SkuDetailsResponseListener {

	final StoreProductRequest request;

	SkuDetailsHandler(StoreProductRequest request) {
		this.request = request;
	}
	
	@Override
	public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        C1Logger.info("queried single SkuDetails from store with response: " + responseCode);
        if (responseCode == BillingClient.BillingResponse.OK) {
            // An OK answer with a null or empty list gives a response whose product is null and
            // leaves the offers unchanged.
            SkuDetails skuDetails = skuDetailsList != null && skuDetailsList.size() >= 1 ? skuDetailsList.get(0) : null;
            C1ConnectorRefreshStoreProductResponse refreshStoreProductResponse = new C1ConnectorRefreshStoreProductResponse();
            refreshStoreProductResponse.setProduct(skuDetails);
            if (skuDetails != null) {
            	// Passing false for loadedFromServer means an existing offer is updated in place,
            	// or the SKU is appended, instead of the list being rebuilt.
            	C1ConnectorInAppOfferProvider.mergeSkuDetails(this.request.provider, Collections.singletonList(skuDetails), false);
            }
            request.callback.onSuccess(ApiResponseStatus.OK, refreshStoreProductResponse);
        } else {
        	C1ConnectorInAppOfferProvider.notifyBillingFailure(this.request.provider, this.request.callback, responseCode);
        }
	}

}
