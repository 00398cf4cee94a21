/*
 * Provides the settings screen for registering this device under an app id, unregistering it or
 * all devices, and mailing the current id. onClick picks the action by comparing the clicked view
 * with the stored buttons. Each network action shows a blocking progress dialog and starts a
 * background task with this fragment as listener. The matching completion callback hides that
 * dialog, clears the input field and reports the result. The current id is read from Settings in
 * onResume and after a successful unregister, and is taken from the result after a successful
 * register.
 */
package com.obnomex.swmh;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;

public class AppIdSettingsFragment extends SWMHFragment implements View.OnClickListener, 
AppIdRegisterTask.AppIdRegisterTaskListener,
AppIdUnregisterTask.AppIdUnregisterTaskListener,
AppIdUnregisterAllTask.AppIdUnregisterAllTaskListener
{
	TextView currAppIdText;
	EditText appIdEdit;
	View registerButton;
	View unregisterButton;
	View unregisterAllButton;
	View sendByMailButton;

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The views found here are used by onResume and the callbacks, so the fragment needs this
		// view before either runs.
		View view = inflater.inflate(R.layout.sett_appid, container, false);

		currAppIdText = (TextView)view.findViewById(R.id.settAppIdCurrAppIdTextView);
		appIdEdit = (EditText)view.findViewById(R.id.settAppIdEdit);

		registerButton = view.findViewById(R.id.settAppIdRegisterButton);
		registerButton.setOnClickListener(this);

		sendByMailButton = view.findViewById(R.id.settAppIdSendByMailButton);
		sendByMailButton.setOnClickListener(this);

		unregisterButton = view.findViewById(R.id.settAppIdUnregisterButton);
		unregisterButton.setOnClickListener(this);

		unregisterAllButton = view.findViewById(R.id.settAppIdUnregisterAllButton);
		unregisterAllButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshed on every resume, so an id changed while the fragment was hidden is shown
		// again.
		currAppIdText.setText(Settings.get().getAppId());
	}

	@Override
	public boolean handleBackPressed()
	{
		// The keyboard is hidden first so it does not stay open over the settings screen it
		// returns to.
		getMainActivity().hideKeyboard(getView());
		getMainActivity().backToSettingsFragment();
		// Returning true tells the caller that the back press was handled here.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == sendByMailButton)
		{
			final String subject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
			final String body = getMainActivity().getString(R.string.settAppIdSendByMailBody, Settings.get().getAppId());
			final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the catch below
			// handles the case where none is installed.
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);

			try
			{
				getMainActivity().startActivity(emailIntent);
			}
			catch (ActivityNotFoundException e)
			{
				getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
			}
		}

		else if (view == registerButton)
		{
			// When noNetwork() reports true, the click starts nothing here.
			if (!getMainActivity().noNetwork())
			{
				String appId = appIdEdit.getText().toString();
				boolean canceled = false;

				// Ids shorter than 10 characters are rejected before any request: "abc123" (6)
				// shows the too-short dialog and starts no task, while a 10-character id goes on.
				if (appId.length() < 10)
				{
					canceled = true;
					getMainActivity().showMsgOkDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
				}

				if (!canceled)
				{
					getMainActivity().showBlockingProgressDialog();
					AppIdRegisterTask task = new AppIdRegisterTask(appId, this);
					task.execute((Void) null);
				}
			}
		}

		else if (view == unregisterButton)
		{
			if (!getMainActivity().noNetwork())
			{
				// Unregistering needs confirmation; the task starts only from the positive button.
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.settAppIdSureUnregisterDevice);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						getMainActivity().showBlockingProgressDialog();
						// The id to unregister is read from Settings when the user confirms, not
						// when the dialog is built.
						AppIdUnregisterTask task = new AppIdUnregisterTask(Settings.get().getAppId(), AppIdSettingsFragment.this);
						task.execute((Void) null);
					}
				});
				builder.setNegativeButton(R.string.no, null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		else if (view == unregisterAllButton)
		{
			if (!getMainActivity().noNetwork())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						getMainActivity().showBlockingProgressDialog();
						AppIdUnregisterAllTask task = new AppIdUnregisterAllTask(Settings.get().getAppId(), AppIdSettingsFragment.this);
						task.execute((Void) null);
					}
				});
				builder.setNegativeButton(R.string.no, null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	@Override
	public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result)
	{
		getMainActivity().hideBlockingProgressDialog();

		// A null result is reported as a failed connection, as opposed to a result whose status is
		// false.
		if (result == null)
		{
			getMainActivity().showMsgOkDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
		}
		else if (result.status)
		{
			appIdEdit.clearComposingText();
			appIdEdit.setText("");

			// The id shown comes from the server result, not from the text the user typed.
			currAppIdText.setText(result.appId);

			getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);

			//reload
			App.get().fireDocAccessUpdated();
		}
		else
		{
			getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
		}
	}

	@Override
	public void appIdUnregisterCompleted(boolean success)
	{
		getMainActivity().hideBlockingProgressDialog();

		// The input is cleared whether or not unregistering succeeded; on failure nothing else
		// changes and no message is shown.
		appIdEdit.clearComposingText();
		appIdEdit.setText("");

		if (success)
		{
			// Re-read from Settings because unregistering changes the stored id.
			currAppIdText.setText(Settings.get().getAppId());

			getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);

			//reload
			App.get().fireDocAccessUpdated();
		}
	}

	@Override
	public void appIdUnregisterAllCompleted(boolean success)
	{
		// Unlike a single unregister, this path does not refresh the shown id or fire a document
		// access update.
		getMainActivity().hideBlockingProgressDialog();

		appIdEdit.clearComposingText();
		appIdEdit.setText("");

		if (success)
		{
			getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
		}
	}

}
