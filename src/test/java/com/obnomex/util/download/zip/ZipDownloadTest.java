/*
 * Runs the issue zip download against a local HTTP server that serves one zip built in memory. It
 * checks the unpacked file, the status events each ZipDir posts under its own event name, the
 * listener callbacks, and deletion. Each test gets a fresh server on a free port and starts on
 * Wi-Fi under MobileOptInNetworkPolicy. The last test switches to mobile to check that downloads
 * wait for the user's opt-in.
 */
package com.obnomex.util.download.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.TestApp;
import com.obnomex.swmh.model.engine.MobileOptInNetworkPolicy;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An issue zip is downloaded from a loopback server and unpacked into its ZipDir, under the app's
 * network policy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ZipDownloadTest
{
    /**
     * The server is started before and stopped after each test; base is its root URL with a
     * trailing slash, so file names can be appended.
     */
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip))
        {
            zos.putNextEntry(new ZipEntry("pages/issue.pdf"));
            // The archive holds 200 KiB of zeros, so the size of the unpacked file can be checked
            // after download.
            zos.write(new byte[200 * 1024]);
            zos.closeEntry();
        }
        final byte[] body = zip.toByteArray();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/issue.zip");
            // Only /issue.zip exists and every other path gets 404; a length of -1 tells
            // HttpServer there is no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream os = exchange.getResponseBody())
            {
                if (found)
                    os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        NetworkMonitor.get().setPolicy(new MobileOptInNetworkPolicy());
        // Wi-Fi is the default, so downloads pass the policy; the opt-in test switches to mobile
        // itself.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Replaces the active network Robolectric reports with a connected network of the given
     * ConnectivityManager type.
     */
    private static void setNetwork(int type)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Collects status events, progress, errors and completion from a download, so a test can wait
     * and then assert on them; its fields are written from the download's callbacks.
     */
    static class Recorder implements EvReceiver, ZipDownloadListener, ZipDownload.DownloadCompletedListener
    {
        final List<Integer> statuses = new ArrayList<>();
        boolean completed;
        int error;
        int lastProgress = -1;

        @Override
        public boolean uiEvent(String event, Object data)
        {
            int status = ((ZipDir) data).getStatus();
            // Only changes are kept, so repeated events with the same status count once and the
            // list reads as a sequence of states.
            if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status)
                statuses.add(status);
            return true;
        }

        @Override
        public void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max)
        {
            // Progress is clamped to max, so the last value can be compared with getProgressMax.
            lastProgress = progress >= max ? max : progress;
        }

        @Override
        public void onZipDownloadError(ZipDownload download, int code)
        {
            error = code;
        }

        @Override
        public void onZipDownloadCompleted(ZipDownload download)
        {
            completed = true;
        }

        void await() throws InterruptedException
        {
            // Returns once the download completes or reports a non-zero error, polling through the
            // shared wait helper.
            AppJobsTest.waitFor(() -> completed || error != 0);
        }
    }

    /**
     * Each ZipDir lives under .zips in the app's files folder, and its event name is built from
     * the folder name, so tests never share events.
     */
    private ZipDir zipDir(String name, String url)
    {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".zips/" + name);
        return new ZipDir(dir, url, 42, "evZip" + name);
    }

    @Test
    public void downloadsUnpacksAndDeletesIssue() throws Exception
    {
        ZipDir dir = zipDir("42", base + "issue.zip");
        Recorder rec = new Recorder();
        EV.register(dir.getEvQueueZipDirEvent(), rec);
        assertEquals(0, dir.getStatus());

        ZipDownload task = dir.download(true);
        task.setListener(rec);
        task.addDownloadCompletedListener(rec);
        assertTrue(task.startDownload());
        rec.await();

        assertTrue(rec.completed);
        // The status moves through 1, 2 and 3 in order and ends at the complete state; the
        // recorder has already dropped repeats.
        assertEquals(List.of(1, 2, 3), rec.statuses);
        assertEquals(task.getProgressMax(), rec.lastProgress);
        assertEquals("100%", TextUtils.getPercent(task.getProgress(), task.getProgressMax()));
        assertEquals(200 * 1024, new File(dir, "pages/issue.pdf").length());
        // The finished task is released by its ZipDir.
        assertNull(dir.getDownloadTask());
        // a new ZipDir for the same folder finds the issue complete
        assertEquals(3, zipDir("42", base + "issue.zip").getStatus());

        // Deleting removes the folder, after which both this ZipDir and a fresh one report status
        // 0 again.
        assertTrue(dir.delete());
        assertFalse(dir.exists());
        assertEquals(0, dir.getStatus());
        assertEquals(0, zipDir("42", base + "issue.zip").getStatus());
    }

    @Test
    public void missingZipReportsHttpCodeAndLeavesNothing() throws Exception
    {
        ZipDir dir = zipDir("43", base + "gone.zip");
        Recorder rec = new Recorder();
        ZipDownload task = dir.download(false);
        task.setListener(rec);
        assertTrue(task.startDownload());
        rec.await();

        // The HTTP status of the failed request arrives as the error code, and no folder is left
        // behind.
        assertEquals(404, rec.error);
        assertFalse(rec.completed);
        assertEquals(0, dir.getStatus());
        assertFalse(dir.exists());
    }

    @Test
    public void mobileNetworkRefusedUntilUserOptsIn() throws Exception
    {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ZipDir dir = zipDir("44", base + "issue.zip");
        // On mobile without the opt-in, startDownload refuses, no task is kept and the status
        // stays unchanged.
        assertFalse(dir.download(true).startDownload());
        assertEquals(0, dir.getStatus());
        assertNull(dir.getDownloadTask());

        final List<Object> updates = new ArrayList<>();
        EvReceiver onUpdate = (event, data) -> updates.add(data);
        EV.register(NetworkMonitor.EV_NETWORK_MONITOR_STATUS_UPDATE, onUpdate);
        // Opting in posts a network status update carrying true; idling the main looper delivers
        // it to the receiver registered above.
        MobileOptInNetworkPolicy.enableMobileNetworkDownload(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), updates);
        java.lang.ref.Reference.reachabilityFence(onUpdate); // EV holds receivers weakly

        Recorder rec = new Recorder();
        ZipDownload task = dir.download(true);
        task.addDownloadCompletedListener(rec);
        assertTrue(task.startDownload());
        // With the opt-in, the same ZipDir now downloads to completion while still on mobile.
        rec.await();
        assertEquals(3, dir.getStatus());
    }
}
