/*
 * Stand-in for the Play Store app's in-app billing service (billing is not rebuilt here). It sells
 * from a small product list, owns nothing at first (unpaid) and refuses every purchase unless a
 * test has called setPurchasesSucceed(true). A test hands it to the code by binding it to the
 * intent "com.android.vending.billing.InAppBillingService.BIND"; without it no store is bound.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    static final int BILLING_OK = 0;
    static final int BILLING_USER_CANCELED = 1;
    static final int BILLING_ITEM_UNAVAILABLE = 4;
    static final int BILLING_ITEM_ALREADY_OWNED = 7;

    /** productId, type, price in micros, title */
    private static final String[][] PRODUCTS = {
            {"subscription.monthly", "subs", "9990000", "Monthly subscription"},
            {"subscription.yearly", "subs", "99990000", "Yearly subscription"},
            {"issue.single", "inapp", "1990000", "Single issue"},
    };

    private final Context context;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private boolean purchasesSucceed;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** Only a test's own call lets purchases through. */
    public void setPurchasesSucceed(boolean succeed) {
        this.purchasesSucceed = succeed;
    }

    private static String[] product(String sku, String type) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(sku) && product[1].equals(type)) {
                return product;
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = product(sku, type);
            if (product == null) {
                continue;
            }
            try {
                long micros = Long.parseLong(product[2]);
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", String.format(java.util.Locale.GERMANY, "%.2f €", micros / 1000000d))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", "EUR")
                        .put("title", product[3])
                        .put("description", product[3])
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(BILLING_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * The buy intent opens BuyActivity, which answers with the outcome decided here: refused
     * (user canceled) unless purchases were set to succeed, in which case the product is owned.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (product(sku, type) == null) {
            return response(BILLING_ITEM_UNAVAILABLE);
        }
        if (ownedSkus.contains(sku)) {
            return response(BILLING_ITEM_ALREADY_OWNED);
        }
        Intent answer = new Intent(context, BuyActivity.class);
        answer.putExtra("RESPONSE_CODE", purchasesSucceed ? BILLING_OK : BILLING_USER_CANCELED);
        if (purchasesSucceed) {
            try {
                String data = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("autoRenewing", "subs".equals(type))
                        .toString();
                ownedSkus.add(sku);
                ownedData.add(data);
                answer.putExtra("INAPP_PURCHASE_DATA", data);
                answer.putExtra("INAPP_DATA_SIGNATURE", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(BILLING_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < ownedSkus.size(); i++) {
            if (product(ownedSkus.get(i), type) != null) {
                skus.add(ownedSkus.get(i));
                data.add(ownedData.get(i));
                signatures.add("");
            }
        }
        Bundle bundle = response(BILLING_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** The store's buy screen: finishes at once with the answer that getBuyIntent put in its intent. */
    public static class BuyActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            boolean bought = getIntent().getIntExtra("RESPONSE_CODE", BILLING_USER_CANCELED) == BILLING_OK;
            setResult(bought ? RESULT_OK : RESULT_CANCELED, getIntent());
            finish();
        }
    }
}
