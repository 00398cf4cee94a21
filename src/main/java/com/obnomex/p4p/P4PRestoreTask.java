/*
 * On a worker thread it can first start the store's restore, then block on a latch until the store
 * reports finish or error or the wait runs out. Receipts delivered meanwhile through the PayLib
 * callbacks are collected in mReceipts. All collected receipts then go to
 * Platform.restorePayments, and a reachable platform's payments are applied through
 * App.restoreAbosFromList. The listener gets the communication status on the main thread.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.os.AsyncTask;

import com.obnomex.paylib.PayLib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Restores the purchases: asks the store for the user's receipts (when the parameter is true),
 * has the platform verify them and give back all that the device and its App-ID have, and applies
 * that to the subscriptions. A store that never tells the end of its restore (Google's) is waited
 * for STORE_WAIT_MILLIS.
 */
public class P4PRestoreTask extends AsyncTask<Boolean, Void, Boolean> implements PayLib.PayLibRestoreListener
{
	public static final long STORE_WAIT_MILLIS = 5000;

	private final P4PRestoreTaskListener mListener;
	/**
	 * Filled by store callbacks, which may come from other threads, and read by the worker; both
	 * sides lock on the array itself.
	 */
	private final JSONArray mReceipts = new JSONArray();
	/**
	 * Counted down by payLibRestoreFinished or onRestoreError; any count-down after the first has
	 * no effect.
	 */
	private final CountDownLatch mStoreDone = new CountDownLatch(1);

	public interface P4PRestoreTaskListener
	{
		void p4pRestoreDone(boolean success);
	}

	public P4PRestoreTask(P4PRestoreTaskListener listener, Activity activity)
	{
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Boolean... withStore)
	{
		try
		{
			// The wait happens only when restoreManagedItems reports that a restore started;
			// otherwise the platform is asked with whatever receipts exist, possibly none.
			if(withStore[0] && PayLib.get() != null && PayLib.get().restoreManagedItems(this, null)) {
				// The timeout result is not checked: after STORE_WAIT_MILLIS the task goes on with
				// the receipts gathered so far.
				mStoreDone.await(STORE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt ends the task with failure before the platform is called.
			return false;
		}
		Platform.PlatformResult<java.util.List<Platform.PaymentsResult>> r;
		// The lock is held for the whole request, so late callbacks wait instead of changing the
		// array while restorePayments serialises it.
		synchronized(mReceipts) {
			r = Platform.restorePayments(mReceipts);
		}
		if(r.comStatus) {
			App app = App.get();
			app.restoreAbosFromList(r.result, app.getState(), app.abo(), app.archive(), true, false);
		}
		return r.comStatus;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		mListener.p4pRestoreDone(success);
	}

	private void addReceipt(String sku, String transactionId)
	{
		synchronized(mReceipts) {
			try
			{
				mReceipts.put(new JSONObject().put("product", sku).put("transaction", transactionId));
			}
			catch(Exception e)
			{
				// Any exception from building the receipt is rethrown unchecked rather than
				// ignored.
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public void payLibItemRestored(String sku, String signedDataOrRequestId, Object tag, String transactionId, String signature, String purchaseToken)
	{
		addReceipt(sku, transactionId);
	}

	@Override
	public void payLibSubscriptionPeriodRestored(String sku, String requestId, Object tag, String transactionId, Date from, Date until, String signature, String purchaseToken)
	{
		addReceipt(sku, transactionId);
	}

	@Override
	public void payLibRestoreFinished(boolean success, int count)
	{
		mStoreDone.countDown();
	}

	@Override
	public void onRestoreError()
	{
		mStoreDone.countDown();
	}
}
