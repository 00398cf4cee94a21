/*
 * Runs article searches one at a time on a background thread and reports each result to its
 * listener on the main thread. The URL is read from the main JSON's parameters on every call. The
 * response array becomes Article objects, which are first posted to the listener and then handed
 * to ArticleManager to fetch their content. init must run before get, which otherwise returns
 * null.
 */
package com.obnomex.swmh.xmlfeatures;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Searches the articles of all issues on the article search service (main JSON parameter
 * "ArticleSearch": ?action=search&phrase=…[&pdf_places_id=[groupId]] gives an array of articles
 * without their content). The listener gets the results on the main thread; their content is then
 * loaded by ArticleManager, which posts EvArticlesUpdated.
 */
public class SearchManager {

    private static SearchManager instance;

    /**
     * A single worker thread, so searches run in the order they were requested and never overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init() {
        instance = new SearchManager();
    }

    public static SearchManager get() {
        return instance;
    }

    static String getSearchUrl() {
        // If any step of the app state is missing, the result is null, which performArticleSearch
        // treats as no service: the listener gets an empty list.
        if (App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null) {
            return App.get().getState().getMainJSON().getParameters().get("ArticleSearch");
        }
        return null;
    }

    /**
     * Searches the issues of the group (all with null); a failed search gives an empty list. The
     * provider, if any, shows a blocking progress meanwhile.
     */
    public void performArticleSearch(final String phrase, final SearchManagerListener listener, final PdfGroup group,
            final ProgressDialogProvider provider) {
        if (provider != null) {
            provider.showBlockingProgressDialog();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<Article> articles = new ArrayList<Article>();
                String url = getSearchUrl();
                try {
                    // Without a configured URL, no request is made and the listener gets an empty
                    // list.
                    if (url != null && url.length() > 0) {
                        url = url + "?action=search&phrase=" + URLEncoder.encode(phrase, "UTF-8");
                        if (group != null) {
                            // The group id goes in brackets and the whole value is encoded, so
                            // group 42 is sent as %5B42%5D; a phrase "a b" is sent as a+b.
                            url = url + "&pdf_places_id=" + URLEncoder.encode("[" + group.getGroupId() + "]", "UTF-8");
                        }
                        HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
                        if (response.httpOK()) {
                            JSONArray all = new JSONArray(response.getContent());
                            for (int i = 0; i < all.length(); i++) {
                                articles.add(new Article(all.getJSONObject(i), null));
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, even halfway through the array, drops what was already parsed,
                    // so the listener gets all results or none.
                    articles.clear();
                }
                // The progress dialog is hidden and the listener is called on the main thread; the
                // listener is used without a null check, so it is required.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (provider != null) {
                            provider.hideBlockingProgressDialog();
                        }
                        listener.searchFinished(phrase, articles);
                    }
                });
                // Runs on the worker thread after posting, while the listener holds the same list;
                // an empty result loads nothing.
                if (!articles.isEmpty()) {
                    ArticleManager.get().updateArticles(articles, false);
                }
            }
        });
    }

    public interface SearchManagerListener {
        void searchFinished(String phrase, List<Article> articles);
    }
}
