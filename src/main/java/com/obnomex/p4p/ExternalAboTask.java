/*
 * Runs ExternalAbo.checkNewLogin on a background thread between two listener calls on the main
 * thread: externalAboTaskStarts before the check, and externalAboTaskDone with the resulting
 * status after it.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.p4p.model.ExternalAbo;

/**
 * Checks an external abo that the user logs in to; a valid one is kept (ExternalAbo.check).
 */
public class ExternalAboTask extends AsyncTask<Void, Void, ExternalAbo.EXT_ABO_STATUS>
{
	/**
	 * Both listener calls receive this same instance, so a listener can tell concurrent tasks
	 * apart by it.
	 */
	private final ExternalAbo mAbo;
	private final ExternalAboTaskListener mListener;

	public interface ExternalAboTaskListener
	{
		void externalAboTaskStarts(ExternalAbo abo);

		void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo abo);
	}

	public ExternalAboTask(ExternalAbo abo, ExternalAboTaskListener listener)
	{
		mAbo = abo;
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		mListener.externalAboTaskStarts(mAbo);
	}

	@Override
	protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... voids)
	{
		return mAbo.checkNewLogin();
	}

	@Override
	protected void onPostExecute(ExternalAbo.EXT_ABO_STATUS status)
	{
		mListener.externalAboTaskDone(status, mAbo);
	}
}
