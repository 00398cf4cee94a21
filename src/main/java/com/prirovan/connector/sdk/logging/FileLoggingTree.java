/*
 * Writes log messages as JSON objects into one file per file target, away from the calling thread.
 * log() formats the message for each matching target and queues it with that target. A single
 * worker, started by the constructor, blocks on the queue, drains everything waiting, groups the
 * entries by target file, and rewrites each file as its existing JSON array plus the new entries.
 * The queue is the only link between logging threads and the worker, and writes are serialized by
 * locking on the tree.
 */
package com.prirovan.connector.sdk.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.model.LogMessageFormatter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {

    private Context context;
    private C1LogSettings settings;
    /**
     * Unbounded queue that log() fills from any thread and that only the worker empties.
     */
    private LinkedBlockingQueue<Pair<C1LogTarget, JSONObject>> pendingLogs = new LinkedBlockingQueue<>();

    /**
     * Has one thread, so batches are written one after another and never in parallel.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            Pair<C1LogTarget, JSONObject> firstObject;
            while (true) {
                try {
                    firstObject = pendingLogs.take();
                    writeEntries(FileLoggingTree.this, firstObject);
                } catch (Exception e) {
                    // Any exception, including an interrupt during take, ends the loop, after
                    // which this tree writes nothing more.
                    break;
                }
            }
        }
    };

    public FileLoggingTree(Context context, C1LogSettings settings) {
        this.context = context;
        this.settings = settings;
        executor.execute(drainTask);
    }

    static void writeEntries(FileLoggingTree tree, Pair<C1LogTarget, JSONObject> firstObject) {
        // Locks on the tree instance, so concurrent calls for the same tree cannot interleave
        // their read-and-rewrite of a file.
        synchronized (tree) {
            Map<File, List<JSONObject>> fileToJsonObjMap = new HashMap<>();

            if (tree.context == null) {
                throw (new IllegalStateException());
            } else {
                try {
                    // Init the file
                    File logsDir = FileUtil.createLogDirectory(tree.context);
                    C1LogTarget firstTarget = firstObject.first;
                    File curFile = new File(logsDir, firstTarget.getFileName());

                    // Put the first log info on the top
                    if (!fileToJsonObjMap.containsKey(curFile)) {
                        fileToJsonObjMap.put(curFile, new ArrayList<JSONObject>());
                    }
                    fileToJsonObjMap.get(curFile).add(firstObject.second);

                    // Check if there is any more log info available
                    ArrayList<Pair<C1LogTarget, JSONObject>> pendingLogs = new ArrayList<>();
                    // Takes everything queued so far without blocking. For example, entries for
                    // targets A, B, A become A's file with two entries and B's file with one, so
                    // each file is read and rewritten once per batch.
                    tree.pendingLogs.drainTo(pendingLogs);

                    if (pendingLogs != null && !pendingLogs.isEmpty()) {
                        for (Pair<C1LogTarget, JSONObject> pair : pendingLogs) {
                            C1LogTarget target = pair.first;
                            curFile = new File(logsDir, target.getFileName());
                            if (!fileToJsonObjMap.containsKey(curFile)) {
                                fileToJsonObjMap.put(curFile, new ArrayList<JSONObject>());
                            }
                            fileToJsonObjMap.get(curFile).add(pair.second);
                        }
                    }
                    // Start writing
                    for (Map.Entry<File, List<JSONObject>> entry : fileToJsonObjMap.entrySet()) {
                        // The whole file is parsed and rewritten on every batch, with the new
                        // entries appended after the old ones in queue order.
                        JSONArray jsonArray = tree.readLogArray(entry.getKey());
                        // Add new entry
                        for (JSONObject jsonObject : entry.getValue()) {
                            jsonArray.put(jsonObject);
                        }

                        // Write array to file
                        tree.writeLogArray(entry.getKey(), jsonArray);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private JSONArray readLogArray(File file) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (file.exists()) {
            String content = FileUtil.getStringFromFile(file);
            // A missing or empty file starts a new empty array.
            if (!TextUtils.isEmpty(content)) {
                jsonArray = new JSONArray(content);
            }
        }
        return jsonArray;
    }

    private void writeLogArray(File outputFile, JSONArray jsonArray) throws IOException {
        // Passing false opens the file for overwrite, replacing its previous contents.
        FileOutputStream outputStream = new FileOutputStream(outputFile, false);
        try {
            // Adds a line break after each "}," so entries sit on separate lines; JSON permits the
            // extra whitespace, so readLogArray can still parse the file.
            outputStream.write(jsonArray.toString().replace("},", "},\n").getBytes());
        } finally {
            outputStream.close();
        }
    }

    @Override
    public boolean equals(Object that) {
        // Every FileLoggingTree equals every other, whatever its settings.
        return that instanceof FileLoggingTree;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Messages are dropped here, before formatting, when logging is disabled or no context is
        // held.
        if (!settings.isEnabled() || context == null) {
            return;
        }

        for (C1LogTarget target : settings.getTargets()) {
            if (!target.isValidLogCriteria(C1LogTarget.C1LogType.FILE, priority)) {
                continue;
            }

            // Formatted on the calling thread once per matching target, so a message that reaches
            // two file targets is written to both files.
            JSONObject jsonObject = LogMessageFormatter.getJson(context, priority, message);
            pendingLogs.add(Pair.create(target, jsonObject));
        }
    }
}
