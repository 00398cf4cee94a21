/*
 * Redeems a coupon on a background thread: doInBackground asks the platform with the first code,
 * and when the platform answered with at least one product, restores those products into the app's
 * subscription state. onPostExecute then hands the result, failed or not, to the listener on the
 * UI thread.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Redeems a coupon code with the platform; the products that it gives are added to the
 * subscriptions. Success is a reached platform and at least one product.
 */
public class RedeemCouponTask extends AsyncTask<String, Void, Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>>
{
	private final CouponRedeemResultListener mListener;

	public interface CouponRedeemResultListener
	{
		void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result);
	}

	public RedeemCouponTask(Activity activity, CouponRedeemResultListener listener)
	{
		mListener = listener;
	}

	@Override
	protected Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> doInBackground(String... code)
	{
		Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> r = Platform.redeemCoupon(code[0]);
		if(r.comStatus && r.result.size() > 0) {
			App app = App.get();
			// Copying into a list of PaymentsResult compiles because each CouponRedeemResult is
			// one. The restore runs here, off the UI thread, before the listener hears of the
			// result.
			app.restoreAbosFromList(new ArrayList<Platform.PaymentsResult>(r.result), app.getState(), app.abo(), app.archive(), false, false);
		}
		return r;
	}

	@Override
	protected void onPostExecute(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result)
	{
		mListener.couponRedeemTaskDone(result);
	}
}
