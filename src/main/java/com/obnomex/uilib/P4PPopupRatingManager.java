/*
 * Counts use time across activities in shared preferences and shows a four-choice dialog once the
 * stored total reaches the next due time. onApplicationResume closes any open count, switches to
 * the new activity and starts counting; onApplicationPause adds the elapsed time to the stored
 * total. The due time starts at the show threshold. Later or skip moves it to the total plus the
 * matching threshold, while rate and feedback set the done flag, after which the dialog never
 * appears again.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import com.obnomex.p4plib.R;

/**
 * The "rate this app" popup. The time the app is in use is added up between resume and pause;
 * once it passes the show threshold the popup offers to rate the app in the store, to send
 * feedback by mail, to be reminded later (after the remind threshold) or to skip (asked again
 * after the skip threshold). Rating or sending feedback ends the asking. Thresholds are seconds
 * of use, as strings from the main JSON's parameters.
 */
public abstract class P4PPopupRatingManager
{
    /**
     * Keys of the main JSON parameters whose values are meant for the setters below.
     */
    public static String P4P_PARAM_SHOW_THRESHOLD = "ratingPopupShowThreshold";
    public static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "ratingPopupRemindThreshold";
    public static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "ratingPopupSkipThreshold";

    private static final String PREFS = "p4pPopupRating";
    private static final String KEY_USED = "usedMillis";
    /**
     * Total use at which the popup shows next; until later or skip is chosen it is absent, and the
     * show threshold applies.
     */
    private static final String KEY_NEXT = "nextShowMillis";
    private static final String KEY_DONE = "done";

    private static P4PPopupRatingManager instance;

    protected Activity mCtx;
    /**
     * Defaults in milliseconds: one hour before the first showing, half an hour after later, and
     * five hours after skip.
     */
    protected long mShowThresholdMillis = 60 * 60 * 1000L;
    protected long mRemindThresholdMillis = 30 * 60 * 1000L;
    protected long mSkipThresholdMillis = 5 * 60 * 60 * 1000L;
    /**
     * -1 means no count is running.
     */
    protected long mResumedAt = -1;
    protected AlertDialog mDialog;

    public P4PPopupRatingManager(Activity ctx)
    {
        mCtx = ctx;
    }

    /** Makes the manager the app's one and starts counting on the resumed activity. */
    public static void init(Activity activity, P4PPopupRatingManager manager)
    {
        instance = manager;
        // Starts counting at once, without waiting for the next resume.
        manager.onApplicationResume(activity);
    }

    /** null until init. */
    public static P4PPopupRatingManager get()
    {
        return instance;
    }

    /** Opens a mail to the app's feedback address. */
    protected abstract void launchMailFeedbackImpl();

    public void setShowThresholdTime(String seconds)
    {
        mShowThresholdMillis = parseMillis(seconds, mShowThresholdMillis);
    }

    public void setRemindThresholdTime(String seconds)
    {
        mRemindThresholdMillis = parseMillis(seconds, mRemindThresholdMillis);
    }

    public void setSkipThresholdTime(String seconds)
    {
        mSkipThresholdMillis = parseMillis(seconds, mSkipThresholdMillis);
    }

    private static long parseMillis(String seconds, long def)
    {
        try
        {
            // Example: "120" or " 120 " gives 120000. Null or non-numeric text keeps the current
            // value, since both throw RuntimeExceptions.
            return Long.parseLong(seconds.trim()) * 1000L;
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    protected SharedPreferences prefs()
    {
        // The application context gives the same preferences whichever activity mCtx currently is.
        return mCtx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void onApplicationPause(Activity activity)
    {
        // Without a running count, a second pause adds nothing.
        if (mResumedAt < 0)
            return;
        // elapsedRealtime is unaffected by changes to the wall clock, so only time that actually
        // passed is counted.
        long used = prefs().getLong(KEY_USED, 0) + SystemClock.elapsedRealtime() - mResumedAt;
        prefs().edit().putLong(KEY_USED, used).apply();
        mResumedAt = -1;
        // The dialog belongs to the paused activity, so it is dismissed here; it shows again on a
        // later resume if it is still due.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    public void onApplicationResume(Activity activity)
    {
        // Stores the time of a count still running before a new count starts, so no interval is
        // lost or counted twice.
        onApplicationPause(activity);
        mCtx = activity;
        mResumedAt = SystemClock.elapsedRealtime();
        SharedPreferences p = prefs();
        // Example: with the default show threshold, the popup appears on the first resume once
        // 3600000 ms are stored.
        if (!p.getBoolean(KEY_DONE, false) && p.getLong(KEY_USED, 0) >= p.getLong(KEY_NEXT, mShowThresholdMillis))
            show();
    }

    protected void show()
    {
        // The order of these items must match the cases in choose.
        String[] choices = {
                mCtx.getString(R.string.ratingPopupRate),
                mCtx.getString(R.string.ratingPopupFeedback),
                mCtx.getString(R.string.ratingPopupLater),
                mCtx.getString(R.string.ratingPopupSkip)
        };
        mDialog = new AlertDialog.Builder(mCtx)
                .setTitle(R.string.ratingPopupTitle)
                .setItems(choices, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        choose(which);
                    }
                })
                .setCancelable(false)
                .show();
    }

    protected void choose(int which)
    {
        // Only the stored total counts; the time since the last resume is added at the next pause.
        long used = prefs().getLong(KEY_USED, 0);
        switch (which)
        {
            case 0:
                prefs().edit().putBoolean(KEY_DONE, true).apply();
                openStore();
                break;
            case 1:
                prefs().edit().putBoolean(KEY_DONE, true).apply();
                launchMailFeedbackImpl();
                break;
            case 2:
                // Example: later chosen at 3700000 ms moves the next showing to 5500000 ms with
                // the default remind threshold.
                prefs().edit().putLong(KEY_NEXT, used + mRemindThresholdMillis).apply();
                break;
            // Any other index is treated as skip.
            default:
                prefs().edit().putLong(KEY_NEXT, used + mSkipThresholdMillis).apply();
        }
    }

    protected void openStore()
    {
        String pkg = mCtx.getPackageName();
        try
        {
            // Tries the store app first, then the store's web page in a browser; when neither can
            // be opened, nothing happens.
            mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            }
            catch (ActivityNotFoundException ignored)
            {
            }
        }
    }
}
