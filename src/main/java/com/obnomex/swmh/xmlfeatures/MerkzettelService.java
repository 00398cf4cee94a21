/*
 * Hands out one binder for all clients; its markArticleRead wraps the JSON and issue id in an
 * Article and passes it to ArticleManager.
 */
package com.obnomex.swmh.xmlfeatures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the article view (PdfAVActivity): marks each article it shows as read in ArticleManager.
 */
public class MerkzettelService extends Service {

    private final IMerkzettelInterface.Stub binder = new IMerkzettelInterface.Stub() {
        @Override
        public boolean markArticleRead(String itemJson, int documentId) {
            try {
                ArticleManager.get().markArticleAsRead(new Article(itemJson, documentId));
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
