/*
 * Lets the user redeem a coupon code from the drawer menu. The send button, after a network check,
 * or the keyboard's send action calls sendRedeemCoupon, which rejects an empty code and otherwise
 * starts a RedeemCouponTask. Its result comes back in couponRedeemTaskDone, which shows a message
 * dialog either way.
 */
package com.obnomex.swmh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;

import java.util.Vector;

public class CouponRedeemMenuFragment extends SWMHFragment implements View.OnClickListener, TextView.OnEditorActionListener, RedeemCouponTask.CouponRedeemResultListener {
	EditText codeEdit;
	View sendButton;

	@Override
	public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {
		// Success needs both a completed request and at least one redeemed item. It then clears
		// the field, signals the access change and closes the drawer.
		if (result.comStatus && (result.result.size() > 0)) {
			getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			codeEdit.getText().clear();
			App.get().fireDocAccessUpdated();
			getMainActivity().closeDrawerMenu();
		}
		else {
			getMainActivity().showMsgOkDialog(
				0, 
				result.comStatus ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 
				0, 
				null
			);
		}
		hideKeyboard(sendButton);
	}
	
	@Override
	public boolean handleBackPressed() {
		// Returns to the menu list and consumes the back press.
		getMainActivity().backToMenuFragment();
		return true;
	}
	
	@Override
	public void onClick(View view) {
		if (view == sendButton) {
			// Only the button path checks the network; the keyboard send action goes straight to
			// sendRedeemCoupon.
			if (getMainActivity().noNetwork()) {
				return;
			}
			sendRedeemCoupon(view);
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View  view = inflater.inflate(R.layout.sett_redeem_coupon, container, false);
		
		codeEdit = (EditText) view.findViewById(R.id.couponRedeemAboCodeEdit);
		codeEdit.setOnEditorActionListener(this);
		sendButton = view.findViewById(R.id.couponRedeemSendButton);
		sendButton.setOnClickListener(this);
		
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendRedeemCoupon(v);
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard(sendButton);
	}
	
	public void sendRedeemCoupon(View view) {
		final View rootView = view.getRootView();
		// The field is found again through the root view of the view that was clicked, so this
		// works from either the button or the edit field.
		EditText editText = (EditText) rootView.findViewById(R.id.couponRedeemAboCodeEdit);
		String code = editText.getText().toString();
		if (code.length() < 1) {
			getMainActivity().showMsgOkDialog(
				0, 
				R.string.gutschein_code_failed_too_short, 
				0, 
				null
			);
			return;
		}
		new RedeemCouponTask(getMainActivity(), this).execute(new String[] {code});
	}
}
