/*
 * Stores, per group id, a JSON array of issue records in an encrypted storage file and turns them
 * back into PdfDocument objects. addHistoricalIssues merges records in memory without writing,
 * while clearUnusedDocuments removes records and then writes with save(), so a caller that only
 * adds must call save() itself. Both writers are synchronized on the instance, and each reads the
 * group's array, edits it and stores its string back.
 */
package com.obnomex.swmh.xmlfeatures;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.CryptedStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the issues that have left the platform's issue list but still carry bookmarks, so those
 * bookmarks still open: per group id the issues' JSON, in an encrypted file.
 */
public class HistoricalRestoreManager extends CryptedStorage {

    private final File file;

    /**
     * Only the file's name goes to the storage base, together with the key's UTF-8 bytes; getFile
     * returns the full path kept here.
     */
    public HistoricalRestoreManager(String filePath, String key) {
        super(App.get(), new File(filePath).getName(), key.getBytes(StandardCharsets.UTF_8));
        file = new File(filePath);
    }

    @Override
    protected File getFile() {
        return file;
    }

    /**
     * An issue of the bookmark list ("id", "groupId" and the issue's fields) as a document of the
     * group; the one the places know already, null without an id.
     */
    public static PdfDocument pdfDocumentFromJSON(JSONObject issue, PdfGroup group, PdfPlaces places) {
        int id = issue.optInt("id", -1);
        if (id == -1) {
            return null;
        }
        // A document the places already hold is returned as is, so the bookmark and the list share
        // one object; otherwise a new one is built from the JSON.
        PdfDocument known = places == null ? null : places.findDocumentById(id);
        return known != null ? known : new PdfDocument(issue, group);
    }

    private JSONArray getIssues(int groupId) {
        // A group with nothing stored reads as "[]", and a stored string that fails to parse reads
        // as an empty array.
        try {
            return new JSONArray(getString(groupId, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The kept issues of the group, null when there are none.
     */
    public List<PdfDocument> getHistoricalDocuments(PdfGroup group) {
        JSONArray issues = getIssues(group.getGroupId());
        // Null, not an empty list, when nothing is kept; unlike pdfDocumentFromJSON, every record
        // here becomes a new PdfDocument.
        if (issues.length() == 0) {
            return null;
        }
        List<PdfDocument> docs = new ArrayList<PdfDocument>();
        for (int i = 0; i < issues.length(); i++) {
            docs.add(new PdfDocument(issues.optJSONObject(i), group));
        }
        return docs;
    }

    /**
     * Keeps the issues for the group, an issue kept before replaced by its new form; save() writes
     * them.
     */
    public synchronized void addHistoricalIssues(List<PdfDocument> docs, int groupId) {
        JSONArray issues = getIssues(groupId);
        for (PdfDocument d : docs) {
            // Removing by id first keeps one record per issue: an issue added twice ends up once,
            // with its latest JSON at the end of the array.
            remove(issues, d.getId());
            issues.put(d.toJSON());
        }
        setString(groupId, issues.toString());
    }

    private static void remove(JSONArray issues, int id) {
        // Walks backward so that removing an element never shifts one not yet visited; ids [5,7,5]
        // with id 5 give [7].
        for (int i = issues.length() - 1; i >= 0; i--) {
            if (issues.optJSONObject(i).optInt("id") == id) {
                issues.remove(i);
            }
        }
    }

    /**
     * Drops the issues, which no bookmark needs any more, and saves.
     */
    public synchronized void clearUnusedDocuments(List<PdfDocument> docs) {
        for (PdfDocument d : docs) {
            JSONArray issues = getIssues(d.getGroupId());
            remove(issues, d.getId());
            // An array left empty is stored as null rather than as "[]".
            setString(d.getGroupId(), issues.length() == 0 ? null : issues.toString());
        }
        save();
    }
}
