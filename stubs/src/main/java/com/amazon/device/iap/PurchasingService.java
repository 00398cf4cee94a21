/*
 * Stand-in for the Amazon Appstore's in-app purchasing SDK (billing is not rebuilt here). It sells
 * from a small product list to one store user, owns nothing at first (unpaid) and refuses every
 * purchase unless a test has called setPurchasesAllowed(true). Answers reach the registered
 * listener on the main thread, as the SDK's do. verifyReceipt stands for Amazon's receipt
 * verification service, which the publisher's server asks.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    public static final String STAND_IN_USER_ID = "amzn1.account.standin";

    /** sku, type, price, title */
    private static final String[][] PRODUCTS = {
            {"mp.single", "CONSUMABLE", "1,99 €", "Single issue"},
            {"mp.abo30", "SUBSCRIPTION", "14,99 €", "30 days"},
            {"mp.abo365", "SUBSCRIPTION", "149,99 €", "One year"},
    };

    private static PurchasingListener listener;
    private static boolean purchasesAllowed;
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();

    private PurchasingService() {
    }

    /** Only a test's own call lets purchases through. */
    public static synchronized void setPurchasesAllowed(boolean allowed) {
        purchasesAllowed = allowed;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }


    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        new Handler(Looper.getMainLooper()).post(() -> listener.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(STAND_IN_USER_ID))));
        return id;
    }

    private static String[] product(String sku) {
        for (String[] p : PRODUCTS) {
            if (p[0].equals(sku)) {
                return p;
            }
        }
        return null;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            String[] p = product(sku);
            if (p == null) {
                unavailable.add(sku);
            } else {
                found.put(sku, new Product(sku, ProductType.valueOf(p[1]), p[2], p[3]));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
        return id;
    }

    public static synchronized RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        String[] p = product(sku);
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (p == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!purchasesAllowed) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (!"CONSUMABLE".equals(p[1]) && owned(sku) != null) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.valueOf(p[1]), new Date());
            receipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, receipt, new UserData(STAND_IN_USER_ID));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResponse(response));
        return id;
    }

    private static Receipt owned(String sku) {
        for (Receipt r : receipts) {
            if (r.getSku().equals(sku)) {
                return r;
            }
        }
        return null;
    }

    /** The user's entitlements and subscriptions, and the consumables not fulfilled yet. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        // Unlike the SDK, where reset false returns only purchases made since the last call, this
        // stub ignores reset and always returns every matching receipt, with hasMore false.
        final RequestId id = new RequestId();
        final List<Receipt> list = new ArrayList<>();
        for (Receipt r : receipts) {
            if (r.getProductType() != ProductType.CONSUMABLE || !fulfilled.contains(r.getReceiptId())) {
                list.add(r);
            }
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new UserData(STAND_IN_USER_ID), list, false);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseUpdatesResponse(response));
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    /** The receipt, when the user really bought it here; null otherwise. */
    public static synchronized Receipt verifyReceipt(String userId, String receiptId) {
        for (Receipt r : receipts) {
            if (STAND_IN_USER_ID.equals(userId) && r.getReceiptId().equals(receiptId)) {
                return r;
            }
        }
        return null;
    }
}
