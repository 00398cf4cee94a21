package com.obnomex.paylib.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.lang.reflect.Method;

/**
 * Observes responses of the in app billing service and forwards them to the
 * PayLib purchase, restore and billing-support listeners.
 *
 * @see ResponseHandler
 */
public class GooglePurchaseObserver {
	private final Context context;
	

	private PayLib.PayLibPurchaseListener purchaseListener;
	private PayLib.PayLibRestoreListener restoreListener;
	private String requestId;
	
	private PaylibGoogleBillingSupported billingSupportedListener;
	private SkuItem sku;
	private Object tag;
	/**
	 * Null when the context lacks startIntentSender. startPendingIntent() then falls back to
	 * PendingIntent.send().
	 */
	private Method startIntentSenderMethod;

	public GooglePurchaseObserver(Context context, PayLib.PayLibPurchaseListener purchaseListener, SkuItem sku, Object tag, String pendingKey) {
		this.purchaseListener = purchaseListener;
		this.requestId = pendingKey;
		this.context = context;
		this.sku = sku;
		this.tag = tag;
		this.restoreListener = null;
		lookupStartIntentSender();
	}
	
	
	/**
	 * No lookup is done here, so this observer always takes the PendingIntent.send() path.
	 */
	public GooglePurchaseObserver(Context context, PaylibGoogleBillingSupported billingSupportedListener) {
		this.context = context;
		this.restoreListener = null;
		this.purchaseListener = null;
		this.billingSupportedListener = billingSupportedListener;
	}

	public GooglePurchaseObserver(Context context, PayLib.PayLibRestoreListener restoreListener, Object tag) {
		this.context = context;
		this.restoreListener = restoreListener;
		this.tag = tag;
		this.sku = null;
		this.purchaseListener = null;
		lookupStartIntentSender();
	}

	
	private final static Class[] startIntentSenderParamTypes =
        new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };
	private void lookupStartIntentSender() {
		try {
			// The method is found only on contexts that declare startIntentSender(IntentSender,
			// Intent, int, int, int), such as an Activity.
			startIntentSenderMethod =
                context.getClass().getMethod("startIntentSender", startIntentSenderParamTypes);
		} catch (SecurityException e) {
			startIntentSenderMethod = null;
		} catch (NoSuchMethodException e) {
			// Leave the method null
			startIntentSenderMethod = null;
		}
	}
    
    /**
     * One argument array is reused by every startPendingIntent() call on this observer.
     */
    private Object[] invokeArgs = new Object[5];
    

	void startPendingIntent(PendingIntent pendingIntent, Intent i) {
        if (startIntentSenderMethod != null) {
            try {
                invokeArgs[0] = pendingIntent.getIntentSender();
                invokeArgs[1] = i;
                // flagsMask, flagsValues and extraFlags are all 0, so the fill-in intent changes
                // no flags.
                invokeArgs[2] = Integer.valueOf(0);
                invokeArgs[3] = Integer.valueOf(0);
                invokeArgs[4] = Integer.valueOf(0);
                startIntentSenderMethod.invoke(context, invokeArgs);
            } catch (Exception e) {
                // A failed launch is dropped without telling any listener.
                return;
            }
        } else {
            try {
                pendingIntent.send(context, 0, i);
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }
	
	    
    public void onSignatureVerificationError() {
        if (purchaseListener!=null)
        	purchaseListener.payLibPurchaseResult(this.requestId, this.sku, false, this.tag);
    }

    /**
     * Called with the response to a purchase request. On any error the
     * purchase listener is told that the purchase failed and this observer
     * is unregistered.
     * @param request the original request
     * @param responseCode the result of the request, OK or error
     */
    public void onRequestPurchaseResponse(GoogleBillingService.RequestPurchase request,
            GoogleConsts.ResponseCode responseCode) {
        if (responseCode!=GoogleConsts.ResponseCode.RESULT_OK) {
            purchaseListener.payLibPurchaseResult(this.requestId, this.sku, false, this.tag);
            ResponseHandler.unregisterObserver();
        }
    }

    /**
     * Called with the response to a restore transactions request. On any
     * error the restore listener is notified.
     */
    public void onRestoreTransactionsResponse(GoogleBillingService.RestoreTransactions request,
            GoogleConsts.ResponseCode responseCode) {
        if (responseCode!=GoogleConsts.ResponseCode.RESULT_OK) {
            restoreListener.onRestoreError();
        }
    }

    
    public void onBillingSupported(boolean supported, String type) {
        if (billingSupportedListener!=null) {
        	if(type == "inapp") {
        		billingSupportedListener.onBillingSupported(supported);
        	} else if (type == "subs") {
        		billingSupportedListener.onSubscriptionSupported(supported);
        	}
        }
    }
    
    public interface PaylibGoogleBillingSupported {
    	public void onBillingSupported(boolean supported);
    	public void onSubscriptionSupported(boolean supported);
    }

    /**
     * Called when an item's purchase state changes. A change for the item
     * being purchased is reported to the purchase listener; any other item is
     * reported to the restore listener as a restored item.
     */
    public void onPurchaseStateChange(GoogleConsts.PurchaseState purchaseState, String itemId,
            long purchaseTime, String signedData, String tx) {
    	// Only the purchase observer has a purchase listener, so the restore observer's null sku
    	// is never read here.
    	if (purchaseListener!=null && sku.getStoreSku().equalsIgnoreCase(itemId)) {
    		// The transaction id is stored for every state, but only PURCHASED is reported. Other
    		// states reach no listener on this path. signedData is passed in the request id slot.
    		sku.setTransactionId(tx);
    		if (purchaseState==GoogleConsts.PurchaseState.PURCHASED) {
    			purchaseListener.payLibPurchaseResult(signedData, sku, true, this.tag);
    		}
    	}
    	else if(restoreListener!=null) {
    		// Store SKUs are mapped back to platform SKUs before being reported as restored.
    		String skuId = itemId;
    		if (PayLib.getSkuMapping()!=null)
    			skuId = PayLib.getSkuMapping().mapToPlatformSku(itemId);
    		restoreListener.payLibItemRestored(skuId, signedData, tag, tx, null, null);
    	}
    }
}
