/*
 * onRegistered creates the single instance with the registration id and re-sends the stored state.
 * setPushState sends a new state. Both go through save, which sends on a new thread for each call.
 * The local copy is written only after the server accepts the state, and then an event is posted.
 */
package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Whether the device gets new-issue pushes. The state is kept on the platform server with the
 * device's registration id and mirrored locally. Exists once the push service has registered the
 * device. Posts "evPushStateUpdated" when the server took the state at registration,
 * "evPushStateSaved" when it took a change and "evPushStateSaveFailed" when not; the data is the
 * state now in force.
 */
public class PushManager
{
    public static final String EV_PUSH_STATE_SAVED = "evPushStateSaved";
    public static final String EV_PUSH_STATE_SAVE_FAILED = "evPushStateSaveFailed";
    public static final String EV_PUSH_STATE_UPDATED = "evPushStateUpdated";

    /** The platform's push registration: POST token, udid, bundle_id, enabled (1 or 0). */
    public static final String PATH_PUSH = "/pdf/company/%d/push";

    private static final String PREFS = "pushlib";
    private static final String KEY_STATE = "pushState";

    private static PushManager instance;

    protected final Context mCtx;
    protected final String mToken;

    /**
     * Holds the application context, not the caller's, because the instance lives as long as the
     * process.
     */
    protected PushManager(Context ctx, String token)
    {
        mCtx = ctx.getApplicationContext();
        mToken = token;
    }

    /** null while the device is not registered for pushes. */
    public static PushManager get()
    {
        return instance;
    }

    /**
     * A null id leaves any earlier instance in place.
     */
    static void onRegistered(Context ctx, String token)
    {
        if (token == null)
            return;
        instance = new PushManager(ctx, token);
        // Sends the stored state with the new id. On first use that is the default true.
        instance.save(instance.getCurrentPushState(), EV_PUSH_STATE_UPDATED);
    }

    protected SharedPreferences prefs()
    {
        return mCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean getCurrentPushState()
    {
        // Defaults to true when no state has been saved yet.
        return prefs().getBoolean(KEY_STATE, true);
    }

    /** Sends the state to the server in the background. */
    public void setPushState(boolean state)
    {
        save(state, EV_PUSH_STATE_SAVED);
    }

    protected void save(final boolean state, final String okEvent)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (send(state))
                {
                    // Saved only after the server accepts. After a failure the old value stays,
                    // and the failed event carries it.
                    prefs().edit().putBoolean(KEY_STATE, state).commit();
                    EV.post(okEvent, state);
                }
                else
                {
                    EV.post(EV_PUSH_STATE_SAVE_FAILED, getCurrentPushState());
                }
            }
        }, "PushManager").start();
    }

    protected boolean send(boolean state)
    {
        try
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("token", mToken);
            // Sends an empty udid when Settings is not set up yet.
            params.put("udid", Settings.get() != null ? Settings.get().getUDID() : "");
            params.put("bundle_id", C.get.BUNDLE_ID);
            params.put("enabled", state ? "1" : "0");
            // The company id fills the %d of the path.
            P4PHttp.Response r = Platform.request(String.format(PATH_PUSH, C.get.COMPANY_ID), true).postParams(params).execSync();
            // Success needs HTTP 200 and a JSON "status" of "ok" in any case. A body that is not
            // JSON throws and counts as failure.
            return r.code() == 200 && "ok".equalsIgnoreCase(new JSONObject(r.getContentStr()).optString("status"));
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
