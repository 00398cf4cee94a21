/*
 * Subclasses supply the app-specific parts: names, icons, the main activity, whether the app is
 * active and how it handles a message. onStartCommand dispatches by intent action. A registration
 * result goes to PushManager, and a received message goes to onMessage. Any other start, such as
 * startService, registers with the sender. onMessage turns the extras into strings, then either
 * hands them to the active app or posts a notification.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMRegistrar;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's push service (declared in the manifest for the messaging actions). Started, it
 * registers the device with the sender C.PUSH_SENDER_ID; the registration id goes to PushManager.
 * A message is handed to the running app, which reloads its content, or else shown as a
 * notification that opens the main activity. Message data: "message" (the text, else the default
 * text) and "region" (the region it is about).
 */
public abstract class PushService extends Service
{
    public static final String DATA_MESSAGE = "message";
    public static final String DATA_REGION = "region";

    private static final String CHANNEL_ID = "push";
    private static final int NOTIFICATION_ID = 1;

    /** Starts the app's PushService, the manifest's service for received messages. */
    public static void startService(Context ctx)
    {
        // Looks for a service in this package that answers the receive action. The first match is
        // used; with none, nothing starts.
        Intent i = new Intent(GCMRegistrar.ACTION_RECEIVE).setPackage(ctx.getPackageName());
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(i, 0);
        if (services.isEmpty())
            return;
        // Started by its component name, found in the first match.
        ctx.startService(new Intent().setComponent(new ComponentName(ctx.getPackageName(), services.get(0).serviceInfo.name)));
    }

    public abstract void notifyApplicationAboutPush(String regionKey, Map<String, String> payload);

    /** Whether one of the app's screens is showing. */
    public abstract boolean isApplicationActive();

    public abstract String getApplicationName(Context context);

    public abstract Class<?> getMainActivityClass();

    public abstract int getPushNotificationIcon();

    public abstract int getApplicationIcon();

    /** The text for a message that brings none. */
    protected abstract String getDefaultPushMsg();

    /** Whether the running app reloads its content after a message was taken in. */
    public abstract boolean shouldReloadContent(boolean success);

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or unknown action falls to the last branch and registers.
        String action = intent == null ? null : intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action))
        {
            // A missing registration id is null there, and PushManager then ignores it.
            PushManager.onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
        else if (GCMRegistrar.ACTION_RECEIVE.equals(action))
        {
            onMessage(intent.getExtras());
        }
        else if (C.get != null && C.get.PUSH_SENDER_ID != null)
        {
            GCMRegistrar.register(this, C.get.PUSH_SENDER_ID);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    protected void onMessage(Bundle extras)
    {
        Map<String, String> payload = new HashMap<>();
        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                // Each value becomes its toString(); null values are left out.
                Object value = extras.get(key);
                if (value != null)
                    payload.put(key, value.toString());
            }
        }

        if (isApplicationActive())
        {
            // The region is null when the message has none.
            notifyApplicationAboutPush(payload.get(DATA_REGION), payload);
            // Always passes true; the content is reloaded only when the subclass agrees and the
            // app object exists.
            if (shouldReloadContent(true) && App.get() != null)
                App.get().initApp(true);
        }
        else
        {
            String text = payload.get(DATA_MESSAGE);
            // A missing or empty text falls back to the default message.
            showNotification(text == null || text.isEmpty() ? getDefaultPushMsg() : text);
        }
    }

    protected void showNotification(String text)
    {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Creating one that already exists keeps its current
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getApplicationName(this), NotificationManager.IMPORTANCE_DEFAULT));

        // NEW_TASK is needed because this starts from a service. CLEAR_TOP brings an existing main
        // activity forward instead of stacking another on top.
        Intent open = new Intent(this, getMainActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getPushNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationIcon()))
                .setContentTitle(getApplicationName(this))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // The fixed id makes each new notification replace the one before.
        nm.notify(NOTIFICATION_ID, n);
    }
}
