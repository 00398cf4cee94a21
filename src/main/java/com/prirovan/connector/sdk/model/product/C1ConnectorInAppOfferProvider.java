/*
 * Fetches the in-app offer list from the web service, caches it in memory and in its own
 * preferences file, and fills offers with SKU details from a Play Billing BillingClient.
 * refreshInAppOffers calls the service. On success it records whether the offers JSON changed,
 * replaces the list and queues an InAppOfferRefresher; on failure it falls back to the cached
 * offers. runWhenConnected creates the client lazily and holds operations until setup finishes.
 * billingLock guards the client and the queue, and offersLock guards the offer list.
 */
package com.prirovan.connector.sdk.model.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class C1ConnectorInAppOfferProvider implements PurchasesUpdatedListener {

    private WebService webService;
    /**
     * Package-visible so StoreProductRequest can query it; null means no connection exists or is
     * underway, and it is assigned and cleared only under billingLock.
     */
    BillingClient billingClient;
    /**
     * onCancel and onFailure below skip notifying when this is null.
     */
    WebServiceCallback<C1ConnectorRefreshedInAppOffers> refreshCallback;

	/**
	 * Both locks are Java monitors, so a thread that already holds one may take it again.
	 */
	private final Object billingLock = new Object();
	private final Object offersLock = new Object();
	
    /**
     * After each setup result this list is replaced with a new one rather than cleared.
     */
    private List<BillingCallback> pendingRequests = new ArrayList<>();
    /**
     * Stays null until it is loaded from the cache, set from a server response or rebuilt by
     * mergeSkuDetails; readers must handle null.
     */
    private List<C1ConnectorInAppOffer> inAppOffers;

    private C1ConnectorSettings settings;
    private SharedPreferences preferences;
    private Context context;

    public C1ConnectorInAppOfferProvider(Context context, WebService webService, C1ConnectorSettings settings) {
        this.context = context;
        this.webService = webService;
        this.settings = settings;

        // Offers use their own preferences file, separate from the SharedPreferencesStore file, so
        // ModelContext.deleteAll leaves cached offers in place.
        preferences = context.getSharedPreferences("com.prirovan.connector.sdk.inAppOffers", Context.MODE_PRIVATE);
    }
    
    /**
     * Checks if the new offers are different than those cached locally.
     * @param offers
     * @return true if offers were updated and false otherwise
     */
    static boolean persistOffersIfChanged(C1ConnectorInAppOfferProvider thiz, List<C1ConnectorInAppOffer> offers) {
        // The empty default makes the first comparison report a change, because serialized JSON is
        // never empty.
        String oldJsonHash = thiz.preferences.getString("c1_connector_in_app_offers_md5_hash", "");
        
        // check if offers changed by comparing the new offers JSON with the stored one
        JsonAdapter<List<C1ConnectorInAppOffer>> adapter = thiz.offerAdapter();
        String newJson = adapter.toJson(offers);
        NetworkSecurity.generateMD5(newJson);
        String newJsonHash =  newJson;
        // The full serialized list is compared, so any changed field or a different order counts
        // as a change, while an identical list returns false and skips the write.
        boolean didChange = !oldJsonHash.equals(newJsonHash);
        if (didChange) {
        	// store the new comparison value
            SharedPreferences.Editor editor = thiz.preferences.edit();
            editor.putString("c1_connector_in_app_offers_md5_hash", newJsonHash);
            editor.apply();
        }
        return didChange;
    }

    /**
     * mergeSkuDetails, the only caller here, calls this only when the list is non-null.
     */
    private void addOffer(SkuDetails details) {
        synchronized (offersLock) {

            C1ConnectorInAppOffer inAppOffer = new C1ConnectorInAppOffer();
            inAppOffer.setSkuDetailsInformation(details);

            inAppOffers.add(inAppOffer);
        }
    }

    /**
     * A call without a client (the first, or after a failed setup or a disconnect) creates the
     * client and queues the operation. Calls made while the connection
     * is pending are queued. Once the client is ready, operations run at once on the calling
     * thread, still holding billingLock.
     */
    private void runWhenConnected(BillingCallback operation) {
        synchronized (billingLock) {
            if (billingClient == null) {
                // The operation that triggers the connection is queued before startConnection, so
                // it runs from onBillingSetupFinished and not here.
                pendingRequests.add(operation);

                billingClient = BillingClient.newBuilder(context)
                        .setListener(this)
                        .build();
                // Each listener callback takes billingLock, so a callback on another thread waits
                // until this method releases the lock.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        synchronized (billingLock) {
                            // Dropping the client makes the next call reconnect. Queued operations
                            // get code -1, which notifyBillingFailure turns into a 503, and leave the queue.
                            if (billingClient != null) {
                                billingClient.endConnection();
                                billingClient = null;
                            }
                            List<BillingCallback> failed = pendingRequests;
                            pendingRequests = new ArrayList<>();
                            for (BillingCallback pending : failed) {
                                pending.onConnectionFailed(-1);
                            }
                            C1Logger.info("In app billing service disconnected/not available");
                        }
                    }

                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        synchronized (billingLock) {
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                C1Logger.info("Connected BillingClient (Response Code " + responseCode + ")");
                                // Queued operations run in arrival order while the lock is held,
                                // and the list is then swapped for an empty one.
                                for (BillingCallback pending : pendingRequests) {
                                    pending.onConnected();
                                }
                                pendingRequests = new ArrayList<>();
                            } else {
                                // As on a disconnect: drop the client so the next call connects again.
                                if (billingClient != null) {
                                    billingClient.endConnection();
                                    billingClient = null;
                                }
                                List<BillingCallback> failed = pendingRequests;
                                pendingRequests = new ArrayList<>();
                                for (BillingCallback pending : failed) {
                                    // Unlike the disconnect path, the real setup code is passed on
                                    // for notifyBillingFailure to map.
                                    pending.onConnectionFailed(responseCode);
                                }
                                C1Logger.error("Error connecting BillingClient (Response Code " + responseCode + ")");
                            }
                        }
                    }
                });
            } else if (billingClient.isReady()) {
                operation.onConnected();
            } else {
                // A client exists but setup has not finished, so the operation waits for
                // onBillingSetupFinished.
                pendingRequests.add(operation);
            }
        }
    }

    /**
     * A new Moshi adapter is built on each call, and persistence and change detection both use it.
     */
    private JsonAdapter<List<C1ConnectorInAppOffer>> offerAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        Type type = Types.newParameterizedType(List.class, C1ConnectorInAppOffer.class);
        return moshi.adapter(type);
    }

    /**
     * Stores the list under the key loadOffers reads, and apply() returns before the data reaches
     * disk; the comparison value used by persistOffersIfChanged is left alone.
     */
    private void persistOffers(@NonNull List<C1ConnectorInAppOffer> inAppOffers) {
        synchronized (offersLock) {

            JsonAdapter<List<C1ConnectorInAppOffer>> adapter = offerAdapter();
            String json = adapter.toJson(inAppOffers);

            C1Logger.info("persist InAppOffers JSON: " + json);

            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString("c1_connector_in_app_offers", json);
            editor.apply();
        }
    }


    /**
     * Storage is read only when nothing is in memory, so a list from the server or from
     * mergeSkuDetails is never replaced; a missing, empty or unparsable cache leaves the list
     * null.
     */
    static void loadOffers(C1ConnectorInAppOfferProvider thiz) {
        synchronized (thiz.offersLock) {
            if (thiz.inAppOffers == null) {
            	JsonAdapter<List<C1ConnectorInAppOffer>> adapter = thiz.offerAdapter();

                String json = thiz.preferences.getString("c1_connector_in_app_offers", null);
                C1Logger.info("retrieve InAppOffers JSON: " + json);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        thiz.inAppOffers = adapter.fromJson(json);
                    } catch (IOException e) {
                        e.printStackTrace();
                        thiz.inAppOffers = null;
                    }
                }
            }
        }
    }

    /**
     * Retrieve an in app offer by it's identifier
     *
     * @param identifier to retrieve offer with
     *
     * @return
     */
    @Nullable
    public C1ConnectorInAppOffer getInAppOffer(@NonNull String identifier) {
        // Linear scan returning the first offer whose identifier equals the argument, or null when
        // no list is loaded or nothing matches.
        synchronized (offersLock) {
            if (inAppOffers == null) {
                return null;
            }
            for (C1ConnectorInAppOffer inAppOffer : inAppOffers) {
                if (inAppOffer.getIdentifier().equals(identifier)) {
                    return inAppOffer;
                }
            }
            return null;
        }
    }

    /**
     * Retrieve the store product of the in app offer with the given identifier.
     *
     * @param productId
     *
     * @return
     */
    @Nullable
    public SkuDetails getStoreProduct(String productId) {
        // The product id is looked up as an offer identifier, and taking offersLock again in
        // getInAppOffer is allowed because monitors are reentrant.
        synchronized (offersLock) {
            C1ConnectorInAppOffer offer = getInAppOffer(productId);
            if (offer != null && offer.getStoreProduct() != null) {
                return offer.getStoreProduct();
            }
            return null;
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Purchase updates are only logged; nothing about them is stored or forwarded.
        C1Logger.info("received onPurchasesUpdated() with code: " + responseCode + " #purchases: " + (purchases == null? 0 : purchases.size()));
    }

    public void refreshInAppOffers(final C1ConnectorProductSyncTrigger trigger) {
    	
    	// fetch offers from Api
        WebServiceCallback<C1ConnectorGetInAppOffersResponse> callback = new WebServiceCallback<C1ConnectorGetInAppOffersResponse>() {

            @Override
            public void onCancel() {
                if (refreshCallback != null) {
                    refreshCallback.onCancel();
                }
            }

            @Override
            public void onFailure(Exception e) {
            	// If loadOffers finds a list already in memory, it keeps it as it is. Cached
            	// offers are reported as an unchanged success with the extra flag set to true, and
            	// the error reaches the listener only when no offers exist.
            	synchronized (offersLock) {
					// load cached offers
	                loadOffers(C1ConnectorInAppOfferProvider.this);
	                if (refreshCallback != null) {
	                    if (inAppOffers != null) {
	                    	C1ConnectorGetInAppOffersResponse resp = new C1ConnectorGetInAppOffersResponse();
	                    	resp.setOffers(inAppOffers);
	                        resp.setInAppOffersDidChange(false);
	                        refreshCallback.onSuccess(ApiResponseStatus.OK, new C1ConnectorRefreshedInAppOffers(resp, trigger, true));
	                    } else {
	                        refreshCallback.onFailure(e);
	                    }
	                }
	            }
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorGetInAppOffersResponse resp) {
                C1Logger.info("refreshInAppOffers(): retrieved product list");
                // The change check runs before the in-memory list is replaced, so the flag
                // compares this response with the previously stored one.
                resp.setInAppOffersDidChange(persistOffersIfChanged(C1ConnectorInAppOfferProvider.this, resp.getOffers()));
	        	synchronized (offersLock) {
					inAppOffers = resp.getOffers();
				}
                // SKU details are fetched only after the server list is in place, and the
                // refresher receives this response with its change flag already set.
                refreshAfterConnect(C1ConnectorInAppOfferProvider.this, resp, trigger);
            }
        };

        // The request is keyed by the configured store id and app id, and the callback above runs
        // when the service answers.
        webService.getAvailableInAppOffers(this.settings.getStoreId(), this.settings.getAppId(), callback);
    }
    
	/**
	 * The refresher runs once the billing client is ready, or gets onConnectionFailed if setup
	 * fails or the service disconnects first.
	 */
	static void refreshAfterConnect(C1ConnectorInAppOfferProvider thiz, C1ConnectorGetInAppOffersResponse inAppOffersResponse, final C1ConnectorProductSyncTrigger trigger) {
		// sync with local play store
        thiz.runWhenConnected(new InAppOfferRefresher(thiz, inAppOffersResponse, trigger));
	}

    /**
     * The callback gets the result through SkuDetailsHandler, or a failure mapped by
     * notifyBillingFailure.
     */
    public void refreshStoreProduct(String productId, WebServiceCallback<C1ConnectorRefreshStoreProductResponse> callback) {
        this.runWhenConnected(new StoreProductRequest(this, productId, callback));
    }

    /**
     * Listen to when in app offers are updated.
     *
     * @param refreshCallback
     */
    public void setOnRefreshInAppOffersListener(WebServiceCallback<C1ConnectorRefreshedInAppOffers> refreshCallback) {
        this.refreshCallback = refreshCallback;

        // refresh right away when syncing is configured for start

        if (this.settings.getInAppOfferSyncTrigger() == C1ConnectorProductSyncTrigger.START) {
            // With a START trigger, setting the listener starts a network refresh right away, so
            // the listener must be ready for results when it is passed in.
            this.refreshInAppOffers(C1ConnectorProductSyncTrigger.START);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Wrapper around Google BillingClient callbacks to guarantee that will not be called
     * until the billing client is connected successfully.
     */
    interface BillingCallback {
        /**
         * Receives the setup response code, or -1 on a disconnect.
         */
        void onConnectionFailed(int responseCode);

        void onConnected();
    }
    
    /**
     * When loadedFromServer is true or nothing is cached, the list is rebuilt from the SKU details
     * alone, so offers without a matching SKU are dropped. Otherwise each SKU refreshes the offer
     * equal to a probe built from it, or is appended.
     */
    static void mergeSkuDetails(C1ConnectorInAppOfferProvider thiz, List<SkuDetails> skuDetailsList, boolean loadedFromServer) {
    	synchronized (thiz.offersLock) {
    		// merge into the existing offers, otherwise rebuild the list
        	if (thiz.inAppOffers != null && !loadedFromServer) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    C1ConnectorInAppOffer existingOffer = new C1ConnectorInAppOffer();
                    existingOffer.setSkuDetailsInformation(skuDetails);

                    // Matching depends on C1ConnectorInAppOffer.equals between the stored offer
                    // and the probe, and indexOf then finds the same element.
                    if (!thiz.inAppOffers.contains(existingOffer)) {
                        thiz.addOffer(skuDetails);
                    } else {
                        int index = thiz.inAppOffers.indexOf(existingOffer);
                        thiz.inAppOffers.get(index).setSkuDetailsInformation(skuDetails); // already exists, just update provider details
                    }
                }
            } else {
                thiz.inAppOffers = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    thiz.addOffer(skuDetails);
                }
            }
        	// Both branches persist the resulting list, replacing the cached JSON.
        	thiz.persistOffers(thiz.inAppOffers);
    	}
    }

    /**
     * Code -1, which the disconnect path passes, becomes a 503 WebServiceException, and 5 becomes
     * a 400. Any other code, for example 3, becomes a plain Exception whose message ends in code:
     * 3.
     */
    static void notifyBillingFailure(C1ConnectorInAppOfferProvider thiz, WebServiceCallback callback, int code) {
        // failed to contact the service
        switch (code) {
            case -1:
                callback.onFailure(new WebServiceException(503, "Service unavailable! Response failed with BillingResponse code: " + code));
                break;
            case 5:
                callback.onFailure(new WebServiceException(400, "Wrong parameters! Response failed with BillingResponse code: " + code));
                break;
            default: callback.onFailure(new Exception("Response failed with BillingResponse code: " + code));
        }
    }

}
