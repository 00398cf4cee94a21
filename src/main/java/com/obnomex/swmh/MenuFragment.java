/*
 * Builds the drawer menu. onCreateView binds each entry with this fragment as its click listener,
 * and onClick maps each view to one navigation or dialog call on the main activity. onResume
 * registers for evDocAccessUpdated and evAppInitDone, highlights the entry of the current
 * fragment, and refreshes the login label and the FAQ entry. uiEvent repeats those two refreshes
 * when the events arrive. The login entry doubles as logout, depending on whether the activity has
 * an external subscription.
 */
package com.obnomex.swmh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.swmh.themenmonitor.ThemenFragment;
import com.obnomex.swmh.wochenblatters.WochenblattFragment;
import com.obnomex.swmh.wochenblatters.WochenblattOverviewFragment;

public class MenuFragment extends SWMHFragment implements View.OnClickListener, EvReceiver {

    private View loginButton;
    private TextView loginText;
    private View redeemCodeButton;
    private View homeButton;
    private View downloadsButton;
    private View bookmarksButton;
    private View wochenblattButton;
    private View themenMonitorButton;
    private View settingsButton;
    private View impressumButton;
    private View privacyButton;
    private View feedbackButton;
    private View faqButton;
    private View riddlesButton;

    EditText searchEditText;
    private View searchButton;


    //-----------------------------------------
// EvReceiver
    @Override
    public boolean uiEvent(@NonNull String ev, Object data) {
        // Returns false when canHandleUIEvent() refuses. Other event names fall through and still
        // return true.
        if (!canHandleUIEvent()) {
            return false;
       } else if (ev.equals("evDocAccessUpdated")) {
            updateLoginText();
        } else if (ev.equals("evAppInitDone") ){
            updateFaqButtonVisibility();
        }
        return true;
    }

    private void updateFaqButtonVisibility() {
        String faqUrl = null;
        // Either the state or its main JSON may be null; faqUrl then stays null and the entry is
        // hidden.
        if (SWMHApp.get().getState() != null && SWMHApp.get().getState().getMainJSON() != null ) {
            faqUrl = SWMHApp.get().getState().getMainJSON().getParameter("faqUrl");
        }

        // An empty faqUrl parameter hides the entry just as a missing one does.
        if (faqUrl != null && !faqUrl.isEmpty()) {
            faqButton.setVisibility(View.VISIBLE);
        } else {
            faqButton.setVisibility(View.GONE);
        }
    }

    private void updateLoginText() {
        // onClick uses the same hasExternalAbo test to choose between logout and the login form,
        // so the label matches the action.
        if (getMainActivity().hasExternalAbo()) {
            loginText.setText(R.string.menuLogoutBtn);
        } else {
            loginText.setText(R.string.menuLoginBtn);
        }
    }

    //---------------------------------------------
// View.OnClickListener
    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            // Logout happens only after confirmation. The positive button calls logout on
            // SWMHApp's active external subscription; the negative one just dismisses the dialog.
            if (getMainActivity().hasExternalAbo()) {
                // Logout action

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.menuLogoutConfirmText));

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SWMHApp.get().getActiveExtAbo().logout();
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

            } else {
                getMainActivity().showLoginMenuFragment();
            }
        } else if (v == redeemCodeButton) {
            getMainActivity().showCouponRedeemMenuFragment();
        } else if (v == homeButton) {
            getMainActivity().gotoHomeFragment();
        } else if (v == downloadsButton) {
            getMainActivity().gotoLibraryFragment();
        } else if (v == bookmarksButton) {
            getMainActivity().gotoMerkFragment();
        } else if (v == wochenblattButton) {
            getMainActivity().gotoWochenblattOverviewFragment();
        } else if (v == themenMonitorButton) {
            getMainActivity().gotoThemenFragment();
        } else if (v == settingsButton) {
            getMainActivity().showSettingsFragment();
        } else if (v == riddlesButton) {
            getMainActivity().gotoRiddlesFragment();
        } else if (v == privacyButton) {
            getMainActivity().showWebViewDialog("datenschutz");
        } else if (v == impressumButton) {
            getMainActivity().showWebViewDialog("impressum");
        } else if (v == feedbackButton) {
            getMainActivity().launchFeedbackEmail();
        } else if (v == faqButton) {
            getMainActivity().showWebViewDialog("faqUrl");
        } else if (v == searchButton) {
            // The keyboard is hidden before navigating, and the edit text itself is handed over
            // rather than its text.
            hideKeyboard(searchEditText);
            getMainActivity().gotoSearchFragment(searchEditText);
        }
    }

    //------------------------------------------------------
