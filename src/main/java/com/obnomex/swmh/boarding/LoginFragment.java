/*
 * Login screen for an external subscription, used as a dialog and as a boarding step. The entered
 * name and password start an ExternalAboTask on the thread pool. Its start and done callbacks
 * drive the progress view; on success they post a document-access event, store the login name and
 * move on to region choice or the tutorial. In boarding mode the form is scrolled to the fields on
 * resume and on touch, and Back closes the activity. The boarding flag survives recreation through
 * the saved state.
 */
package com.obnomex.swmh.boarding;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHDialogFragment;
import com.obnomex.swmh.SWMHExternalAbo;

public class LoginFragment extends SWMHDialogFragment implements View.OnClickListener, ExternalAboTask.ExternalAboTaskListener, View.OnTouchListener {

	/**
	 * Preference key under which the login field's text is stored after a successful check.
	 */
	public static final String PREF_KEY_LAST_SUCCEED_LOGIN_NAME = "prefKeyLastSucceedLoginName";

	protected EditText mPasswordEdit, mLoginEdit;

	protected View mLoginBtn, mForgotPasswordBtn, mBoardingNextBtn;
	protected boolean mIsBoarding = false;

    protected View mProgress;

    protected ScrollView mBoardingScrollView;

    /**
     * Login
     *
     * @param uname Benutzername / Kundennummer
     * @param pass Passwort
     */
    public boolean extAboLogin(String uname, String pass){

        hideKeyboard(getView());

        // No login is tried without a network; false tells the caller that nothing was started.
        if(getMainActivity().noNetwork()){
            return false;
        }
        else if(uname.length() < 1 || pass.length() < 1){

            // An empty name or password shows the login error dialog instead of starting the task;
            // the check uses the untrimmed values, so callers trim first.
            P4PActivity mainActivity = getMainActivity();

            if(mainActivity != null){
            	mainActivity.showMsgOkDialog(0, R.string.loginError, 0, null);
			}

            return false;

        }

        mProgress.setVisibility(View.VISIBLE);
        // The values are trimmed again before the subscription instance is built; the task runs on
        // the shared thread pool executor.
        new ExternalAboTask(SWMHApp.get().createExternalAboInstance(uname.trim(), pass.trim()), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;

    }

    @Override
    public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS newStatus, ExternalAbo extAbo){

        mProgress.setVisibility(View.INVISIBLE);

        // INVALID shows the message the subscription object reports from its last check, while
        // FAILED_TO_CHECK shows a fixed info text.
        if(newStatus == ExternalAbo.EXT_ABO_STATUS.INVALID){

            P4PActivity mainActivity = getMainActivity();

            if(mainActivity != null){
                mainActivity.showMsgOkDialog(null, extAbo.getLastCheckErrorMsg(), getString(R.string.OK), null);
            }

        }
        else if(newStatus == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK){

            P4PActivity mainActivity = getMainActivity();

            if(mainActivity != null){
                mainActivity.showMsgOkDialog(0, R.string.loginFailedToCheckInfo, 0, null);
            }

        }
        else{

            // Every other status counts as success: the access event is posted first, then an
            // optional confirmation that reuses the last check message.
            EV.post("evDocAccessUpdated", null);

            if(extAbo instanceof SWMHExternalAbo && ((SWMHExternalAbo)extAbo).showValidAboConfirmationMessage()){

                P4PActivity mainActivity = getMainActivity();

                if(mainActivity != null){
                    mainActivity.showMsgOkDialog(null, extAbo.getLastCheckErrorMsg(), getString(R.string.OK), null);
                }

            }

            // The raw field text is saved, not the trimmed value used for login; commit writes
            // synchronously.
            App.editPreferences().putString(PREF_KEY_LAST_SUCCEED_LOGIN_NAME, mLoginEdit.getText().toString()).commit();

            hideKeyboard(mLoginEdit);

            // The region step is only shown when there is more than one region group to choose
            // from.
            if(SWMHApp.get().getRegionGroups().size() > 1){
                getMainActivity().showRegionsFragment(true);
            }
            else{
                getMainActivity().showTutorialFragment(true);
            }

        }

    }

