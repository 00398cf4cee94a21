package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.C;
import com.obnomex.p4p.TestApp;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Push registration and the on/off switch through the platform, and a message shown as a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushTest
{
    /**
     * Gives fixed answers to the hooks the push service calls, so the notification's title and
     * text can be checked against known strings.
     */
    public static class AppPushService extends PushService
    {
        @Override
        public void notifyApplicationAboutPush(String regionKey, Map<String, String> payload)
        {
        }

        @Override
        public boolean isApplicationActive()
        {
            return false;
        }

        @Override
        public String getApplicationName(Context context)
        {
            // Becomes the notification's content title, which the test checks at the end.
            return "SWMH";
        }

        @Override
        public Class<?> getMainActivityClass()
        {
            return Activity.class;
        }

        @Override
        public int getPushNotificationIcon()
        {
            return android.R.drawable.stat_notify_sync;
        }

        @Override
        public int getApplicationIcon()
        {
            return android.R.drawable.sym_def_app_icon;
        }

        @Override
        protected String getDefaultPushMsg()
        {
            // The text the test expects as the notification's content: the receive intent carries
            // only a region extra and no message of its own.
            return "Die neue Ausgabe ist da";
        }

        @Override
        public boolean shouldReloadContent(boolean success)
        {
            // Asks for a reload only when the push handling reports success.
            return success;
        }
    }

    private StandInServer server;
    private PlatformServer platform;

    @Before
    public void startPlatform() throws Exception
    {
        C c = C.get;
        // The platform answers from the files under stubs/data/p4p. It uses the app's own
        // constants from C, so the app's authorized requests match what it expects.
        platform = new PlatformServer(new File("stubs/data/p4p"), c.COMPANY_ID, c.HTTP_USER, c.HTTP_PASSWORD, c.MAIN_JSON_PATH);
        server = new StandInServer().add("/", platform).start();
        // Runs after start(), so the new process is pointed at a server that is already running.
        AppJobsTest.newProcess(server, platform);
    }

    @After
    public void stopPlatform()
    {
        server.stop();
    }

    /** The first of the event or a failure, as "event:data". */
    private static String await(String event) throws InterruptedException
    {
        // Filled from whatever thread emits the event; waitFor polls it until it is no longer
        // empty.
        final List<String> got = new ArrayList<>();
        EvReceiver r = (ev, data) -> got.add(ev + ":" + data);
        EV.register(event, r);
        // Listening for the failure event too ends the wait as soon as a save fails, and that
        // failure then shows in the returned string.
        EV.register(PushManager.EV_PUSH_STATE_SAVE_FAILED, r);
        AppJobsTest.waitFor(() -> !got.isEmpty());
        // Keeps the receiver strongly reachable up to this point, so it cannot be collected while
        // waitFor polls.
        java.lang.ref.Reference.reachabilityFence(r);
        // Only the first event counts. For example, a failure arriving first returns
        // "evPushStateSaveFailed:false" even when the caller awaited the saved event.
        return got.get(0);
    }

    @Test
    public void registersSwitchesOffAndNotifies() throws Exception
    {
        // A registration intent carrying the id device-1 plays the push service's callback;
        // startCommand runs the service's handling of it.
        Robolectric.buildService(AppPushService.class, new Intent(GCMRegistrar.ACTION_REGISTRATION)
                .putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, "device-1")).create().startCommand(0, 1);
        assertEquals("evPushStateUpdated:true", await(PushManager.EV_PUSH_STATE_UPDATED));
        assertEquals(Boolean.TRUE, platform.getPushState("device-1"));

        PushManager.get().setPushState(false);
        assertEquals("evPushStateSaved:false", await(PushManager.EV_PUSH_STATE_SAVED));
        assertEquals(Boolean.FALSE, platform.getPushState("device-1"));
        assertEquals(false, PushManager.get().getCurrentPushState());

        // the platform is gone: the switch goes back to the state in force
        server.stop();
        // With the server stopped, the save cannot reach the platform. The failure event then
        // carries false, the state that was in force before the switch.
        PushManager.get().setPushState(true);
        assertEquals("evPushStateSaveFailed:false", await(PushManager.EV_PUSH_STATE_SAVED));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Empty before the receive intent, so the notification read next can only come from that
        // intent.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Robolectric.buildService(AppPushService.class, new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("region", "nord")).create().startCommand(0, 2);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Die neue Ausgabe ist da", shadowOf(n).getContentText());
        assertEquals("SWMH", shadowOf(n).getContentTitle());
    }
}
