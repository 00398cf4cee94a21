package com.obnomex.swmh.xmlfeatures;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ArticleBookmark extends Bookmark {

    String articleId;
    Article article = null;

    ArticleBookmark(File f, BookmarksManager bookmarksManager) {
        super(f, bookmarksManager);
        // The first character is dropped before splitting on "_". In the older layouts, which hold
        // an int, part 4 holds the id in base 36, so "2s" gives "100". When it does not parse as a
        // number, or the file holds the id as a string (layouts 2 and 3), it is decoded as a string.
        String []parts = f.getName().substring(1).split("_");
        if (holdsStringId(f)) {
            articleId = MerkzettelManager.decodeStringWithFallback(parts[4]);
        } else {
            try {
                articleId = Integer.toString(Integer.parseInt(parts[4], 36));
            } catch (Throwable t) {
                articleId = MerkzettelManager.decodeStringWithFallback(parts[4]);
            }
        }

        FileInputStream fio = null;
        DataInputStream din = null;
        try {
            fio = new FileInputStream(mFile);
            din = new DataInputStream(fio);
            article = new Article(din);
        } catch (Throwable err) {

        } finally {
            try {
                fio.close();
                din.close();
            } catch (Throwable err) {

            }
        }
        // A stored article that disagrees with the file name's id, page or issue is replaced by a
        // bare Article built from the name.
        if(article == null || !article.getArticleId().equals(articleId) || article.getPage() != mPageIdx || article.getPdfDocumentId() != mIssueId){
            article = new Article(articleId, mIssueId, mPageIdx);
        }
    }

    private static boolean holdsStringId(File f) {
        try (DataInputStream din = new DataInputStream(new FileInputStream(f))) {
            int version = din.readInt();
            return (version == 2 || version == 3) && din.available() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public Article getArticle() {
        return article;
    }

    public String getArticleId() {
        return articleId;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void saveToFile(File fi) throws Exception {

    }

    @Override
    public String getFileName() {
        return null;
    }

    /**
     * The count of "_"-separated name parts; part 4 is read above.
     */
    @Override
    protected int getFileNameParts() {
        return 5;
    }

}
