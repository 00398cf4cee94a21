/*
 * Fetches a ZipDir's archive over HTTP into a temporary ".zip.part" file beside the folder,
 * replaces the folder's contents with the archive's entries, and then writes a completion mark
 * into it. startDownload() runs the work once, either on a shared single-thread queue or on a
 * thread of its own. run() drives transfer() and then unpack(), and both report progress through
 * setProgress(). Results are posted back to the main thread, where finish() or fail() inform the
 * ZipDir, the progress listener and the completion listeners. The volatile mCancelled flag is
 * checked between steps, and a cancelled run posts no callback at all.
 */
package com.obnomex.util.download.zip;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a ZipDir's zip over HTTP and unpacks it into the folder. Progress runs from 0 to
 * getProgressMax(): nine tenths for the transfer, the rest for unpacking. Listeners are called on
 * the main thread.
 */
public class ZipDownload implements Runnable
{
    public interface DownloadCompletedListener
    {
        /** Called once the zip is unpacked and its folder has status 3. */
        void onZipDownloadCompleted(ZipDownload download);
    }

    /**
     * The transfer fills 0 to TRANSFER_SHARE and unpacking the steps above it, but unpacking stops
     * at 999 so that only finish() reports the full value.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final int TRANSFER_SHARE = 900;

    /** Queued downloads run one after the other. */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    protected final ZipDir mZipDir;
    /**
     * When true, the work waits its turn on the shared single-thread queue; otherwise it gets a
     * thread of its own.
     */
    protected final boolean mQueued;
    protected volatile int mProgress;
    /**
     * cancel() may set this from any thread; the worker only checks it at certain points, so a
     * cancel takes effect at the next check.
     */
    protected volatile boolean mCancelled;
    /**
     * Blocks a second start; it is written only inside the synchronized startDownload().
     */
    protected volatile boolean mStarted;
    protected ZipDownloadListener mListener;
    /**
     * Copy-on-write, so that finish() can iterate on the main thread while listeners are being
     * added elsewhere.
     */
    protected final List<DownloadCompletedListener> mCompletedListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    ZipDownload(ZipDir zipDir, boolean queued)
    {
        mZipDir = zipDir;
        mQueued = queued;
    }

    public ZipDir getZipDir()
    {
        return mZipDir;
    }

    public int getProgress()
    {
        return mProgress;
    }

    public int getProgressMax()
    {
        return PROGRESS_MAX;
    }

    public void setListener(ZipDownloadListener listener)
    {
        mListener = listener;
    }

    public void addDownloadCompletedListener(DownloadCompletedListener listener)
    {
        // The contains check keeps one listener from being called twice for the same completion.
        if (!mCompletedListeners.contains(listener))
            mCompletedListeners.add(listener);
    }

    /**
     * Starts the download unless it runs already or the network policy refuses the current
     * network.
     * @return true when the download was started
     */
    public synchronized boolean startDownload()
    {
        if (mStarted)
            return false;
        // A refused network ends the download as failed through the ZipDir without marking it
        // started, so a later call may try again.
        if (!NetworkMonitor.get().isNetworkProperForDownload())
        {
            mZipDir.onDownloadEnded(this, false);
            return false;
        }
        mStarted = true;
        // Status 1 covers the time a queued download spends waiting; run() moves it to 2 once the
        // work actually begins.
        mZipDir.setStatus(1);
        if (mQueued)
            queue.execute(this);
        else
            new Thread(this, "ZipDownload").start();
        return true;
    }

    void cancel()
    {
        mCancelled = true;
    }

