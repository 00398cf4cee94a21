/*
 * Starts one local server with several handlers, each registered under its own path prefix, and
 * publishes its base URL to the app through a system property. It then builds MainActivity in
 * Robolectric, runs the main looper until the app has a state, prints every visible text and saves
 * a PNG of the window. startStandIns must run before launch, because the property has to be set
 * before the app is built. The static fields are shared with other test classes, which call
 * startStandIns, launch and Start.server.stop() themselves.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.standin.AccountServer;
import com.obnomex.standin.ArticleSearchServer;
import com.obnomex.standin.BookmarkServer;
import com.obnomex.standin.HcsbServer;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.standin.TopicMonitorServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host here, Robolectric (README: mvn -q test -Dtest=Start): starts the
 * stand-in servers with the values Consts uses, points the app at them (system property
 * p4p.baseUrl), builds MainActivity under SpecApp, lets it load, prints the texts the screen shows
 * and saves a screenshot to target/start.png. The app's tests start the stand-ins the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * Static so that other test classes can reach the running server and stop it after their own
     * tests.
     */
    static StandInServer server;
    static PlatformServer platform;
    static AccountServer account;
    static HcsbServer extAbo;

    @BeforeClass
    public static void startStandIns() throws IOException
    {
        // The path is relative to the working directory, so the test must be run from the project
        // root.
        startStandIns(new File("stubs/data/p4p"));
    }

    static void startStandIns(File data) throws IOException
    {
        // The platform handler is built first because the bookmark, topic and article handlers
        // below all take it. The user name and password given here are also given to
        // AccountServer.
        platform = new PlatformServer(data, 1, "app", "app-password-placeholder", "/main.json");
        // The account path is Platform.PATH_ACCOUNT formatted with 1 and an empty string, and 1 is
        // also the value passed to PlatformServer. start() comes last, after every handler is
        // registered.
        server = new StandInServer().add("/", platform)
                .add(String.format(Platform.PATH_ACCOUNT, 1, ""), account = new AccountServer(data, "app", "app-password-placeholder"))
                .add("/extabo", extAbo = new HcsbServer("extabo-client-placeholder", "extabo-secret-placeholder"))
                .add("/bookmarks", new BookmarkServer(platform)).add("/topics", new TopicMonitorServer(data, platform))
                .add("/articles", new ArticleSearchServer(data, platform)).start();
        // The base URL exists only once the server has started, so the platform handler learns it
        // afterwards.
        platform.setBaseUrl(server.getBaseUrl());
        System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
    }

    /**
     * Runs the main looper until the app's content has loaded and the screen has settled.
     */
    static void load() throws InterruptedException
    {
        // Deadline of 20 seconds. Because this is a do-while loop, the looper is idled at least
        // once even if the state is already set.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while(App.get().getState() == null && System.currentTimeMillis() < end);
        // After the state appears, 20 rounds of 50 ms (about one second) let work posted
        // afterwards run and the screen settle.
        for(int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Walks the view tree depth first, and each level adds two spaces of indent.
     */
    static void print(View v, String indent, StringBuilder out)
    {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if(v.getVisibility() != View.VISIBLE)
            return;
        // TextViews with empty text add no line.
        if(v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(indent).append(((TextView) v).getText()).append('\n');
        if(v instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
    }

    /**
     * Starts the app as Android does, with the content providers of its manifest (Firebase's),
     * which Robolectric leaves to its host, and lets MainActivity load.
     */
    public static MainActivity launch() throws InterruptedException
    {
        MainActivity activity = create().get();
        load();
        return activity;
    }

    static ActivityController<MainActivity> create()
    {
        // Registered before the activity is built, so the provider exists when the app's code
        // first runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obnomex.swmh.firebaseinitprovider");
        // setup() drives the activity through create, start, resume and visible, so the views are
        // laid out before load() runs.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void start() throws Exception
    {
        MainActivity activity = launch();
        // Uses the decor view, which holds the whole window, as the root for both the text dump
        // and the screenshot.
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("The app at " + server.getBaseUrl() + " shows:\n");
        print(root, "", out);
        System.out.println(out);
        // The bitmap takes the laid-out size of the root. Bitmap.createBitmap throws if either
        // size is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target directory must already
        // exist, or FileOutputStream throws.
        try(FileOutputStream png = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
