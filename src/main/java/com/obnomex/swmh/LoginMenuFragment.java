/*
 * Drives a login form for an external subscription. onCreateView wires the two fields and two
 * buttons and pre-fills the username saved after the last successful login. A tap on the login
 * button and the Send action on the password keyboard both call extAboLogin, which shows a
 * blocking progress view and starts an ExternalAboTask with this fragment as its listener. The
 * task reports back through externalAboTaskDone, which hides that progress view and shows an error
 * or confirmation dialog; on success it also stores the username and closes the drawer menu.
 */
package com.obnomex.swmh;

import android.os.AsyncTask;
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

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ExternalAbo;

public class LoginMenuFragment extends SWMHFragment implements View.OnClickListener, TextView.OnEditorActionListener, ExternalAboTask.ExternalAboTaskListener {
    EditText userNameEdit;
    EditText passwordEdit;
    View loginButton;
    View remindPasswordButton;
    View progressView;

    /**
     * Returns false without starting anything when noNetwork() is true or either field is empty.
     * True means a task was started, and the blocking progress view stays until
     * externalAboTaskDone hides it. The emptiness test runs on the untrimmed text, while the
     * trimmed values go to the new ExternalAbo.
     */
    public boolean extAboLogin(String userName, String password) {
        hideKeyboard(getView());
        if (getMainActivity().noNetwork()) {
            return false;
        }

        if (userName.length() >= 1 && password.length() >= 1) {
            getMainActivity().showBlockingProgressView();

            ExternalAbo extAbo = SWMHApp.get().createExternalAboInstance(userName.trim(), password.trim());
            ExternalAboTask task = new ExternalAboTask(extAbo, this);
            // Runs on the thread pool executor rather than AsyncTask's default serial one, so this
            // check does not queue behind other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            return false;
        }

        return true;
    }

    //-------------------------------------------------------------------
// ExternalAboTaskListener
    @Override
    public void externalAboTaskStarts(ExternalAbo aboVO) {
    }

    @Override
    public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo aboVO) {
        // The task can finish after the fragment has lost its activity; then there is nothing to
        // update.
        if (getMainActivity() == null) {
            return;
        }

        getMainActivity().hideBlockingProgressView();

        if (status == ExternalAbo.EXT_ABO_STATUS.INVALID) {
            P4PActivity a = getMainActivity();
            if (a != null) {
                a.showMsgOkDialog(null, aboVO.getLastCheckErrorMsg(), getString(R.string.OK), null);
            }
        } else if (status == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
            P4PActivity a = getMainActivity();
            if (a != null) {
                a.showMsgOkDialog(0, R.string.loginFailedToCheckInfo, 0, null);
            }
        } else {
            // Any status other than INVALID and FAILED_TO_CHECK counts as success here. The
            // confirmation dialog is extra and appears only for an SWMHExternalAbo that asks for
            // it.
            if (aboVO instanceof SWMHExternalAbo && ((SWMHExternalAbo) aboVO).showValidAboConfirmationMessage()) {
                P4PActivity a = getMainActivity();
                if (a != null) {
                    a.showMsgOkDialog(null, aboVO.getLastCheckErrorMsg(), getString(R.string.OK), null);
                }
            }
            // MenuFragment and MainDocFragment match this name in uiEvent to refresh the login
            // label and the buy button.
            EV.post("evDocAccessUpdated", null);
            // The username is read from the field at the moment the task finishes, not from aboVO.
            // onCreateView reads this key to pre-fill the field.
            App.editPreferences()
                    .putString("prefKeyLastSucceedLoginName", userNameEdit.getText().toString())
                    .commit();
            getMainActivity().closeDrawerMenu();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back is always consumed. While the blocking progress view shows, it does nothing;
        // otherwise it returns to the menu fragment.
        if (getMainActivity().blockingProgressViewVisible()) {
            return true;
        } else {
            getMainActivity().backToMenuFragment();
            return true;
        }
    }

    //---------------------------------------------
// View.OnClickListener
    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            extAboLogin(userNameEdit.getText().toString(), passwordEdit.getText().toString());
        } else if (v == remindPasswordButton) {
            String forgotPasswordUrl = App.get().getState().getMainJSON().getParameter("forgottenPWUrl");
            // Without a forgottenPWUrl parameter in the main JSON, the tap does nothing.
            if (forgotPasswordUrl == null) {
                return;
            }
            getMainActivity().showWebViewDialog(forgotPasswordUrl);
        }
    }

    //------------------------------------------------------
// for Fragment usage
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sett_extabo_login, container, false);

        userNameEdit = (EditText) view.findViewById(R.id.loginUserNameEdit);
        passwordEdit = (EditText) view.findViewById(R.id.loginPasswordEdit);
        passwordEdit.setOnEditorActionListener(this);

        loginButton = view.findViewById(R.id.loginLoginBtn);
        loginButton.setOnClickListener(this);
        remindPasswordButton = view.findViewById(R.id.loginRemindPasswordBtn);
        remindPasswordButton.setOnClickListener(this);

        progressView = view.findViewById(R.id.loginProgress);

        if (SWMHApp.get().showPasswordReminderInLoginFragment()) {
            remindPasswordButton.setVisibility(View.VISIBLE);
        } else {
            remindPasswordButton.setVisibility(View.GONE);
        }

        // The empty default means nothing was stored, and the field then keeps its layout text.
        String lastLoginName = App.getPreferences().getString("prefKeyLastSucceedLoginName", "");
        if (!lastLoginName.isEmpty()) {
            userNameEdit.setText(lastLoginName);
        }

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Send IME action triggers a login. Returning false for any other action leaves
        // it to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            extAboLogin(userNameEdit.getText().toString(), passwordEdit.getText().toString());
            return true;
        }
        return false;
    }
}
