/*
 * Refreshes the offers of a get-in-app-offers response with current subscription details from the
 * billing store, acting as the callback that runs once the billing connection is set up. On
 * connection it gathers every offer identifier and queries subscription details asynchronously.
 * When the query succeeds it merges the details into the provider, overwrites the response's
 * offers with them and hands the refreshed result to the provider's refresh callback. On
 * connection or query failure it forwards the status code through notifyBillingFailure. The
 * provider's refreshCallback is read at each of these points, and the step is skipped when it is
 * null.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;

import java.util.ArrayList;
import java.util.List;

class InAppOfferRefresher implements C1ConnectorInAppOfferProvider.BillingCallback {

    /**
     * Shared provider: it supplies the billing client and refreshCallback, and it receives the
     * merged SkuDetails.
     */
    final C1ConnectorInAppOfferProvider inAppOfferProvider;
    /**
     * Its offer identifiers form the query, and its offers are replaced with the store's details
     * on success.
     */
    final C1ConnectorGetInAppOffersResponse offersResponse;
    /**
     * Passed unchanged into the C1ConnectorRefreshedInAppOffers result.
     */
    final C1ConnectorProductSyncTrigger syncTrigger;

    InAppOfferRefresher(
            C1ConnectorInAppOfferProvider inAppOfferProvider,
            C1ConnectorGetInAppOffersResponse offersResponse,
            C1ConnectorProductSyncTrigger syncTrigger
    ) {
        this.inAppOfferProvider = inAppOfferProvider;
        this.offersResponse = offersResponse;
        this.syncTrigger = syncTrigger;
    }

    @Override
    public void onConnectionFailed(int status) {
        // When no refresh callback is registered, the connection failure is dropped without any
        // notice.
        if (inAppOfferProvider.refreshCallback != null)
            C1ConnectorInAppOfferProvider.notifyBillingFailure(
                    inAppOfferProvider,
                    inAppOfferProvider.refreshCallback,
                    status
            );
    }

    @Override
    public void onConnected() {

        // The query built here asks for subscription SKUs only, because the type is set to "subs"
        // below.
        SkuDetailsParams.Builder skuBuilder = SkuDetailsParams.newBuilder();

        // collect the identifiers of all offers to query them from the store
        ArrayList<String> skus = new ArrayList<>();
        // Identifiers are added in the order the offers come, duplicates included; an empty offer
        // list still sends a query with an empty list.
        for (C1ConnectorInAppOffer offer : offersResponse.getOffers()) {
            skus.add(offer.getIdentifier());
        }

        SkuDetailsParams skuParams = skuBuilder
                .setSkusList(
                        skus
                )
                .setType("subs")
                .build();

        // The listener is called later, so this method returns before any offer is updated.
        inAppOfferProvider.billingClient.querySkuDetailsAsync(
                skuParams,
                new SkuDetailsResponseListener() {

                    @Override
                    public void onSkuDetailsResponse(
                            @BillingClient.BillingResponse int responseCode,
                            List<SkuDetails> skuDetailsList
                    ) {

                        // Logged for every response code, before the branch on success.
                        C1Logger.info("queried SkuDetails from store with response: " + responseCode);

                        if (responseCode == BillingClient.BillingResponse.OK) {

                            // A null list with an OK code is treated as empty, so the merge and
                            // the overwrite still run, with zero details.
                            List<SkuDetails> skuDetails = skuDetailsList != null
                                    ? skuDetailsList
                                    : new ArrayList<SkuDetails>();

                            // first store fresh SkuDetails received from the store
                            C1ConnectorInAppOfferProvider.mergeSkuDetails(inAppOfferProvider, skuDetails, true);

                            // The merge above runs before this check, so fresh details are stored
                            // in the provider even when no caller waits for the result.
                            if (inAppOfferProvider.refreshCallback != null) {

                                // update the in app offer response
                                offersResponse.overwriteOffers(skuDetails);
                                // The result wraps the same response object that was just
                                // overwritten, not a copy.
                                inAppOfferProvider.refreshCallback.onSuccess(
                                        ApiResponseStatus.OK,
                                        new C1ConnectorRefreshedInAppOffers(
                                                offersResponse,
                                                syncTrigger,
                                                false
                                        )
                                );

                            }

                        } else {
                            // Any non-OK code is forwarded unchanged as the failure status.
                            if (inAppOfferProvider.refreshCallback != null)
                                C1ConnectorInAppOfferProvider.notifyBillingFailure(
                                        inAppOfferProvider,
                                        inAppOfferProvider.refreshCallback,
                                        responseCode
                                );
                        }
                    }
                }
        );
    }
}