// for Fragment usage
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        loginButton = view.findViewById(R.id.burgerMenuLoginBtn);
        loginButton.setOnClickListener(this);

        loginText = view.findViewById(R.id.burgerMenuLoginText);

        redeemCodeButton = view.findViewById(R.id.burgerMenuRedeemCodeBtn);
        redeemCodeButton.setOnClickListener(this);

        homeButton = view.findViewById(R.id.burgerMenuHomeBtn);
        homeButton.setOnClickListener(this);

        downloadsButton = view.findViewById(R.id.burgerMenuDownloadsBtn);
        downloadsButton.setOnClickListener(this);

        bookmarksButton = view.findViewById(R.id.burgerMenuBookmarksBtn);
        bookmarksButton.setOnClickListener(this);

        wochenblattButton = view.findViewById(R.id.burgerMenuWochenblatterBtn);
        wochenblattButton.setOnClickListener(this);

        // Only the visible case is set, so when hasWochenblatter() is false the entry keeps the
        // visibility the layout gives it.
        if (SWMHApp.get().hasWochenblatter()) {
            wochenblattButton.setVisibility(View.VISIBLE);
        }

        themenMonitorButton = view.findViewById(R.id.burgerMenuThemenMonitorBtn);
        themenMonitorButton.setOnClickListener(this);

        riddlesButton = view.findViewById(R.id.burgerMenuRiddlesBtn);
        riddlesButton.setOnClickListener(this);
        // Unlike the Wochenblatt entry, this visibility is set both ways.
        riddlesButton.setVisibility(SWMHApp.get().hasRiddles() ? View.VISIBLE : View.GONE);

        settingsButton = view.findViewById(R.id.burgerMenuSettingsBtn);
        settingsButton.setOnClickListener(this);

        feedbackButton = view.findViewById(R.id.burgerMenuFeedbackBtn);
        feedbackButton.setOnClickListener(this);

        faqButton = view.findViewById(R.id.burgerMenuFAQBtn);
        faqButton.setOnClickListener(this);

        privacyButton = view.findViewById(R.id.burgerMenuPrivacyBtn);
        privacyButton.setOnClickListener(this);

        impressumButton = view.findViewById(R.id.burgerMenuImpressumBtn);
        impressumButton.setOnClickListener(this);

        searchEditText = view.findViewById(R.id.burgerMenuSearchEditText);
        // Editor actions on the search field go to a SearchEditorActionListener built with this
        // fragment; the search button goes through onClick instead.
        searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));

        searchButton = view.findViewById(R.id.burgerMenuSearchBtn);
        searchButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers on every resume. The refreshes below then catch up on any state that changed
        // while the fragment was paused.
        EV.register("evDocAccessUpdated", this);
        EV.register("evAppInitDone", this);

        updateSelectedMenuBtn();
        updateLoginText();
        updateFaqButtonVisibility();


    }

    /**
     * Clears the five highlightable entries, then activates at most one: the first instanceof
     * match on the current fragment wins. Both Wochenblatt fragment types map to the same entry,
     * and a current fragment of any other type leaves none active.
     */
    protected void updateSelectedMenuBtn() {
        homeButton.setActivated(false);
        downloadsButton.setActivated(false);
        bookmarksButton.setActivated(false);
        wochenblattButton.setActivated(false);
        themenMonitorButton.setActivated(false);
        if (getMainActivity().getCurrentFragment() instanceof HomeFragment) {
            homeButton.setActivated(true);
        } else if (getMainActivity().getCurrentFragment() instanceof LibraryFragment) {
            downloadsButton.setActivated(true);
        } else if (getMainActivity().getCurrentFragment() instanceof MerkFragment) {
            bookmarksButton.setActivated(true);
        } else if (getMainActivity().getCurrentFragment() instanceof ThemenFragment) {
            themenMonitorButton.setActivated(true);
        } else if (getMainActivity().getCurrentFragment() instanceof WochenblattFragment || getMainActivity().getCurrentFragment() instanceof WochenblattOverviewFragment) {
            wochenblattButton.setActivated(true);
        }
    }

}
