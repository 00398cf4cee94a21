/*
 * Binds to the Play Store's billing service and answers billing-support checks, purchase requests
 * and restores through ResponseHandler's static callbacks. setContext must come first, because it
 * starts the bind. Until onServiceConnected sets mService, support checks wait in a queue, and
 * purchase or restore calls return false. Purchases are read back with getPurchases, filtered by
 * developer payload for a request, and passed on one at a time after Security checks their
 * signature. unbind releases the connection and resets the shared state.
 */
package com.obnomex.paylib.google;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Play Store's billing service (in-app billing v3) behind the request and response calls that
 * ResponseHandler hands to the observers: billing support, purchase requests and restores. A
 * purchase's outcome is read from the store's purchases once its buy page was started; only a
 * purchase whose signature Security verifies is reported as bought.
 */
public class GoogleBillingService
{
	/**
	 * Billing API version passed on every call to the store's service.
	 */
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private Context mCtx;
	private IInAppBillingService mService;
	/**
	 * True from a successful bindService until the connection arrives or unbind runs; while true,
	 * support checks are queued instead of answered.
	 */
	private boolean mBinding;
	/**
	 * Types waiting for a support answer; every read or change happens while holding this list's
	 * own lock.
	 */
	private final List<String> mPendingSupportChecks = new ArrayList<String>();

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Once the binder arrives, mBinding is cleared so later checks are answered at once,
			// and the queued checks are answered against the live service.
			mService = IInAppBillingService.Stub.asInterface(binder);
			mBinding = false;
			answerSupportChecks();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// With the service gone, purchases and restores return false and support checks answer
			// false until a new connection arrives.
			mService = null;
		}
	};

	public class RequestPurchase
	{
	}

	public class PurchaseRequest extends RequestPurchase
	{
	}

	public class RestoreTransactions
	{
	}

	public class RestoreRequest extends RestoreTransactions
	{
	}

	public void setContext(Context ctx)
	{
		mCtx = ctx;
		// bindService's result becomes mBinding: when the store cannot be bound it is false, so
		// support checks are answered at once, with false since mService stays null.
		mBinding = mCtx.bindService(new Intent(BIND_ACTION).setPackage("com.android.vending"), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Answers through ResponseHandler.checkBillingSupportedResponse once the store is bound, at
	 * once when there is no store.
	 */
	public void checkBillingSupported(String type)
	{
		// Queue first, then answer only when no bind is in flight, otherwise onServiceConnected
		// answers it. Example: a check right after setContext waits, while one made after the
		// connection is answered here.
		synchronized(mPendingSupportChecks) {
			mPendingSupportChecks.add(type);
		}
		if(!mBinding) {
			answerSupportChecks();
		}
	}

	private void answerSupportChecks()
	{
		List<String> types;
		synchronized(mPendingSupportChecks) {
			// Copy and clear under the lock, then call out without it, so each queued type is
			// answered exactly once.
			types = new ArrayList<String>(mPendingSupportChecks);
			mPendingSupportChecks.clear();
		}
		for(String type : types) {
			boolean supported = false;
			try
			{
				// Supported means the store answered getPurchases for this type with response code
				// 0; no service, or any exception, counts as unsupported.
				supported = mService != null && mService.getPurchases(API_VERSION, mCtx.getPackageName(), type, null).getInt("RESPONSE_CODE") == 0;
			}
			catch(Exception e)
			{
				// not supported
			}
			ResponseHandler.checkBillingSupportedResponse(supported, type);
		}
	}

	/**
	 * Asks the store for the buy page, starts it and reports the outcome.
	 *
	 * @return false when no store is bound
	 */
	public boolean requestPurchase(String storeSku, String type, String developerPayload)
	{
		if(mService == null) {
			return false;
		}
		PurchaseRequest request = new PurchaseRequest();
		try
		{
			Bundle buy = mService.getBuyIntent(API_VERSION, mCtx.getPackageName(), storeSku, type, developerPayload);
			// Codes outside the enum's range map to RESULT_ERROR, as
			// GoogleConsts.ResponseCode.valueOf does.
			GoogleConsts.ResponseCode code = GoogleConsts.ResponseCode.valueOf(buy.getInt("RESPONSE_CODE"));
			ResponseHandler.responseCodeReceived(mCtx, request, code);
			if(code != GoogleConsts.ResponseCode.RESULT_OK) {
				// A refused buy intent has already been reported through the code above and still
				// counts as handled, so true is returned.
				return true;
			}
			// The buy page is handed to ResponseHandler with an empty Intent, then the store's
			// purchases carrying this payload are read straight away.
			ResponseHandler.buyPageIntentResponse((PendingIntent) buy.getParcelable("BUY_INTENT"), new Intent());
			// No purchase with this payload is reported as a user cancel.
			if(deliverPurchases(type, developerPayload) == 0) {
				ResponseHandler.responseCodeReceived(mCtx, request, GoogleConsts.ResponseCode.RESULT_USER_CANCELED);
			}
		}
		catch(Exception e)
		{
			// Any exception from the store calls or from parsing purchase JSON ends as
			// RESULT_ERROR.
			ResponseHandler.responseCodeReceived(mCtx, request, GoogleConsts.ResponseCode.RESULT_ERROR);
		}
		return true;
	}

	/**
	 * Reports every purchase that the store holds for the user.
	 *
	 * @return false when no store is bound
	 */
	public boolean restoreTransactions()
	{
		if(mService == null) {
			return false;
		}
		GoogleConsts.ResponseCode code = GoogleConsts.ResponseCode.RESULT_OK;
		try
		{
			// In-app items first, then subscriptions. An exception in either skips the rest and
			// reports RESULT_ERROR, though purchases already delivered stay delivered.
			deliverPurchases("inapp", null);
			deliverPurchases("subs", null);
		}
		catch(Exception e)
		{
			code = GoogleConsts.ResponseCode.RESULT_ERROR;
		}
		ResponseHandler.responseCodeReceived(mCtx, new RestoreRequest(), code);
		return true;
	}

	/**
	 * Hands the store's purchases of the type (those of the request when developerPayload is given)
	 * to ResponseHandler, each only when its signature verifies.
	 *
	 * @return the number of purchases found
	 */
	private int deliverPurchases(String type, String developerPayload) throws Exception
	{
		Bundle owned = mService.getPurchases(API_VERSION, mCtx.getPackageName(), type, null);
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		List<Integer> found = new ArrayList<Integer>();
		// A missing data list gives zero purchases. With a payload, only entries whose JSON
		// developerPayload equals it are kept; a null payload keeps all.
		for(int i = 0; data != null && i < data.size(); i++) {
			if(developerPayload == null || developerPayload.equals(new JSONObject(data.get(i)).optString("developerPayload"))) {
				found.add(i);
			}
		}
		// The count is set before any purchase is delivered and includes purchases that later fail
		// verification.
		ResponseHandler.setPurchasesCount(found.size());
		for(int i : found) {
			// Data and signature lists are matched by index. A failing signature is reported and
			// its purchase skipped, but it still counts in the return value.
			if(!Security.verifyPurchase(data.get(i), signatures.get(i))) {
				ResponseHandler.purchaseSignatureVerificationError();
				continue;
			}
			JSONObject p = new JSONObject(data.get(i));
			// Unknown purchase states map to CANCELED; missing fields become empty strings or 0
			// through the opt getters.
			ResponseHandler.purchaseResponse(mCtx, GoogleConsts.PurchaseState.valueOf(p.optInt("purchaseState")), p.optString("productId"),
					p.optString("orderId"), p.optLong("purchaseTime"), data.get(i));
		}
		return found.size();
	}

	public void unbind()
	{
		// Unbind only while bound or binding; the fields are reset in either case, so later calls
		// see no store.
		if(mService != null || mBinding) {
			mCtx.unbindService(mConnection);
		}
		mService = null;
		mBinding = false;
	}
}