    @Override
    public void run()
    {
        // Cancelled while still queued, so nothing was fetched and no callback is posted.
        if (mCancelled)
            return;
        mZipDir.setStatus(2);
        File tmp = new File(mZipDir.getParentFile(), mZipDir.getName() + ".zip.part");
        // code keeps the HTTP status only for an unsuccessful response. For example, a 404 throws
        // with code 404 and reaches fail(404), while after a success code is reset, so a later I/O
        // or unzip error reports -1.
        int code = -1;
        try
        {
            Request request = new Request.Builder().url(mZipDir.getUrl()).build();
            try (Response response = HttpHelper.getClient().newCall(request).execute())
            {
                code = response.code();
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + code);
                code = -1;
                // transfer() returns early on cancel and leaves a partial file; the check below
                // keeps that file from being unpacked.
                transfer(response.body(), tmp);
            }
            if (mCancelled)
                return;
            unpack(tmp);
            new File(mZipDir, ZipDir.COMPLETE_MARK).createNewFile();
            if (mCancelled)
                return;
            finish();
        }
        catch (IOException | RuntimeException e)
        {
            if (mCancelled)
                return;
            // Any failure removes the whole folder before it is reported, so no half-unpacked
            // content remains.
            ZipDir.deleteRecursive(mZipDir);
            fail(code);
        }
        finally
        {
            // Runs on every path, including cancel and failure, so the .part file is removed in
            // each case.
            tmp.delete();
        }
    }

    private void transfer(ResponseBody body, File tmp) throws IOException
    {
        tmp.getParentFile().mkdirs();
        // contentLength() is -1 when the server sends no length; progress then stays unchanged for
        // the whole transfer.
        long length = body.contentLength();
        long done = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp))
        {
            byte[] buf = new byte[32 * 1024];
            int n;
            // The flag is tested after each read, so a cancel stops the copy within one more 32
            // KiB chunk.
            while ((n = in.read(buf)) > 0 && !mCancelled)
            {
                out.write(buf, 0, n);
                done += n;
                // For example, 1,000,000 of 2,000,000 bytes gives 1,000,000 * 900 / 2,000,000 =
                // 450; the long product avoids int overflow.
                if (length > 0)
                    setProgress((int) (done * TRANSFER_SHARE / length));
            }
        }
    }

    private void unpack(File zip) throws IOException
    {
        // The old contents are removed first, so the folder ends up holding only what the archive
        // contains.
        ZipDir.deleteRecursive(mZipDir);
        mZipDir.mkdirs();
        try (ZipFile zf = new ZipFile(zip))
        {
            // max(1, ...) keeps the division below from dividing by zero on an empty archive.
            int count = Math.max(1, zf.size());
            int i = 0;
            for (ZipEntry entry : java.util.Collections.list(zf.entries()))
            {
                if (mCancelled)
                    return;
                File out = new File(mZipDir, entry.getName());
                if (entry.isDirectory())
                {
                    out.mkdirs();
                }
                else
                {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out))
                    {
                        byte[] buf = new byte[32 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0)
                            os.write(buf, 0, n);
                    }
                }
                // Each entry adds an equal share of 99 steps. With 3 entries, progress goes 933,
                // 966, 999.
                setProgress(TRANSFER_SHARE + (++i * (PROGRESS_MAX - TRANSFER_SHARE - 1)) / count);
            }
        }
    }

    private void setProgress(int progress)
    {
        // Equal values are skipped, so the many reads that map to the same step don't flood the
        // main thread with posts.
        if (progress == mProgress)
            return;
        mProgress = progress;
        // The runnable reads mProgress when it runs, so in a burst of updates it may report a
        // newer value than the one that posted it.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mZipDir.setStatus(mZipDir.getStatus());
                if (mListener != null)
                    mListener.onZipDownloadProgressUpdate(ZipDownload.this, mProgress, PROGRESS_MAX);
            }
        });
    }

    private void finish()
    {
        // Set before the post, so getProgress() already returns the maximum when the callbacks
        // run.
        mProgress = PROGRESS_MAX;
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Order on the main thread: the ZipDir learns of success first, then the progress
                // listener sees the maximum, then each completion listener is called.
                mZipDir.onDownloadEnded(ZipDownload.this, true);
                if (mListener != null)
                    mListener.onZipDownloadProgressUpdate(ZipDownload.this, PROGRESS_MAX, PROGRESS_MAX);
                for (DownloadCompletedListener l : mCompletedListeners)
                    l.onZipDownloadCompleted(ZipDownload.this);
            }
        });
    }

    private void fail(final int code)
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A failure never reports progress at the maximum; the listener receives the code
                // that run() kept.
                mZipDir.onDownloadEnded(ZipDownload.this, false);
                if (mListener != null)
                    mListener.onZipDownloadError(ZipDownload.this, code);
            }
        });
    }
}
