/*
 * Base fragment whose helpers check attachment before acting. It hides the keyboard through the
 * application's input service, passes the issue update popup to its host P4PActivity, and posts to
 * the UI thread through its current activity.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfDocument;

/**
 * The base of the app's fragments, shown in a P4PActivity.
 */
public class P4PFragment extends Fragment
{
	public void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) App.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public boolean issueUpdatePopupShow(PdfDocument doc, Object extra)
	{
		// Gives false without showing anything when the host is not a P4PActivity, which includes
		// the detached case where getActivity() is null.
		return getActivity() instanceof P4PActivity && ((P4PActivity) getActivity()).issueUpdatePopupShow(this, doc, extra);
	}

	/**
	 * True while the fragment is attached and not being removed: events may touch its views.
	 */
	public boolean canHandleUIEvent()
	{
		return isAdded() && !isRemoving() && getActivity() != null;
	}

	public int getScreenWidthPx()
	{
		// Reads the current display metrics, so the width changes with rotation.
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Runs on the activity's main thread; dropped when the fragment is detached.
	 */
	public void runOnUiThread(Runnable r)
	{
		if(getActivity() != null) {
			getActivity().runOnUiThread(r);
		}
	}
}
