/*
 * Base dialog fragment with two helpers: hiding the soft keyboard through the application's input
 * service, which does not need the fragment's activity, and turning a view into a close button.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

/**
 * The base of the app's dialog fragments.
 */
public class P4PDialogFragment extends DialogFragment
{
	public void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) App.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The view viewId of root closes the dialog.
	 */
	public void addDismissBtn(View root, int viewId)
	{
		// The view must exist in root; a null from findViewById makes this call fail.
		root.findViewById(viewId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
