/*
 * Runs the connector's in-app purchase flow with InAppBillingStandIn bound as the store's billing
 * service and C1StandInServer as the backend. Callbacks are recorded in one shared, locked list,
 * and await idles the main looper until a condition holds, so binding, store and server answers
 * can arrive. One test shows a refresh that failed for lack of a store succeeding once the store
 * is bound. The other walks through offers, initialisation, a refused and an accepted purchase,
 * and assignment to a user who logs in.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener2;
import com.prirovan.connector.sdk.controller.PurchaseHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitPurchasesResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.product.C1ConnectorRefreshedInAppOffers;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.server.C1StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppPurchaseTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final C1StandInServer server = new C1StandInServer();
    /**
     * Every listener callback appends here, possibly from another thread, so count and record lock
     * on the list.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Declares Exception because the server field initialiser runs inside this constructor.
     */
    public InAppPurchaseTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the main looper run the store's connection and the server's answers until done. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Fails after ten seconds; between checks the main looper runs its queued work and the
        // thread sleeps briefly so background replies can land.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The user on the store's buy screen, which answers as the store decided. */
    private static void buy(C1Connector connector, Activity activity, String productId) {
        connector.makePurchase(activity, productId);
        // makePurchase starts the store's buy intent for a result, and the pending intent inside
        // that request holds the intent to open.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buyIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Activity screen = Robolectric.buildActivity(InAppBillingStandIn.BuyActivity.class, buyIntent).create().get();
        connector.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private int count(Class<?> type) {
        synchronized (events) {
            int n = 0;
            for (Object event : events) {
                n += type.isInstance(event) ? 1 : 0;
            }
            return n;
        }
    }

    private void record(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    private InAppBillingStandIn bindStore() {
        InAppBillingStandIn store = new InAppBillingStandIn(context);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    private C1Connector connector() {
        // The server offers one subscription for this store and app, and billing features stay
        // enabled here.
        server.addInAppOffer("store", "app", "subscription.monthly");
        C1ConnectorSettings settings = new C1ConnectorSettings();
        settings.setApiBaseUrl(server.baseUrl());
        settings.setCipBaseUrl(server.baseUrl());
        settings.setAppId("app");
        settings.setStoreId("store");
        settings.setNtpTimeSync(false);
        return new C1Connector(context, settings);
    }

    @Test
    public void connectsToTheStoreAgainAfterAFailedConnection() throws Exception {
        C1Connector connector = connector();
        connector.setOnRefreshInAppOffersListener(new Listener());
        // no store app yet: the refresh fails
        connector.refreshInAppOffers();
        // The failed refresh reaches the listener's onFailure as an Exception.
        await(() -> count(Exception.class) == 1);
        bindStore();
        connector.refreshInAppOffers();
        await(() -> count(C1ConnectorRefreshedInAppOffers.class) == 1);
        // the failed refresh does not run again
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two events were recorded: the failure and the one successful refresh.
        assertEquals(2, events.size());
    }

    @Test
    public void sellsSubscriptionsOnlyWhenTheStoreLetsThePurchaseThrough() throws Exception {
        InAppBillingStandIn store = bindStore();
        C1Connector connector = connector();
        Listener listener = new Listener();

        // offers: the server's list with the store's details
        connector.setOnRefreshInAppOffersListener(listener);
        connector.refreshInAppOffers();
        await(() -> count(C1ConnectorRefreshedInAppOffers.class) == 1);
        // The store's details for the product, including its price text, are attached to the
        // offer.
        assertTrue(connector.getStoreProduct("subscription.monthly").getOriginalJson().contains("9,99"));

        // initialise: the device is registered and the store bound; nothing is owned
        connector.initializeInAppPurchases("epaper", listener, listener);
        await(() -> count(C1ConnectorInitPurchasesResponse.class) == 1);
        assertTrue(connector.queryPurchasedItems().isEmpty());
        // Only ids the store knows become items, so the unknown id is dropped.
        List<PurchaseItem> items = connector.queryAvailablePurchaseItems(new ArrayList<>(Arrays.asList("subscription.monthly", "unknown")));
        assertEquals(1, items.size());
        assertEquals("9,99 €", items.get(0).getPrice());

        // unpaid: the store refuses
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        buy(connector, activity, "subscription.monthly");
        // The store's refusal reaches onPurchaseFailure with RESULT_CANCELED as the error code,
        // which is recorded as an Integer.
        assertEquals(Integer.valueOf(Activity.RESULT_CANCELED), events.get(events.size() - 1));

        // let through: bought and registered with the server
        store.setPurchasesSucceed(true);
        buy(connector, activity, "subscription.monthly");
        await(() -> events.contains("success"));
        // The bought subscription is now among the owned items.
        assertEquals(1, connector.queryPurchasedItems().size());

        // a user logs in; on resume the purchase is assigned to them
        Result registered = new Result();
        connector.registerUser("ada", "pw", registered);
        await(() -> registered.done);
        // Pausing and resuming makes the connector initialise purchases again, now with a
        // logged-in user, which yields the second init response.
        connector.onPause();
        connector.onResume();
        await(() -> count(C1ConnectorInitPurchasesResponse.class) == 2);
        C1ConnectorInitPurchasesResponse init = (C1ConnectorInitPurchasesResponse) events.get(events.size() - 1);
        // That second init assigned the one device purchase to the user, whose entitlements now
        // list it.
        assertEquals(1, init.getAssignedPurchases().size());
        Result entitlements = new Result();
        connector.getEntitlementsForUser(entitlements);
        await(() -> entitlements.done);
        assertEquals("subscription.monthly",
                ((C1ConnectorGetEntitlementsResponse) entitlements.body).getEntitlements()[0].getEntitlement_id());
    }

    @SuppressWarnings("rawtypes")
    private static class Result implements WebServiceCallback {
        volatile boolean done;
        volatile Object body;

        @Override
        public void onSuccess(ApiResponseStatus status, Object body) {
            this.body = body;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            throw new AssertionError(e);
        }

        @Override
        public void onCancel() {
            throw new AssertionError("canceled");
        }
    }

    /**
     * One object serves as refresh callback, init listener and purchase handler, and records each
     * result into events; service connection and cancel are ignored.
     */
    private class Listener implements InitInAppPurchasesListener2, PurchaseHandler, WebServiceCallback<C1ConnectorRefreshedInAppOffers> {

        @Override
        public void onPurchaseServiceConnected() {
        }

        @Override
        public void onPurchasesInitialized(C1ConnectorInitPurchasesResponse response) {
            record(response);
        }

        @Override
        public void onFailure(Exception e) {
            record(e);
        }

        @Override
        public void onPurchaseSuccess() {
            record("success");
        }

        @Override
        public void onPurchaseFailure(int errorCode, String reason) {
            record(errorCode);
        }

        @Override
        public void onSuccess(ApiResponseStatus status, C1ConnectorRefreshedInAppOffers offers) {
            record(offers);
        }

        @Override
        public void onCancel() {
        }
    }
}