    @Override
    public void externalAboTaskStarts(ExternalAbo newExtAbo){
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleBackPressed() {

        // During boarding, Back finishes the activity instead of using the default handling.
        if(mIsBoarding){
            getMainActivity().finish();
            return true;
        }

        return super.handleBackPressed();
    }

    @Override
	public void onClick(View v) {

		// The next button skips login and takes the same route as a successful login.
		if(v == mBoardingNextBtn){

			hideKeyboard(mLoginEdit);

			if(SWMHApp.get().getRegionGroups().size() > 1){
				getMainActivity().showRegionsFragment(true);
			}
			else{
				getMainActivity().showTutorialFragment(true);
			}

		} else if(v == mForgotPasswordBtn){

			hideKeyboard(mLoginBtn);

			String url = App.get().getState().getMainJSON().getParameter("forgottenPWUrl");
			
			// Without a forgottenPWUrl parameter the tap does nothing.
			if(url == null){ // Abbrechen
				return;
			}
			
			getMainActivity().showWebViewDialog(url);

		} else if(v == mLoginBtn){

			extAboLogin(mLoginEdit.getText().toString().trim(), mPasswordEdit.getText().toString().trim());
			hideKeyboard(mLoginEdit);

		}
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null){

			// Restores the flag set by setBoardingMode, which would otherwise fall back to false
			// after recreation.
			mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);

		}

	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View retVal = inflater.inflate(R.layout.login_fragment_boarding, container, false);

		mLoginEdit = (EditText)retVal.findViewById(R.id.login_uname_edit);

		mPasswordEdit = (EditText)retVal.findViewById(R.id.login_pass_edit);
		mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// IME_NULL covers the Enter key of a hardware keyboard, so both keyboard paths
				// submit the form; true consumes every action.
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL){
					extAboLogin(mLoginEdit.getText().toString().trim(), mPasswordEdit.getText().toString().trim());
				}

				return true;

			}
		});

		mLoginBtn = retVal.findViewById(R.id.login_action);
		mLoginBtn.setOnClickListener(this);

		mForgotPasswordBtn = retVal.findViewById(R.id.login_forgot_password_action);
		mForgotPasswordBtn.setOnClickListener(this);

		mBoardingNextBtn = retVal.findViewById(R.id.login_btn_next);

		// The next button may be absent from the layout, hence the null check.
		if(mBoardingNextBtn != null){
			mBoardingNextBtn.setOnClickListener(this);
		}

        mProgress = retVal.findViewById(R.id.loginProgress);

        if(mIsBoarding){

            // The scroll view and touch listeners are only set up in boarding mode, so
            // mBoardingScrollView stays null otherwise.
            mBoardingScrollView = (ScrollView)retVal.findViewById(R.id.login_scroll_view);

            mLoginEdit.setOnTouchListener(this);
            mPasswordEdit.setOnTouchListener(this);

        }

		return retVal;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		getMainActivity().hideKeyboard(mLoginEdit);
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// Outside boarding mode mBoardingScrollView is null and the catch swallows the
			// resulting exception; otherwise a ScrollToFieldRunnable runs after 500 ms.
			mBoardingScrollView.postDelayed(new ScrollToFieldRunnable(this), 500);
		} catch (Throwable t){
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsBoarding", mIsBoarding);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(v == mLoginEdit || v == mPasswordEdit){

			try{
				mBoardingScrollView.postDelayed(new ScrollToFieldRunnable(this), 500);
			} catch (Throwable t){
			}

		}

		// Returning false lets the field still handle the touch itself, for focus and cursor
		// placement.
		return false;
	}

	public LoginFragment setBoardingMode(boolean boarding){
		mIsBoarding = boarding;
		return this;
	}

}
