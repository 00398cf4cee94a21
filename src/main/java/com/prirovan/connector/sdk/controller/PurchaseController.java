/*
 * Connects an app to the in-app billing service and keeps the SDK backend in step with the
 * subscriptions that service reports. init binds the service, and on connection initPurchases
 * compares active subscriptions with identity sets persisted as JSON in private SharedPreferences,
 * then registers or assigns the ones not yet recorded while InitPurchasesHelper gathers the
 * results. Purchases started by makePurchase come back through onActivityResult, which registers
 * the new purchase and reports to the PurchaseHandler. The registered set is tied to the
 * connector's tracking id and the assigned set to a user id, so each set is wiped when its key
 * value changes.
 */
package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseController {

    public static final String PURCHASE_PREFERENCES = "com.prirovan.connector.sdk.purchases";
    /**
     * Preference key for the tracking id that the stored registered set belongs to.
     */
    public static final String PURCHASE_REGISTRATION_TRACKING_ID = "purchase_tracking_id";
    /**
     * Preference key for the user id that the stored assigned set belongs to; clearUser removes
     * it.
     */
    public static final String PURCHASE_ASSIGNMENT_USER_ID = "purchase_user_id";
    /**
     * Preference keys under which the two JSON-encoded identity sets are stored.
     */
    public static final String REGISTERED_PURCHASES = "registered_purchases";
    public static final String ASSIGNED_PURCHASES = "assigned_purchases";
    public static final String TAG = "PurchaseController";
    /**
     * Request code for the billing screen; onActivityResult only handles results that carry the
     * current purchaseRequestCode.
     */
    public static final int DEFAULT_PURCHASE_REQUEST_CODE = 1001;
    /**
     * Error codes passed to PurchaseHandler.onPurchaseFailure; a non-OK activity result is passed
     * on with its raw result code instead.
     */
    public static final int ERROR_CODE_PARSE_PURCHASE = 2;
    public static final int ERROR_CODE_REGISTER_FAILED = 3;
    public static final int ERROR_CODE_BILLING_SERVICE_UNAVAILABLE = 4;
    public static final int ERROR_CODE_PURCHASE_FAILED = 5;
    private C1Connector connector;
    private Context context;

    private final SharedPreferences preferences;
    /**
     * Read by PurchaseInitForwarder as well as by the service connection below.
     */
    InitInAppPurchasesListener initListener;
    private IInAppBillingService billingService;
    public int purchaseRequestCode = DEFAULT_PURCHASE_REQUEST_CODE;

    /**
     * Both are set by initPurchases and read by PurchaseInitForwarder; initializing blocks
     * overlapping passes, and the forwarder clears it when the helper reports completion.
     */
    InitPurchasesHelper initPurchasesHelper;
    boolean initializing;

    /**
     * Set by onPause; onResume checks it to decide whether to rerun initialization.
     */
    private boolean paused;
    private PurchaseHandler purchaseHandler;

    private Map<String, String> offerIds = new HashMap<>();

    /**
     * Receives the bound service's binder: connecting stores the interface and starts
     * initPurchases, while disconnecting clears it so every query takes its "service not
     * available" path.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            C1Logger.verbose("InAppBillingServiceConn connected");
            setmInAppBillingService(IInAppBillingService.Stub.asInterface(service));
            if (initListener != null) {
                initListener.onPurchaseServiceConnected();
            }
            initPurchases();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            C1Logger.verbose("InAppBillingServiceConn disconnected");
            setmInAppBillingService(null);
            if (initListener != null) {
                // Listeners of the third interface get a dedicated disconnect notice; other
                // listeners see the disconnect as an init failure.
                if (initListener instanceof InitInAppPurchasesListener3) {
                    ((InitInAppPurchasesListener3) initListener).onPurchaseServiceDisconnected();
                } else {
                    initListener.onFailure(new Exception("Purchase service disconnected."));
                }
            }
        }
    };

    /**
     * Opens the private preferences file that holds all purchase bookkeeping; the billing service
     * is not bound until init is called.
     */
    public PurchaseController(C1Connector connector,
                              Context context,
                              C1ConnectorSettings settings,
                              InitInAppPurchasesListener initListener,
                              PurchaseHandler purchaseHandler) {
        this.context = context;
        this.connector = connector;
        this.initListener = initListener;
        this.purchaseHandler = purchaseHandler;
        this.preferences = context.getSharedPreferences(PurchaseController.PURCHASE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Failures are dropped when no handler was supplied.
     */
    private void notifyFailure(int errorCode, String reason) {
        if (purchaseHandler != null) {
            purchaseHandler.onPurchaseFailure(errorCode, reason);
        }
    }

    // Starts with an empty set when the stored user differs from the given one.
    private Set<PurchaseIdentity> getAssignedPurchasesForUser(String userId) {
        Set<PurchaseIdentity> purchases;
        // A null userId never equals the stored string, so it also resets the set; the empty set
        // is saved before the new user id is written.
        if (!preferences.getString(PURCHASE_ASSIGNMENT_USER_ID, "").equals(userId)) {
            purchases = new HashSet<>();
            saveIdentitySet(ASSIGNED_PURCHASES, purchases);
            SharedPreferences.Editor e = preferences.edit();
            e.putString(PURCHASE_ASSIGNMENT_USER_ID, userId);
            e.commit();
        } else {
            purchases = loadIdentitySet(ASSIGNED_PURCHASES);
        }
        return purchases;
    }

    /**
     * Builds a fresh Moshi adapter for Set<PurchaseIdentity> on each call; loading and saving both
     * use it, so the stored JSON format matches on both sides.
     */
    private JsonAdapter<Set<PurchaseIdentity>> createIdentitySetAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        Type setOfString = Types.newParameterizedType(Set.class, PurchaseIdentity.class);
        JsonAdapter<Set<PurchaseIdentity>> jsonAdapter = moshi.adapter(setOfString);
        return jsonAdapter;
    }

    /**
     * Returns the items of source whose identity, built from the item, is absent from exclude, in
     * the map's iteration order; matching relies on PurchaseIdentity's equals and hashCode.
     */
    private List<PurchasedItem> excludeKnownPurchases(Map<String, PurchasedItem> source,
                                                      Set<PurchaseIdentity> exclude) {
        List<PurchasedItem> result = new ArrayList<>();
        for (PurchasedItem purchase : source.values()) {
            final PurchaseIdentity identity = new PurchaseIdentity(purchase);
            if (!exclude.contains(identity)) {
                result.add(purchase);
            }
        }

        return result;
    }

    /**
     * Returns a new empty set when the key is missing or empty or when the JSON cannot be read,
     * and otherwise the decoded set, which callers add to and save back.
     */
    Set<PurchaseIdentity> loadIdentitySet(String type) {
        String purchases = preferences.getString(type, "");
        if (TextUtils.isEmpty(purchases)) {
            return new HashSet<>();
        } else {
            try {
                return createIdentitySetAdapter().fromJson(purchases);
            } catch (IOException e) {
                e.printStackTrace();
                return new HashSet<>();
            }
        }
    }

    /**
     * Overwrites the whole stored set for the key; commit writes synchronously, so a later load
     * sees the new value.
     */
    final void saveIdentitySet(String type, Set<PurchaseIdentity> purchases) {
        String json = createIdentitySetAdapter().toJson(purchases);
        SharedPreferences.Editor e = preferences.edit();
        e.putString(type, json);
        e.commit();
    }

    /**
     * Unbinds only while a service reference is held; after a disconnect the reference is null and
     * no unbind happens.
     */
    public void onDestroy() {
        if (billingService != null) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Reruns initialization after a pause, but only while the service is connected; initPurchases
     * itself returns early if a pass is still running.
     */
    public void onResume() {
        if (paused && billingService != null) {
            initPurchases();
        }
    }

    public void onPause() {
        paused = true;
    }

    /**
     * The explicit package is needed to bind to the billing service; the result arrives
     * asynchronously in serviceConnection.
     */
    public void init() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setPurchaseRequestCode(int purchaseRequestCode) {
        this.purchaseRequestCode = purchaseRequestCode;
    }

    public int getPurchaseRequestCode() {
        return this.purchaseRequestCode;
    }

    /**
     * Returns true whenever the request code is the purchase code, so the caller knows the result
     * was consumed. On RESULT_OK it parses the purchase JSON and registers it with the backend. On
     * success it adds the product and token identity to the registered set and then tells the
     * handler. A parse error reports ERROR_CODE_PARSE_PURCHASE, and a backend cancel or failure
     * reports ERROR_CODE_REGISTER_FAILED.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == purchaseRequestCode) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String userId = preferences.getString(PURCHASE_ASSIGNMENT_USER_ID, "");
                    JSONObject jo = new JSONObject(purchaseData);
                    final String productId = jo.getString("productId");
                    final String purchaseToken = jo.getString("purchaseToken");
                    C1Logger.verbose("You have bought the product " + productId + ".");

                    registerPurchase(null, purchaseData, dataSignature, productId, userId, new WebServiceCallback() {
                        @Override
                        public void onSuccess(ApiResponseStatus status, Object result) {
                            C1ConnectorPurchaseResponse response = (C1ConnectorPurchaseResponse) result;
                            // The set is loaded when the callback fires rather than captured
                            // earlier, so entries saved while the request was in flight are kept.
                            Set<PurchaseIdentity> ids = loadIdentitySet(REGISTERED_PURCHASES);

                            ids.add(new PurchaseIdentity(productId, purchaseToken));
                            saveIdentitySet(REGISTERED_PURCHASES, ids);

                            if (purchaseHandler != null) {
                                purchaseHandler.onPurchaseSuccess();
                            }

                        }

                        @Override
                        public void onCancel() {
                            notifyHandlerFailure(PurchaseController.this, ERROR_CODE_REGISTER_FAILED, "Register purchase failed");
                        }

                        @Override
                        public void onFailure(Exception reason) {
                            notifyHandlerFailure(PurchaseController.this, ERROR_CODE_REGISTER_FAILED, "Register purchase failed");
                        }
                    });
                } catch (JSONException e) {
                    C1Logger.verbose("Failed to parse purchase data.");
                    e.printStackTrace();
                    notifyFailure(ERROR_CODE_PARSE_PURCHASE, e.getMessage());
                }
            } else {
                // A cancelled or failed billing screen is passed on with the activity result code
                // as the error code, for example RESULT_CANCELED, which is 0.
                C1Logger.verbose("Error on purchase request (" + resultCode + ")");
                String msg = "Purchase request returned " + resultCode;
                if (purchaseHandler != null) {
                    purchaseHandler.onPurchaseFailure(resultCode, msg);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs one initialization pass. It resets or loads the registered and assigned sets and
     * queries the active subscriptions. For each subscription it starts a registration if it is
     * unregistered, or an assignment if a user is stored and it is unassigned, or else records a
     * failed assignment when it is unassigned and no user is stored. InitPurchasesHelper receives
     * the total, unregistered and unassigned counts, and PurchaseInitForwarder as its listener.
     */
    public void initPurchases() {
        // The flag is checked and set under the lock so two callers cannot both start a pass; it
        // stays true until PurchaseInitForwarder clears it.
        synchronized (this) {
            if (initializing) {
                return;
            } else {
                initializing = true;
            }
        }

        Set<PurchaseIdentity> registeredPurchases;
        String trackingId = connector.getTrackingId();
        String userId = connector.getUserId();

        Set<PurchaseIdentity> assignedPurchases;
        // Registered purchases are bound to the tracking id; a new tracking id starts from scratch.
        if (!preferences.getString(PURCHASE_REGISTRATION_TRACKING_ID, "").equals(trackingId)) {
            registeredPurchases = new HashSet<>();
            saveIdentitySet(REGISTERED_PURCHASES, registeredPurchases);

            SharedPreferences.Editor e = preferences.edit();
            e.putString(PURCHASE_REGISTRATION_TRACKING_ID, trackingId);
            e.commit();
        } else {
            registeredPurchases = loadIdentitySet(REGISTERED_PURCHASES);
        }

        // getAssignedPurchasesForUser stores userId first, so prefsUserId read next reflects the
        // connector's current user.
        assignedPurchases = getAssignedPurchasesForUser(userId);
        String prefsUserId = preferences.getString(PURCHASE_ASSIGNMENT_USER_ID, "");
        // With no connected service this map is empty, so both lists below are empty and the pass
        // completes through the helper right away.
        Map<String, PurchasedItem> activePurchases = queryPurchasedItems();
        List<PurchasedItem> notRegisteredPurchases = excludeKnownPurchases(activePurchases, registeredPurchases);
        List<PurchasedItem> notAssignedPurchases = excludeKnownPurchases(activePurchases, assignedPurchases);

        C1Logger.verbose("#INIT " + activePurchases.size() + " active purchases: " + activePurchases.toString());
        C1Logger.verbose("#INIT " + registeredPurchases.size() + " registered purchases: " + registeredPurchases.toString());
        C1Logger.verbose("#INIT " + assignedPurchases.size() + " assigned purchases: " + assignedPurchases.toString());

        initPurchasesHelper = new InitPurchasesHelper(
                activePurchases.size(),
                notRegisteredPurchases.size(),
                notAssignedPurchases.size(),
                new PurchaseInitForwarder(this));

        // Nothing needs a backend call, so the helper is told to finish immediately instead of
        // waiting.
        if (notRegisteredPurchases.isEmpty() && notAssignedPurchases.isEmpty()) {
            initPurchasesHelper.invokeCallback();
        } else {
            for (PurchasedItem purchase : activePurchases.values()) {
                // Registration takes precedence: an unregistered item only goes through
                // RegisterPurchaseCallback, which also gets the assigned set and user id, even if
                // the item is unassigned too.
                if (notRegisteredPurchases.contains(purchase)) {
                    RegisterPurchaseCallback callback = new RegisterPurchaseCallback(this,
                            purchase, registeredPurchases, prefsUserId, assignedPurchases);
                    C1Logger.verbose("#INIT registering: " + purchase.getPuchaseData());
                    registerPurchase(null, purchase.getPuchaseData(), purchase.getSignature(), purchase.getProductId(), prefsUserId, callback);
                } else if (!TextUtils.isEmpty(prefsUserId) && notAssignedPurchases.contains(purchase)) {
                    AssignPurchaseCallback callback = new AssignPurchaseCallback(this, purchase, assignedPurchases);
                    C1Logger.verbose("#INIT assigning: " + purchase.getPuchaseData());
                    assignPurchaseToUser(null, (CharSequence) purchase.getPurchaseToken(), callback);
                } else if (notAssignedPurchases.contains(purchase)) {
                    initPurchasesHelper.addFailedAssignedPurchase(purchase);
                }
            }
        }
    }

    /**
     * Asks the billing service, API version 3, for owned subscriptions and returns them keyed by
     * SKU. A missing service, a RemoteException or a non-zero response code yields an empty map.
     * The three returned lists are read in parallel by index, and a later entry with the same SKU
     * replaces an earlier one.
     */
    public Map<String, PurchasedItem> queryPurchasedItems() {
        Map<String, PurchasedItem> purchases = new HashMap();

        if (billingService != null) {
            Bundle ownedItems = null;
            try {
                ownedItems = billingService.getPurchases(3, context.getPackageName(), "subs", null);
            } catch (RemoteException e) {
                e.printStackTrace();
                return purchases;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                C1Logger.verbose("Number of purchased items: " + purchaseDataList.size());

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    PurchasedItem purchasedItem = new PurchasedItem(sku, purchaseData, signature);
                    purchases.put(sku, purchasedItem);
                    C1Logger.verbose("purchaseData  " + purchaseData);
                    C1Logger.verbose("signature  " + signature);
                    C1Logger.verbose("sku  " + sku);
                }
            } else {
                C1Logger.verbose("Error requesting purchased items (Response Code " + response + ")");
            }
        } else {
            C1Logger.verbose("In app billing service not available");
        }
        return purchases;
    }

    /**
     * Looks up subscription details for the given ids and turns each JSON entry into a
     * PurchaseItem. An entry lacking productId, price, title or description is skipped, and a
     * missing service, a RemoteException or a non-zero code gives an empty list.
     */
    public List<PurchaseItem> queryAvailablePurchaseItems(ArrayList<String> itemIds) {
        List<PurchaseItem> itemList = new ArrayList<>();

        if (billingService != null) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", itemIds);

            Bundle response = null;
            try {
                response = billingService.getSkuDetails(3, context.getPackageName(), "subs", querySkus);
            } catch (RemoteException e) {
                e.printStackTrace();
                return itemList;
            }

            int code = response.getInt("RESPONSE_CODE");
            if (code == 0) {
                ArrayList<String> responseList
                        = response.getStringArrayList("DETAILS_LIST");

                for (String item : responseList) {
                    try {
                        JSONObject jsonItem = new JSONObject(item);
                        PurchaseItem purchaseItem = new PurchaseItem();

                        purchaseItem.setProductId(jsonItem.getString("productId"));
                        purchaseItem.setPrice(jsonItem.getString("price"));
                        purchaseItem.setTitle(jsonItem.getString("title"));
                        purchaseItem.setDescription(jsonItem.getString("description"));
                        itemList.add(purchaseItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                C1Logger.verbose("Error requesting available purchase items (Response Code " + code + ")");
            }
        } else {
            C1Logger.verbose("In app billing service not available");
        }
        return itemList;

    }

    /**
     * Before opening the billing screen, removes every assigned identity with this product id from
     * the stored set, so the next assignment pass treats the product as unassigned; for example,
     * stored {A/t1, B/t2} becomes {B/t2} when buying A, even if the user then cancels. The buy
     * intent is started with purchaseRequestCode, so its result returns through onActivityResult.
     */
    public void makePurchase(Activity parentActivity, String productId, String developerPayload) {
        if (billingService != null) {
            final Set<PurchaseIdentity> assignedPurchases = loadIdentitySet(ASSIGNED_PURCHASES);
            Set<PurchaseIdentity> purchases = new HashSet<>();
            for (PurchaseIdentity identity : assignedPurchases) {
                if (!identity.getProductId().equals(productId)) {
                    purchases.add(identity);
                }
            }

            saveIdentitySet(ASSIGNED_PURCHASES, purchases);

            Bundle buyIntentBundle;
            try {
                buyIntentBundle = billingService.getBuyIntent(3, parentActivity.getPackageName(),
                        productId, "subs", developerPayload);
            } catch (RemoteException e) {
                e.printStackTrace();
                notifyFailure(ERROR_CODE_PURCHASE_FAILED, e.getMessage());
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                // The three zeros are the flag mask, flag values and extra flags, so no intent
                // flags are changed.
                parentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        purchaseRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                notifyFailure(ERROR_CODE_PURCHASE_FAILED, e.getMessage());
            }

        } else {
            C1Logger.verbose("In app billing service not available");
            notifyFailure(ERROR_CODE_BILLING_SERVICE_UNAVAILABLE, "In app billing service not available");
        }
    }

    @Deprecated
    public boolean assignPurchaseToUser(String oid, String pid, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        return assignPurchaseToUser(null, oid, pid, callback);
    }

    @Deprecated
    public boolean assignPurchaseToUser(String trackingId, String oid, String pid, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        try {
            connector.assignPurchasesToUser(trackingId, oid, callback);
            return true;
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            callback.onFailure(e);
        }
        return false;
    }

    /**
     * Form used by the init and batch paths, which call it with a null oid and the purchase token;
     * a PreferencesException is reported through the callback's onFailure rather than thrown.
     */
    public void assignPurchaseToUser(String oid, CharSequence pid, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        try {
            connector.assignPurchasesToUser(oid, pid, callback);
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            callback.onFailure(e);
        }
    }

    @Deprecated
    public boolean registerPurchase(String purchaseData, String signature, String sku, String offerId, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // Delegates with a null tracking id.
        return registerPurchase(null, purchaseData, signature, sku, offerId, callback);
    }

    @Deprecated
    public boolean registerPurchase(String purchaseData, String signature, String sku, String offerId) {
        return registerPurchase(null, purchaseData, signature, sku, offerId);
    }

    public boolean registerPurchase(String trackingId, String pid, String signature, String sku, String offerId, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // Forwards with a null account id.
        return registerPurchase(trackingId, pid, signature, sku, offerId, null, callback);
    }

    /**
     * Hands the registration to the connector, which reports through the callback; true means it
     * was handed off, and false means a PreferencesException was logged and passed to
     * callback.onFailure.
     */
    public boolean registerPurchase(String trackingId, String pid, String signature, String sku, String offerId, String accountId, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        try {
            connector.registerPurchase(trackingId, pid, signature, sku, accountId, callback);
            return true;

        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            callback.onFailure(e);
            return false;
        }
    }

    @Deprecated
    public void assignPurchasesToUser(String accountId) {
        // Runs the batch assignment without a callback, so no combined result is reported.
        assignPurchasesToUser(accountId, null);
    }

    /**
     * Assigns every active subscription missing from the assigned set for accountId, and first
     * clears that set if accountId differs from the stored user. Each OK success adds the item's
     * identity to the shared set and saves it, and every outcome feeds one
     * AssignedPurchasesCallbackHelper sized to the number of items sent, so the caller's callback
     * fires once. With nothing to assign, the callback succeeds at once with an empty id array.
     */
    public void assignPurchasesToUser(String accountId,
                                      final WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        final Set<PurchaseIdentity> assignedPurchases = getAssignedPurchasesForUser(accountId);

        C1Logger.verbose("#ASSIGN assignPurchasesToUser Purchases: " + assignedPurchases.toString());

        Map<String, PurchasedItem> activePurchases = queryPurchasedItems();

        List<PurchasedItem> toBeLinked = excludeKnownPurchases(activePurchases, assignedPurchases);

        if (toBeLinked.isEmpty() && callback != null) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorAssignPurchasesResponse(new String[]{}));
            return;
        }

        // Kept in a field that the per-item callbacks read when they fire.
        assignedPurchasesHelper = callback != null ?
                new AssignedPurchasesCallbackHelper(toBeLinked.size(), callback) : null;

        assignmentsPending = activePurchases.values().size();
        for (final PurchasedItem item : toBeLinked) {

            final WebServiceCallback<C1ConnectorPurchaseResponse> c = new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
                    // Only an OK status counts as an assignment; any other status updates neither
                    // the set nor the helper.
                    if (status == ApiResponseStatus.OK) {
                        // The add, the save and the helper update happen under the controller lock
                        // so that concurrent callbacks cannot interleave them.
                        synchronized (PurchaseController.this) {
                            assignedPurchases.add(new PurchaseIdentity(item));
                            saveIdentitySet(ASSIGNED_PURCHASES, assignedPurchases);

                            if (assignedPurchasesHelper != null) {
                                assignedPurchasesHelper.addOnSuccess(response);
                            }
                        }
                    }

                    assignmentsPending--;
                    if (assignmentsPending == 0) {
                        C1Logger.verbose("#ASSIGN All done.");
                    }
                }

                @Override
                public void onCancel() {
                    if (assignedPurchasesHelper != null) {
                        assignedPurchasesHelper.addOnCancel();
                    }
                }

                @Override
                public void onFailure(Exception reason) {
                    assignmentsPending--;
                    C1Logger.error("#ASSIGN Error");
                    if (assignedPurchasesHelper != null) {
                        assignedPurchasesHelper.addOnFailure(reason);
                    }
                }
            };

            assignPurchaseToUser(null, (CharSequence) item.getPurchaseToken(), c);
        }
    }

    /**
     * Batch state read by the per-item callbacks of assignPurchasesToUser.
     */
    private AssignedPurchasesCallbackHelper assignedPurchasesHelper;
    private int assignmentsPending = 0;

    /**
     * Fire-and-forget registration: the backend result is ignored, and the return value only says
     * whether the connector accepted the request.
     */
    public boolean registerPurchase(String pid, String signature, String sku, String accountId, String offerId) {
        try {
            connector.registerPurchase(pid, signature, sku, accountId, new WebServiceCallback() {
                @Override
                public void onSuccess(ApiResponseStatus status, Object result) {
                    C1ConnectorPurchaseResponse response = (C1ConnectorPurchaseResponse) result;
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFailure(Exception reason) {
                }
            });
            return true;
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
        }
        return false;
    }

    /**
     * Like the form above, but it passes the tracking id and logs the response status name on
     * success.
     */
    public boolean registerPurchase(String trackingId, String pid, String signature, String sku, String accountId, String offerId) {
        try {
            connector.registerPurchase(trackingId, pid, signature, sku, offerId, new WebServiceCallback() {
                @Override
                public void onSuccess(ApiResponseStatus status, Object result) {
                    C1ConnectorPurchaseResponse response = (C1ConnectorPurchaseResponse) result;
                    C1Logger.verbose(status.name());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFailure(Exception reason) {
                }
            });
            return true;
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
        }
        return false;
    }

    @Deprecated
    public String getOfferId(String sku) {
        String offerId = offerIds != null ? offerIds.get(sku) : null;
        return offerId != null ? offerId : sku;
    }

    /**
     * Removes only the stored user id; the assigned set stays on disk until the next
     * getAssignedPurchasesForUser call with a non-empty user id, which no longer matches and
     * discards it.
     */
    public void clearUser() {
        SharedPreferences.Editor e = preferences.edit();
        e.remove(PURCHASE_ASSIGNMENT_USER_ID);
        e.commit();
    }

    public IInAppBillingService getmInAppBillingService() {
        return billingService;
    }

    public void setmInAppBillingService(IInAppBillingService mInAppBillingService) {
        this.billingService = mInAppBillingService;
    }

    /**
     * Works like notifyFailure but takes the controller explicitly; the registration callback in
     * onActivityResult uses it.
     */
    static void notifyHandlerFailure(PurchaseController controller, int errorCode, String message) {
        if(controller.purchaseHandler != null) {
            controller.purchaseHandler.onPurchaseFailure(errorCode, message);
        }
    }
}
