/*
 * Dialog for creating a theme from a name and search words. The confirm button, or the done key in
 * the search field, calls the confirm handler. That handler requires both fields to be non-empty,
 * shows the progress view and calls ThemenMonitorManager.createTheme with this fragment as
 * listener. createThemeFinished hides the progress view, shows a result message, returns to the
 * themes screen on success and clears both fields. Close, cancel and back all navigate to the
 * themes fragment.
 */
package com.obnomex.swmh.themenmonitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHDialogFragment;
import com.obnomex.swmh.xmlfeatures.CreateNewThemeMonitorListener;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManager;
import com.obnomex.util.gui.ProgressDialogProvider;

public class ThemenMonitorNewThemeDialogFragment extends SWMHDialogFragment implements View.OnClickListener, CreateNewThemeMonitorListener, ProgressDialogProvider {

    protected EditText mNameEdit;
    protected EditText mSearchWordsEdit;
    protected View mRadarDialogBtn;
    protected ImageView mRadarConfirmButtonImage;
    protected View mProgress;
    protected View mCloseButton;
    protected View mCancelButton;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.themen_monitor_new_theme_dialog_fragment, container, false);

        mNameEdit = (EditText) rootView.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginEditText);
        mSearchWordsEdit = (EditText) rootView.findViewById(R.id.themenMonitorNewThemeDialogFragmentPasswordEditText);
        mRadarDialogBtn = rootView.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton);
        mRadarDialogBtn.setOnClickListener(this);
        mRadarConfirmButtonImage = (ImageView) rootView.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButtonImage);
        mProgress = rootView.findViewById(R.id.themenMonitorNewThemeDialogFragmentProgress);
        mCloseButton = rootView.findViewById(R.id.themenMonitorNewThemeDialogFragmentCloseBtn);
        mCloseButton.setOnClickListener(this);
        mCancelButton = rootView.findViewById(R.id.themenMonitorDismissButton);
        mCancelButton.setOnClickListener(this);

        // The done key in the search words field confirms the dialog in the same way as the
        // button.
        mSearchWordsEdit.setOnEditorActionListener(new NewThemeEditorActionListener(this));

        return rootView;
    }

    @Override
    public void createThemeFinished(boolean success, boolean isAlreadyAdded) {
        hideBlockingProgressDialog();
        if (success) {
            // On success, the dialog leaves through the same navigation as the back button.
            handleBackPressed();
            getMainActivity().showMsgOkDialog(0, R.string.radarNewThemeCreatedMessage, R.string.ok, null);
        } else {
            // On failure, isAlreadyAdded chooses between the "already exists" message and the
            // general failure message.
            getMainActivity().showMsgOkDialog(0, isAlreadyAdded ? R.string.radarNewThemeFailedToAddMessageAlreadyExists : R.string.radarNewThemeFailedToAddMessage, R.string.ok, null);
        }
        // Both fields are cleared after either outcome.
        mNameEdit.setText("");
        mSearchWordsEdit.setText("");
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true to report the back press as handled, after navigating to the themes
        // fragment.
        getMainActivity().gotoThemenFragment();
        return true;
    }

    @Override
    public void hideBlockingProgressDialog() {
        setProgressMode(false);
    }

    @Override
    public void onClick(View v) {
        if (v == mRadarDialogBtn)
            onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked();
        else if (v == mCloseButton || v == mCancelButton)
            handleBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMainActivity().hideKeyboard(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().updateSelectedMenuBtn();
        getMainActivity().trackScreen();
    }

    public void onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked() {
        String name = null;
        if (mNameEdit.getText() != null)
            name = mNameEdit.getText().toString();

        String searchWords = null;
        if (mSearchWordsEdit.getText() != null)
            searchWords = mSearchWordsEdit.getText().toString();

        // Only null or zero-length input is rejected; text made only of spaces passes.
        if (name == null || name.length() <= 0 || searchWords == null || searchWords.length() <= 0) {
            getMainActivity().showMsgOkDialog(0, R.string.emptyFolderNameOrFolderSearchPhraseInfoMessage, R.string.ok, null);
            return;
        }

        showBlockingProgressDialog();
        // The third argument is null. This fragment receives createThemeFinished when the call
        // completes.
        ThemenMonitorManager.get().createTheme(name, searchWords, null, this);
    }


    /**
     * Posting to the root view runs the change on the UI thread even when the call comes from the
     * manager's callback; if the view is already gone, nothing happens.
     */
    protected void setProgressMode(final boolean progressMode) {
        View rootView = getView();
        if (rootView != null) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(progressMode ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void showBlockingProgressDialog() {
        setProgressMode(true);
    }
}
