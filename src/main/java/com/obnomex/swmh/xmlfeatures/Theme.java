/*
 * Holds one topic folder, built either from the server's JSON or from a record read back from a
 * stream, and tracks whether its articles still match the server. timestamp is the server's last
 * change, and articlesTimestamp is the change the held articles reflect. updateFromArray compares
 * the two when a new list replaces an old one, and reloadArticles makes them equal again. save
 * writes articlesTimestamp in the timestamp slot, so a restored folder starts with both equal.
 * equals and hashCode use only the id, which indexOf in updateFromArray relies on.
 */
package com.obnomex.swmh.xmlfeatures;

import com.obnomex.p4p.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * One folder of the topic monitor: a name, the search phrase and the articles found for it. The
 * server's list gives each folder its id, name, phrase, the time its articles last changed
 * ("timestamp") and their count; the articles are fetched separately. Equal by folder id.
 */
public class Theme {

    private int themeId;
    private String title;
    private String phrase;
    /**
     * The server's time of the folder's last change.
     */
    private String timestamp;
    /**
     * The server's time that the articles here reflect; sent back to get only newer articles.
     */
    private String articlesTimestamp;
    private int count;
    private List<Article> articles = new ArrayList<Article>();
    private boolean updating;
    /**
     * Starts true, so a folder is fetched unless updateFromArray finds it unchanged or
     * reloadArticles has run.
     */
    private boolean needsUpdate = true;

    public Theme(JSONObject json) {
        // Missing fields become -1, empty strings, null and 0. articlesTimestamp stays null, so
        // the folder counts as changed unless updateFromArray takes the value from an earlier
        // folder.
        themeId = json.optInt("id", -1);
        title = json.optString("name");
        phrase = json.optString("phrase");
        timestamp = json.optString("timestamp", null);
        count = json.optInt("count");
    }

    /**
     * Reads a record written by save(); the articles come from ArticleManager.
     */
    public Theme(DataInputStream in) throws IOException {
        // Fields are read in the order save writes them; a change to one side needs the same
        // change on the other.
        themeId = in.readInt();
        title = in.readUTF();
        phrase = in.readUTF();
        timestamp = in.readUTF();
        // save writes null as an empty string, which reads back as null here.
        if (timestamp.length() == 0) {
            timestamp = null;
        }
        articlesTimestamp = timestamp;
        count = in.readInt();
    }

    /**
     * Stores the time the articles reflect, so articles the server added meanwhile are fetched
     * after a restart.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(themeId);
        out.writeUTF(title);
        out.writeUTF(phrase);
        // articlesTimestamp, not timestamp, is written, so after a restart a newer server time
        // still differs from what the articles reflect and triggers a fetch.
        out.writeUTF(articlesTimestamp == null ? "" : articlesTimestamp);
        out.writeInt(count);
    }

    public int getThemeId() {
        return themeId;
    }

    public String getTitle() {
        return title;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getLastModifiedDateString() {
        return articlesTimestamp;
    }

    /**
     * The live list, not a copy.
     */
    public List<Article> getArticles() {
        return articles;
    }

    public int getUnreadArticlesCount() {
        // Counted anew on each call from the articles' own flags.
        int unread = 0;
        for (Article a : articles) {
            if (a.unreadArticle()) {
                unread++;
            }
        }
        return unread;
    }

    /**
     * The articles as fetched or stored; they now reflect the server's last change.
     */
    public void reloadArticles(List<Article> articles) {
        // Copied, so later changes to the caller's list do not reach this folder.
        this.articles = new ArrayList<Article>(articles);
        articlesTimestamp = timestamp;
        needsUpdate = false;
    }

    /**
     * After a restore of subscriptions: the articles of issues now bought get their full content.
     */
    public void reloadBoughtArticles() {
        List<Article> bought = new ArrayList<Article>();
        for (Article a : articles) {
            // Articles without an issue are skipped.
            if (a.getPdfDocument() != null && App.get().abo().hasDocAccess(a.getPdfDocument())) {
                bought.add(a);
            }
        }
        if (!bought.isEmpty()) {
            ArticleManager.get().updateArticles(bought, true);
        }
    }

    /**
     * Articles deleted on the server: they leave the list and the stored articles.
     */
    public void removeArticles(Collection<Article> removed) {
        removeMissingArticles(removed);
        ArticleManager.get().storeArticles(this, articles, false);
    }

    /**
     * Articles the server no longer lists.
     */
    public void removeMissingArticles(Collection<Article> missing) {
        // A new list replaces the old one instead of being edited in place, so a list shared with
        // an earlier Theme or handed out by getArticles stays as it was; matching uses Article's
        // equals.
        List<Article> rest = new ArrayList<Article>(articles);
        rest.removeAll(missing);
        articles = rest;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * The server has changed the folder since its articles were fetched.
     */
    public boolean needsUpdate() {
        return needsUpdate;
    }

    /**
     * More articles here than the server counts: some were deleted there.
     */
    public boolean needsUpdateDeleted() {
        // Example: 12 articles held with a server count of 10 gives true.
        return articles.size() > count;
    }

    /**
     * Takes over the articles of the same folder in the previous list; the folder needs an update
     * when it is new or the server changed it since.
     */
    public void updateFromArray(List<Theme> previous) {
        // The earlier folder is found by equal id.
        int idx = previous == null ? -1 : previous.indexOf(this);
        if (idx == -1) {
            needsUpdate = true;
            return;
        }
        Theme old = previous.get(idx);
        // The list is shared with the old folder, not copied.
        articles = old.articles;
        articlesTimestamp = old.articlesTimestamp;
        // Example: the old articles reflect T1 and the server now reports T2, so the folder needs
        // an update; a null server time always counts as changed.
        needsUpdate = timestamp == null || !timestamp.equals(articlesTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Theme && ((Theme) o).themeId == themeId;
    }

    @Override
    public int hashCode() {
        return themeId;
    }
}
