package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google's cloud messaging client, which cannot run here. register() gives the
 * device a registration id of its own (kept for its sender) and hands it to the app's service
 * for the REGISTRATION action, as the real client does; messages reach that service as intents of
 * the RECEIVE action with the message's data as string extras (a test delivers one that way).
 */
public final class GCMRegistrar
{
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFS = "gcmRegistrar";

    private GCMRegistrar()
    {
    }

    /**
     * Takes one sender id, where the library's register takes any number; the id is a random UUID
     * kept in preferences, not one from Google's servers.
     */
    public static void register(Context ctx, String senderId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(senderId, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(senderId, id).apply();
        }
        Intent i = new Intent(ACTION_REGISTRATION).setPackage(ctx.getPackageName());
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(i, 0);
        if (services.isEmpty())
            return;
        i.setComponent(new ComponentName(ctx.getPackageName(), services.get(0).serviceInfo.name));
        ctx.startService(i.putExtra(EXTRA_REGISTRATION_ID, id));
    }
}
