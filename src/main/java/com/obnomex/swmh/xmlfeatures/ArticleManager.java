package com.obnomex.swmh.xmlfeatures;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the articles of the article features in one folder: each article's content (one file per
 * article, as Article(File) reads it), the article lists of the topics, and which articles have
 * been read (by article id). Missing content is loaded from the downloaded issue's media, else
 * from the article search service (main JSON parameter "ArticleSearch", action=content), one
 * fetch after another; a batch that brought new content posts EV_ARTICLES_UPDATED.
 */
public class ArticleManager {

    public static final String EV_ARTICLES_UPDATED = "EvArticlesUpdated";

    private static ArticleManager instance;

    private final File dir;
    private final File readFile;
    private final Set<String> readArticleIds = new HashSet<String>();
    /**
     * Articles whose content is being fetched, by content file name, so a second request for the
     * same article starts no second fetch.
     */
    private final Set<String> pending = new HashSet<String>();
    private final WeakHashMap<ArticleManagerListener, Void> listeners = new WeakHashMap<ArticleManagerListener, Void>();
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaces any earlier instance; the folder is created when missing.
     */
    public static void init(String dirPath) {
        instance = new ArticleManager(new File(dirPath));
    }

    public static ArticleManager get() {
        return instance;
    }

    private ArticleManager(File dir) {
        this.dir = dir;
        dir.mkdirs();
        readFile = new File(dir, ".read");
        DataInputStream in = null;
        try {
            if (readFile.exists()) {
                in = new DataInputStream(new FileInputStream(readFile));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    readArticleIds.add(in.readUTF());
                }
            }
        } catch (Throwable t) {
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
        }
    }

    public void addListener(ArticleManagerListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(ArticleManagerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Calls the listeners on the main thread; read is true for a change of the read flag.
     */
    private void notifyListeners(final Article article, final boolean read, final boolean addedOrRemoved) {
        final List<ArticleManagerListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<ArticleManagerListener>(listeners.keySet());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ArticleManagerListener l : copy) {
                    if (read) {
                        l.articlesReadUpdated(article);
                    } else {
                        l.articleUpdated(article, addedOrRemoved);
                    }
                }
            }
        });
    }

    /**
     * May be called from any thread; the read ids are written at once.
     */
    public void markArticleAsRead(Article article) {
        synchronized (readArticleIds) {
            if (!readArticleIds.add(article.getArticleId())) {
                return;
            }
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new FileOutputStream(readFile));
                out.writeInt(readArticleIds.size());
                for (String id : readArticleIds) {
                    out.writeUTF(id);
                }
            } catch (Throwable t) {
            } finally {
                close(out);
            }
        }
        notifyListeners(article, true, false);
    }

    public boolean isArticleRead(Article article) {
        synchronized (readArticleIds) {
            return readArticleIds.contains(article.getArticleId());
        }
    }

    /**
     * The media of the issue when it is downloaded, else null.
     */
    public PdfMedia getMediaForPdfDocument(PdfDocument doc) {
        if (doc == null) {
            return null;
        }
        try {
            return PdfMediaManager.getPdfMedia(doc);
        } catch (Throwable t) {
            return null;
        }
    }

    private File contentFile(Article article) {
        try {
            return new File(dir, "a_" + URLEncoder.encode(article.getArticleId(), "UTF-8") + "_" + article.getPdfDocumentId());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes itemJson (Article.getJSONObject()) as one UTF string, the form Article(File) reads.
     * Content beyond writeUTF's 64 KB is not stored and is loaded again when needed.
     */
    public void storeArticleContent(Article article, JSONObject itemJson) {
        File file = contentFile(article);
        if (file == null || itemJson == null) {
            return;
        }
        DataOutputStream out = null;
        boolean stored = false;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeUTF(itemJson.toString());
            stored = true;
        } catch (Throwable t) {
        } finally {
            close(out);
        }
        if (!stored) {
            file.delete();
        }
    }

    /**
     * Gives the article its stored content; true when it has content then.
     */
    private boolean loadStoredContent(Article article) {
        File file = contentFile(article);
        if (file != null && file.exists()) {
            Article stored = new Article(file);
            if (stored.getContent() != null && stored.getArticleId().equals(article.getArticleId())) {
                article.loadContent(stored.getJSONObject());
                return article.articleContentIsPresent();
            }
        }
        return false;
    }

    /**
     * True when the article has content (its own, the media or stored); otherwise, with
     * updateIfInvalid, its content is fetched in the background.
     */
    public boolean isArticleValid(Article article, boolean updateIfInvalid) {
        if (article == null) {
            return false;
        }
        if (article.articleContentIsPresent() || loadStoredContent(article)) {
            return true;
        }
        if (updateIfInvalid) {
            List<Article> list = new ArrayList<Article>();
            list.add(article);
            updateArticles(list, false);
        }
        return false;
    }

    /**
     * Loads the content of the articles that have none (all of them with force) in the background:
     * from the stored files, else from the article search service, and stores what was fetched.
     */
    public void updateArticles(List<Article> articles, final boolean force) {
        final List<Article> todo = new ArrayList<Article>();
        synchronized (pending) {
            for (Article a : articles) {
                File file = contentFile(a);
                if (a != null && file != null && pending.add(file.getName())) {
                    todo.add(a);
                }
            }
        }
        if (todo.isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean updated = false;
                for (Article a : todo) {
                    try {
                        if (!force && a.articleContentIsPresent()) {
                            continue;
                        }
                        if (!force && loadStoredContent(a)) {
                            updated = true;
                            notifyListeners(a, false, false);
                            continue;
                        }
                        if (fetchContent(a)) {
                            storeArticleContent(a, a.getJSONObject());
                            updated = true;
                            notifyListeners(a, false, false);
                        }
                    } catch (Throwable t) {
                    } finally {
                        synchronized (pending) {
                            pending.remove(contentFile(a).getName());
                        }
                    }
                }
                if (updated) {
                    EV.post(EV_ARTICLES_UPDATED, null);
                }
            }
        });
    }

    private boolean fetchContent(Article article) throws Exception {
        String url = SearchManager.getSearchUrl();
        if (url == null || url.length() == 0) {
            return false;
        }
        HttpHelper.Response<String> response = HttpHelper.RequestGet(url + "?action=content&articleId="
                + URLEncoder.encode(article.getArticleId(), "UTF-8") + "&issueId=" + article.getPdfDocumentId());
        if (!response.httpOK()) {
            return false;
        }
        JSONObject json = new JSONObject(response.getContent());
        if (json.optJSONObject(Article.CONTENT_ID) == null) {
            return false;
        }
        article.loadContent(json);
        return true;
    }

    public void removeArticleData(Article article) {
        File file = contentFile(article);
        if (file != null && file.delete()) {
            notifyListeners(article, false, true);
        }
    }

    private File themeFile(Theme theme) {
        return new File(dir, "theme_" + theme.getThemeId());
    }

    /**
     * The articles last stored for the topic, in a new list the caller may change.
     */
    public List<Article> getStoredArticles(Theme theme) {
        List<Article> articles = new ArrayList<Article>();
        File file = themeFile(theme);
        if (!file.exists()) {
            return articles;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                articles.add(new Article(in));
            }
        } catch (Throwable t) {
        } finally {
            close(in);
        }
        return articles;
    }

    /**
     * Stores the topic's articles; after a refresh (updateContent) the content that is missing is
     * loaded.
     */
    public void storeArticles(Theme theme, List<Article> articles, boolean updateContent) {
        writeArticles(themeFile(theme), articles);
        if (updateContent) {
            updateArticles(articles, false);
        }
    }

    /**
     * Writes the count and then each article (Article.save); null when writing fails.
     */
    public File serializeArticlesToFile(List<Article> articles, String name) {
        File file = new File(dir, name);
        return writeArticles(file, articles) ? file : null;
    }

    private synchronized boolean writeArticles(File file, List<Article> articles) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(articles.size());
            for (Article a : articles) {
                a.save(out);
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            close(out);
        }
    }

    public interface ArticleManagerListener {
        void articleUpdated(Article article, boolean addedOrRemoved);

        void articlesReadUpdated(Article article);
    }
}
