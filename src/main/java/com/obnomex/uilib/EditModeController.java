/*
 * Drives a grid's edit mode from three buttons it listens to itself: edit enters the mode, cancel
 * leaves it, and confirm leaves it at once when nothing is marked or asks for confirmation first.
 * The visibility of the two view arrays follows mEditMode through showViews. Every switch clears
 * the marks and calls onEditModeStateChanged. Subclasses mark items through toggleMark, check
 * isMarked when drawing them, and carry out the deletion in onDeleteConfirm.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashSet;

/**
 * Edit mode of a grid: the edit button starts it and shows the edit views instead of the others;
 * items are marked by toggleMark; cancel ends it, confirm asks confirmMsg and hands the marked
 * items to onDeleteConfirm with a progress dialog for the deletion to show and dismiss.
 */
public abstract class EditModeController implements View.OnClickListener
{
    protected final Activity mActivity;
    protected final View mEditBtn;
    protected final View mCancelBtn;
    protected final View mConfirmBtn;
    protected final View[] mShownInEdit;
    protected final View[] mHiddenInEdit;
    protected final String mConfirmMsg;
    protected final CharSequence mProgressText;
    /**
     * Items are compared by their equals and hashCode, so these must stay stable while an item is
     * marked.
     */
    protected final HashSet<Object> mMarked = new HashSet<>();
    protected boolean mEditMode;

    public EditModeController(Activity activity, View editBtn, View cancelBtn, View confirmBtn, View[] shownInEdit, View[] hiddenInEdit, String confirmMsg, CharSequence progressText)
    {
        mActivity = activity;
        mEditBtn = editBtn;
        mCancelBtn = cancelBtn;
        mConfirmBtn = confirmBtn;
        mShownInEdit = shownInEdit;
        mHiddenInEdit = hiddenInEdit;
        mConfirmMsg = confirmMsg;
        mProgressText = progressText;
        editBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        // Applies the non-edit visibility at once, since mEditMode starts false.
        showViews();
    }

    /** Called after the user confirmed the deletion of the marked items. */
    public abstract void onDeleteConfirm(HashSet<Object> marked, ProgressDialog progressDialog);

    public abstract void onEditModeStateChanged(boolean editMode);

    public boolean isEditMode()
    {
        return mEditMode;
    }

    public boolean isMarked(Object item)
    {
        return mMarked.contains(item);
    }

    /** @return whether the item is marked now */
    public boolean toggleMark(Object item)
    {
        // remove returns false when the item was not marked, so one set operation decides both
        // directions.
        if (!mMarked.remove(item))
        {
            mMarked.add(item);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v == mEditBtn)
        {
            setEditMode(true);
        }
        else if (v == mCancelBtn)
        {
            setEditMode(false);
        }
        else if (v == mConfirmBtn)
        {
            if (mMarked.isEmpty())
            {
                setEditMode(false);
                return;
            }
            new AlertDialog.Builder(mActivity)
                    .setMessage(mConfirmMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Copied before setEditMode clears mMarked; without the copy,
                            // onDeleteConfirm would receive an empty set.
                            HashSet<Object> marked = new HashSet<>(mMarked);
                            ProgressDialog progress = new ProgressDialog(mActivity);
                            progress.setMessage(mProgressText);
                            // Not cancelable, so the user can't dismiss it while the deletion
                            // runs.
                            progress.setCancelable(false);
                            setEditMode(false);
                            onDeleteConfirm(marked, progress);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    protected void setEditMode(boolean editMode)
    {
        // Marks are cleared on entering as well as on leaving, and the callback fires even when
        // the mode did not change.
        mMarked.clear();
        mEditMode = editMode;
        showViews();
        onEditModeStateChanged(editMode);
    }

    private void showViews()
    {
        for (View v : mShownInEdit)
        {
            // Null entries are skipped, but the arrays themselves must not be null.
            if (v != null)
                v.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        }
        for (View v : mHiddenInEdit)
        {
            if (v != null)
                v.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
        }
    }
}
