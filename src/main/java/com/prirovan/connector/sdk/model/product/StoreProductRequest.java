/*
 * Billing operation for one product: once the client is connected it queries details for
 * productId, and connection failures reach the caller's callback through notifyBillingFailure.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Collections;

class StoreProductRequest implements C1ConnectorInAppOfferProvider.BillingCallback {

    final C1ConnectorInAppOfferProvider provider;
    final String productId;
    final WebServiceCallback callback;

    StoreProductRequest(C1ConnectorInAppOfferProvider provider, String productId, WebServiceCallback callback) {
        this.provider = provider;
        this.productId = productId;
        this.callback = callback;
    }

    @Override
    public void onConnectionFailed(int code) {
    	C1ConnectorInAppOfferProvider.notifyBillingFailure(this.provider, this.callback, code);
    }

    @Override
    public void onConnected() {
        // Only the subscription SKU type is queried, with a one-element list holding productId.
        SkuDetailsParams.Builder builder = SkuDetailsParams
                .newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(BillingClient.SkuType.SUBS);
        // Reads provider.billingClient directly; this runs while runWhenConnected or the setup
        // listener holds billingLock.
        provider.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsHandler(this));
    }
}
