/*
 * Settings screen that binds switches and buttons to app-wide preferences: new-issue push, news
 * push through P4PLife, mobile-data downloads, automatic removal of old issues with its day count,
 * plus navigation and payment-restore buttons. Each change is applied at once, and the first
 * change to each setting also records its earlier value in a PendingChanges object.
 * resetLatestChanges can put those values back, and anythingChanged reports whether a record
 * exists. onResume clears the record, shows current states and registers for push events answered
 * in uiEvent, while news-push state arrives through p4pLifeSwitchesStateUpdate; listeners are
 * detached around several programmatic setChecked calls so showing a state does not save it again.
 */
package com.obnomex.swmh;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.pushlib.PushManager;
import com.obnomex.swmh.model.engine.MobileOptInNetworkPolicy;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;

public class SettingsFragment  extends SWMHFragment implements P4PRestoreTask.P4PRestoreTaskListener,
                                                               View.OnClickListener,
                                                               P4PLife.SwitchesStateListener,
                                                               ProgressDialogProvider,
                                                               CompoundButton.OnCheckedChangeListener,
                                                               EvReceiver
{
	private View mMainContainer;
	
	private View mRegionSelectorBtn;
    private SwitchCompat mPushNewIssueSwitch;
    private SwitchCompat mPushNewsSwitch;
    private View mPushLoadingView;
	private View mP4pLifeSwitchLoadingView;
	/**
	 * Last state from P4PLife, null until the first p4pLifeSwitchesStateUpdate; until then the
	 * news switch neither saves nor records changes.
	 */
	private P4PLife.SwitchesState mSwitchesState;

    private View mAppIdBtn;
    private View mRestorePaymentsBtn;
    private View mInAppMessageBtn;
    private View mHelloMessageBtn;

    SwitchCompat mAutoRemoveOldIssuesSwitch;

    View mAutoRemoveOldIssuesPlus, mAutoRemoveOldIssuesMinus;
    private TextView mAutoRemoveOldIssuesDays;
    private SwitchCompat mMobileDataSwitch;

    /**
     * The plural label is used above one day: 3 gives the multiple-days text, while 1 or any lower
     * value gives the single-day text.
     */
    private void updateAutoDeleteLabel()
    {
        int days = SWMHApp.get().getOldIssuesAutoDeleteDays();
        String value = days > 1 ? getString(R.string.autodelete_value_label_multiple, days)
                                : getString(R.string.autodelete_value_label_single, days);
        mAutoRemoveOldIssuesDays.setText(value);

    }



    /**
     * Null means nothing was changed since the last onResume; it is created on the first change.
     */
    PendingChanges mPendingChanges = null;

    /**
     * Holds each setting's value from before its first change since onResume, with -1 meaning
     * untouched. Switch states are stored as 1 or 0 and autoDeleteDays as the earlier day count.
     * Example: days at 5, plus tapped twice gives 7 while autoDeleteDays stays 5, so a reset
     * restores 5.
     */
    class PendingChanges
    {
        private int autoRemoveEnabled = -1,
                autoDeleteDays = -1,
                pushIssueState = -1,
                pushNewsState = -1,
                mobileDataState = -1;

        public int getAutoRemoveEnabled() { return autoRemoveEnabled; }
        public int getAutoDeleteDays() { return autoDeleteDays; }
        public int getMobileDataState() { return mobileDataState; }
        public int getPushIssueState() { return pushIssueState; }
        public int getPushNewsState() { return pushNewsState; }

        public void setAutoRemoveEnabled(int autoRemoveEnabled) { this.autoRemoveEnabled = autoRemoveEnabled; }

        public void setAutoDeleteDays(int autoDeleteDays) { this.autoDeleteDays = autoDeleteDays; }

        public void setMobileDataState(int mobileDataState) { this.mobileDataState = mobileDataState; }

        public void setPushIssueState(int pushIssueState) { this.pushIssueState = pushIssueState; }

        public void setPushNewsState(int pushNewsState) { this.pushNewsState = pushNewsState; }


    }

    /**
     * True once any setting was changed since the last onResume, even if it was changed back
     * afterwards.
     */
    public boolean anythingChanged()
    {
        return mPendingChanges != null;
    }

    /**
     * Puts back each recorded value. The setChecked calls run the attached listeners, which apply
     * the restored value, but because no button is pressed they record nothing new. The record
     * itself stays in place.
     */
    public void resetLatestChanges()
    {
        if(null != mPendingChanges)
        {
            if(mPendingChanges.getAutoRemoveEnabled() != -1)
                mAutoRemoveOldIssuesSwitch.setChecked(mPendingChanges.getAutoRemoveEnabled() == 1);

            if(mPendingChanges.getAutoDeleteDays() != -1)
            {
                SWMHApp.get().setOldIssuesAutoDeleteDays(mPendingChanges.getAutoDeleteDays());
                updateAutoDeleteLabel();
            }

            if(mPendingChanges.getPushIssueState() != -1)
            {
                mPushNewIssueSwitch.setChecked(mPendingChanges.getPushIssueState() == 1);
            }

            if(mPendingChanges.getPushNewsState() != -1)
            {
                mPushNewsSwitch.setChecked(mPendingChanges.getPushNewsState() == 1);
            }
            if(mPendingChanges.getMobileDataState() != -1)
            {
                mMobileDataSwitch.setChecked(mPendingChanges.getMobileDataState() == 1);
            }
        }
    }
    @Override
    public boolean handleBackPressed() {
        // Back always returns to the menu fragment, and the method returns true.
        getMainActivity().backToMenuFragment();
        return true;
    }

    /**
     * Holds the fragment only weakly, so once the fragment is gone a callback does nothing.
     */
    static class OldIssuesCheckedListener implements CompoundButton.OnCheckedChangeListener
    {
        WeakReference<SettingsFragment> mSettingsFragment;

        OldIssuesCheckedListener(SettingsFragment fr)
        {
            mSettingsFragment = new WeakReference<>(fr);
        }


        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SettingsFragment fr = mSettingsFragment.get();
            if(fr != null)
            {
                // Only a user tap records, as for the other switches; onResume's and
                // resetLatestChanges' setChecked only apply the value.
                if(compoundButton.isPressed())
                {
                    fr.mPendingChanges = fr.mPendingChanges != null ? fr.mPendingChanges: fr.new PendingChanges();

                    // Only the first tap records, so later taps keep the original value.
                    if(fr.mPendingChanges.getAutoRemoveEnabled() == -1)
                        fr.mPendingChanges.setAutoRemoveEnabled(SWMHApp.get().autoRemoveOldIssues() ? 1 : 0);
                }

                SWMHApp.get().setAutoRemoveOldIssues(b);
                // Turning the option on removes old issues right away, besides storing the
                // setting.
                if(b)
                    SWMHApp.get().removeLessImportantOldIssues();
            }
        }
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        
        mMainContainer = v.findViewById(R.id.settingsMainContainer);
        
        mRegionSelectorBtn = v.findViewById(R.id.settingsRegionSelectorBtn);
        mRegionSelectorBtn.setOnClickListener(this);
        
        // This switch gets its listener only in onResume, after its initial state has been set.
        mPushNewIssueSwitch = (SwitchCompat)v.findViewById(R.id.pushNewIssueSwitch);
        mPushNewsSwitch = (SwitchCompat)v.findViewById(R.id.pushNewsSwitch);
        // The news switch starts with mPushNewsCheckedListener; p4pLifeSwitchesStateUpdate later
        // puts this fragment's onCheckedChanged in its place.
        mPushNewsSwitch.setOnCheckedChangeListener(mPushNewsCheckedListener);
        
        mP4pLifeSwitchLoadingView = v.findViewById(R.id.p4pLifeSwitchLoadingView);
		
        mPushLoadingView = v.findViewById(R.id.pushLoadingView);
  
        mAppIdBtn = v.findViewById(R.id.settingsAppIdBtn);
		mAppIdBtn.setOnClickListener(this);
		
        mRestorePaymentsBtn = v.findViewById(R.id.settingsRestorePaymentsBtn);
		mRestorePaymentsBtn.setOnClickListener(this);
		
        mInAppMessageBtn = v.findViewById(R.id.settingsInAppMessageBtn);
		mInAppMessageBtn.setOnClickListener(this);
		
        mHelloMessageBtn = v.findViewById(R.id.settingsHelloMessageBtn);
		mHelloMessageBtn.setOnClickListener(this);

		mAutoRemoveOldIssuesSwitch = (SwitchCompat)v.findViewById(R.id.settingsAutoRemoveOldIssuesSwitch);
        mAutoRemoveOldIssuesSwitch.setOnCheckedChangeListener(new OldIssuesCheckedListener(this));

        mAutoRemoveOldIssuesDays = (TextView)v.findViewById(R.id.settAutoRemoveOldIssuesDays);
        mAutoRemoveOldIssuesPlus = v.findViewById(R.id.settAutoRemoveOldIssuesPlus);
        mAutoRemoveOldIssuesPlus.setOnClickListener(this);
        mAutoRemoveOldIssuesMinus = v.findViewById(R.id.settAutoRemoveOldIssuesMinus);
        mAutoRemoveOldIssuesMinus.setOnClickListener(this);

        mMobileDataSwitch = (SwitchCompat) v.findViewById(R.id.settingsMobileDataSwitch);
        mMobileDataSwitch.setOnCheckedChangeListener(this);

        return v;
    }

    /**
     * Saves the new news state without recording anything in mPendingChanges, and does nothing
     * until a SwitchesState has arrived.
     */
    private CompoundButton.OnCheckedChangeListener mPushNewsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(mSwitchesState != null)
            {
                P4PLife.SwitchesState stateNews = mSwitchesState.setState_INAPP(b);
                stateNews.saveState(SettingsFragment.this, SettingsFragment.this);
            }
        }
    };
    
    /**
     * Called back by the P4PRestoreTask started in onClick; it shows the outcome and, on success,
     * fires the doc-access update.
     */
    @Override
    public void p4pRestoreDone(boolean success)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(success ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
        
        if(success)
            App.get().fireDocAccessUpdated();
    }
    
    /**
     * Implements ProgressDialogProvider with the inline loading view beside the news switch rather
     * than a dialog.
     */
    @Override
    public void showBlockingProgressDialog()
    {
        mP4pLifeSwitchLoadingView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void hideBlockingProgressDialog()
    {
        mP4pLifeSwitchLoadingView.setVisibility(View.GONE);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        if (compoundButton == mPushNewIssueSwitch)
        {
            if(compoundButton.isPressed())
            {
                mPendingChanges = mPendingChanges != null ? mPendingChanges : new PendingChanges();

                if(mPendingChanges.getPushIssueState() == -1)
                {
                    // The state before the tap, taken as 0 when there is no PushManager.
                    mPendingChanges.setPushIssueState(PushManager.get() != null && PushManager.get().getCurrentPushState() ? 1 : 0);
                }
            }
            // The spinner stays until a push event reaches uiEvent or onResume runs again.
            mPushLoadingView.setVisibility(View.VISIBLE);
            if (PushManager.get() != null)
                PushManager.get().setPushState(b);
        }
        else if (compoundButton == mPushNewsSwitch)
        {
            // No state yet, so the change is neither recorded nor saved.
            if (mSwitchesState == null)
                return;

            if(compoundButton.isPressed())
            {
                mPendingChanges = mPendingChanges != null ? mPendingChanges : new PendingChanges();

                if(mPendingChanges.getPushNewsState() == -1)
                {
                    if(mSwitchesState != null)
                        mPendingChanges.setPushNewsState(mSwitchesState.getState_INAPP() == 1 ? 1 : 0);
                }

            }

            P4PLife.SwitchesState stateNews = mSwitchesState.setState_INAPP(b);
            stateNews.saveState(this, this);
        }
        else if(compoundButton == mMobileDataSwitch)
        {
            if(compoundButton.isPressed())
            {
                mPendingChanges = mPendingChanges != null ? mPendingChanges : new PendingChanges();
                if(mPendingChanges.getMobileDataState() == -1)
                {
                    mPendingChanges.setMobileDataState(MobileOptInNetworkPolicy.mobileNetworkDownloadEnabled() ? 1 : 0);
                }
            }

            MobileOptInNetworkPolicy.enableMobileNetworkDownload(b);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Each visit starts with no pending changes, so anythingChanged is false until the user
        // edits something.
        mPendingChanges = null;

        EV.register("evPushStateSaved", this);
        EV.register("evPushStateSaveFailed", this);
        EV.register("evPushStateUpdated", this);

        if(PushManager.get() == null)
        {
            // Without a PushManager the switch is shown off and disabled.
            mPushNewIssueSwitch.setChecked(false);
            mPushNewIssueSwitch.setEnabled(false);
            mPushLoadingView.setVisibility(View.GONE);
        }
        else
        {
            boolean currentPushState = PushManager.get().getCurrentPushState();
            // Detached while setting, so showing the current state does not call setPushState;
            // attached again afterwards for user taps.
            mPushNewIssueSwitch.setOnCheckedChangeListener(null);
            mPushNewIssueSwitch.setChecked(currentPushState);
            mPushNewIssueSwitch.setOnCheckedChangeListener(this);
            mPushLoadingView.setVisibility(View.GONE);
        }


        // Push News initial state
        if(P4PLife.get() == null)
        {
            mPushNewsSwitch.setChecked(false);
            mPushNewsSwitch.setEnabled(false);
            mP4pLifeSwitchLoadingView.setVisibility(View.GONE);
        }
        else
        {
            // Asks P4PLife for the news state, which arrives in p4pLifeSwitchesStateUpdate. The
            // check below uses mSwitchesState as it stands after this call and shows the spinner
            // while it is null.
            P4PLife.get().getSwitchesState(this, this);
			
            if(mSwitchesState != null)
            {
                mPushNewsSwitch.setChecked(mSwitchesState.getState_INAPP() == 1);
                mP4pLifeSwitchLoadingView.setVisibility(View.GONE);
            }
            else
            {
                mPushNewsSwitch.setChecked(false);
            	mP4pLifeSwitchLoadingView.setVisibility(View.VISIBLE);
            }
        }
        
        getMainActivity().setupHelloMessageBtnVisibility(mMainContainer, R.id.settingsHelloMessageBtn, View.GONE);
        getMainActivity().setupInappMessageBtnVisibility(mMainContainer, R.id.settingsInAppMessageBtn, View.GONE);

        updateAutoDeleteLabel();

        // Setting the switch runs OldIssuesCheckedListener without a press, so a changed state
        // stores the value and may remove old issues, but nothing is recorded.
        mAutoRemoveOldIssuesSwitch.setChecked(SWMHApp.get().oldIssuesAutoDeleteEnabled());
    }
    
    @Override
    public boolean uiEvent(String eventCode, Object data)
    {
        // Returns false while not added or while being removed, and true otherwise.
        if(!isAdded() || isRemoving())
            return false;

        else if (   eventCode.equalsIgnoreCase("evPushStateUpdated")
                 || eventCode.equalsIgnoreCase("evPushStateSaveFailed")
                 || eventCode.equalsIgnoreCase("evPushStateSaved") )
        {
            // A Boolean payload is shown on the switch with the listener detached, so it is not
            // saved again; any other payload only hides the spinner.
            if(data instanceof Boolean)
            {
                boolean state = (Boolean)data;
                mPushNewIssueSwitch.setOnCheckedChangeListener(null);
                mPushNewIssueSwitch.setChecked(state);
                mPushNewIssueSwitch.setOnCheckedChangeListener(this);
                mPushLoadingView.setVisibility(View.GONE);
            }
            else
            {
                mPushLoadingView.setVisibility(View.GONE);
            }
        }

        return true;
    }
    
    @Override
    public void onClick(View view)
    {
        if (view == mRegionSelectorBtn)
            getMainActivity().showRegionSelectorMenuFragment(null);
		else if (view == mAppIdBtn)
			getMainActivity().showAppIdSettingsFragment();
        else if (view == mRestorePaymentsBtn)
        {
            // Without network no restore task is started.
            if(getMainActivity().noNetwork())
                return;

            P4PRestoreTask task = new P4PRestoreTask(this, getMainActivity());
            task.execute(true);
        }
        else if (view == mHelloMessageBtn)
            getMainActivity().layoutShowAllHelloMessages(mHelloMessageBtn);
		else if (view == mInAppMessageBtn)
			getMainActivity().layoutShowAllInappMessages(mInAppMessageBtn);
        else if (view == mAutoRemoveOldIssuesMinus)
        {
            // Records the day count before the first plus or minus. Example: 5 days, minus once
            // stores 4 while the record keeps 5.
            mPendingChanges = mPendingChanges != null ? mPendingChanges : new PendingChanges();
            if(mPendingChanges.getAutoDeleteDays() == -1)
                mPendingChanges.setAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays());

            App.get().setOldIssuesAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays() - 1);
            updateAutoDeleteLabel();
        }
        else if(view == mAutoRemoveOldIssuesPlus)
        {
            mPendingChanges = mPendingChanges != null ? mPendingChanges : new PendingChanges();
            if(mPendingChanges.getAutoDeleteDays() == -1)
                mPendingChanges.setAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays());

            App.get().setOldIssuesAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays() + 1);
            updateAutoDeleteLabel();
        }
    }

	@Override
	public void p4pLifeSwitchesStateUpdate(P4PLife.SwitchesState state)
	{
		// The switch is enabled only when the state reports statusOk. The listener is removed
		// while checking so showing the state does not save it, then this fragment replaces
		// mPushNewsCheckedListener.
		mSwitchesState = state;
		
        mPushNewsSwitch.setEnabled(state.statusOk() && mSwitchesState != null);

        mPushNewsSwitch.setOnCheckedChangeListener(null);
        boolean is = state.getState_INAPP() == 1;
        mPushNewsSwitch.setChecked(is);
        mPushNewsSwitch.setOnCheckedChangeListener(this);
	}
}
