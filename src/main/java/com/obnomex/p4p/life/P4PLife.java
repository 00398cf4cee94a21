/*
 * Reads and writes the device's in-app news switch on the platform. A caller takes the shared
 * instance and calls getSwitchesState. To change the switch, the caller makes a changed copy of a
 * state with setState_INAPP and calls saveState on it. Both paths go through call, which blocks
 * the UI with the progress dialog, runs the HTTP request on the app's executor and hands the
 * parsed answer to the listener.
 */
package com.obnomex.p4p.life;

import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.gui.ProgressDialogProvider;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's switches on the platform (news pushed in the app), read and saved there.
 */
public class P4PLife
{
	private static final P4PLife sInstance = new P4PLife();

	public interface SwitchesStateListener
	{
		void p4pLifeSwitchesStateUpdate(SwitchesState state);
	}

	public static P4PLife get()
	{
		return sInstance;
	}

	/**
	 * The device's switches as the platform has them; statusOk is false when it could not be asked.
	 */
	public static class SwitchesState
	{
		private final int mInApp;
		private final boolean mOk;

		SwitchesState(int inApp, boolean ok)
		{
			mInApp = inApp;
			mOk = ok;
		}

		/**
		 * 1 when in-app news are on.
		 */
		public int getState_INAPP()
		{
			return mInApp;
		}

		/**
		 * A copy with in-app news switched on or off, to be saved.
		 */
		public SwitchesState setState_INAPP(boolean on)
		{
			// The copy keeps the ok flag of the state it comes from; nothing reaches the platform
			// until saveState.
			return new SwitchesState(on ? 1 : 0, mOk);
		}

		public boolean statusOk()
		{
			return mOk;
		}

		public void saveState(ProgressDialogProvider progress, SwitchesStateListener listener)
		{
			Map<String, String> params = new HashMap<String, String>();
			// Sent as "1" or "0"; the listener then gets the state that the platform answers with
			// after saving.
			params.put("inapp", String.valueOf(mInApp));
			call(params, progress, listener);
		}
	}

	public void getSwitchesState(ProgressDialogProvider progress, SwitchesStateListener listener)
	{
		call(null, progress, listener);
	}

	/**
	 * Asks the platform for the switches, or saves them when params are given, in the background;
	 * the listener gets the platform's answer on the main thread.
	 */
	private static void call(final Map<String, String> params, final ProgressDialogProvider progress, final SwitchesStateListener listener)
	{
		// Shown before the task starts and hidden in onPostExecute before the listener runs, so
		// the listener always finds the dialog gone; the listener is called on every path,
		// failures included.
		progress.showBlockingProgressDialog();
		new P4PAsyncTask<Void, Void, SwitchesState>()
		{
			@Override
			protected SwitchesState doInBackground(Void... voids)
			{
				// The device is named by the UDID query parameter; the second argument is true
				// exactly when params are to be posted.
				P4PHttp.Request r = Platform.request(String.format(Platform.PATH_LIFE_SWITCHES, C.get.COMPANY_ID) + "?udid=" + Settings.get().getUDID(),
						params != null);
				P4PHttp.Response res = (params == null ? r : r.postParams(params)).execSync();
				try
				{
					// statusOk is true only for HTTP 200; a body without an integer "inapp", or
					// any other exception, gives state 0 with statusOk false.
					return new SwitchesState(new JSONObject(res.getContentStr()).getInt("inapp"), res.code() == 200);
				}
				catch(Exception e)
				{
					return new SwitchesState(0, false);
				}
			}

			@Override
			protected void onPostExecute(SwitchesState state)
			{
				progress.hideBlockingProgressDialog();
				listener.p4pLifeSwitchesStateUpdate(state);
			}
		}.executeOnP4PExecutor();
	}
}
