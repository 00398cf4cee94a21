/*
 * Represents one article of a PDF document as an id string, a document id and a page, with
 * category and content JSON taken from a saved file, feed JSON, a PdfMedia article item, a
 * versioned binary stream or a Parcel. When content or category is missing, the getters fill it
 * lazily: they fetch the document's PdfMedia through ArticleManager and match the item by id. The
 * owning PdfDocument is looked up on demand from the app state and held only weakly, as is the
 * Theme. save and writeToParcel write fields in the order the stream and Parcel constructors read
 * them.
 */
package com.obnomex.swmh.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Comparable<Article>, Parcelable
{
    public static final String TEXT_ID = "body";
    public static final String CATEGORY_ID = "category";
    /**
     * Placeholder id used when an id key is absent; the constructors treat it like an empty id and
     * try the next key.
     */
    public static final String DEFAULT_ID = "-1";
    public static final String TITLE_ID = "title";
    public static final String CONTENT_ID = "content";


    public static final String ARTICLE_LONG_ID = "articleId";
    /**
     * article_id is the key getJSONObject writes and the File constructor reads, while the feed
     * constructors try articleId and rmId.
     */
    public static final String ARTICLE_ID = "article_id";
    public static final String ARTICLE_RM_ID = "rmId";
    public static final String ARTICLE_PAGE_ID = "page";
    /**
     * The short and long layouts share the same page key.
     */
    public static final String ARTICLE_LONG_PAGE_ID = "page";
    public static final String ARTICLE_ISSUE_ID = "document_id";
    public static final String ARTICLE_LONG_ISSUE_ID = "issueId";
    public static final String ARTICLE_ISSUE_RELEASE_DATE = "pdfReleaseDate";
    public static final String ARTICLE_PDFGROUP_NAME = "pdfGroupName";

    /**
     * Bare article with only ids and page; content and category stay null until a getter loads
     * them through loadContentFromMedia.
     */
    public Article(String pArticleId, int pDocumentId, int pPageNumber){
        this.theme = null;
        pdfDocument = null;
        this.pdfDocumentId = pDocumentId;
        this.articleId = pArticleId;
        this.page = pPageNumber;
        this.category = null;
        this.content = null;
    }

    /**
     * Expects the file to start with one modified-UTF-8 string holding JSON in the layout
     * getJSONObject builds. Any open, read or parse failure sets the id to DEFAULT_ID and returns
     * at the null check, so pdfDocumentId and page stay at their int default of 0, not -1.
     */
    public Article(File file){
        this.theme = new WeakReference<Theme>(null);
        pdfDocument = null;
        FileInputStream fio = null;
        DataInputStream din = null;
        JSONObject json = null;
        try {
            fio = new FileInputStream(file);
            din = new DataInputStream(fio);
            json = new JSONObject(din.readUTF());
            this.articleId = json.optString(ARTICLE_ID, DEFAULT_ID);
        } catch (Throwable t) {
            this.articleId = DEFAULT_ID;
        } finally {
            try {
                // A null stream after a failed open throws here, and the catch swallows it.
                fio.close();
                din.close();
            } catch (Throwable t) {
                // NOP
            }
        }

        if (json == null) return;

        this.pdfDocumentId = json.optInt(ARTICLE_ISSUE_ID, -1);
        this.page = json.optInt(ARTICLE_PAGE_ID, -1);
        this.category = null;
        this.content = null;
        // loadContent replaces page with content.page when a content object exists, so the
        // top-level page only survives when there is no content.
        this.loadContent(json);
    }

    /**
     * The Theme is held weakly, so this article does not keep it reachable.
     */
    public Article(JSONObject article, Theme theme){
        this.theme = new WeakReference<Theme>(theme);
        this.pdfDocument = null;

        this.articleId = article.optString(ARTICLE_LONG_ID, DEFAULT_ID);
        // Falls back to rmId when articleId is missing or empty.
        if(this.articleId.equals(DEFAULT_ID) || this.articleId.isEmpty()){
            this.articleId = article.optString(ARTICLE_RM_ID, DEFAULT_ID);
        }
        // -1 marks an unknown document or page: getPdfDocument skips the lookup for document -1,
        // and loadContent(PdfMedia) scans all pages for page -1.
        this.pdfDocumentId = article.optInt(ARTICLE_LONG_ISSUE_ID, -1);
        this.page = article.optInt(ARTICLE_LONG_PAGE_ID, -1);
        this.category = null;
        this.content = null;
        this.loadContent(article);
    }

    public Article(String pArticleJSONString, int pDocumentId) throws JSONException {
        this.theme = null;
        this.pdfDocument = null;
        JSONObject jsonObject = new JSONObject(pArticleJSONString);
        // Tries articleId, then article_id, then rmId, moving on when a key is missing or empty.
        this.articleId = jsonObject.optString(ARTICLE_LONG_ID, DEFAULT_ID);
        if(this.articleId.equals(DEFAULT_ID) || this.articleId.isEmpty()){
            this.articleId = jsonObject.optString(ARTICLE_ID, DEFAULT_ID);
        }
        if(this.articleId.equals(DEFAULT_ID) || this.articleId.isEmpty()){
            this.articleId = jsonObject.optString(ARTICLE_RM_ID, DEFAULT_ID);
        }
        // optInt without a default gives 0 here, not -1, for a missing page.
        this.page = jsonObject.optInt(ARTICLE_PAGE_ID);
        this.pdfDocumentId = pDocumentId;
        // Unlike the other JSON constructors, content is required: getJSONObject throws
        // JSONException when the key is absent or not an object.
        this.content = jsonObject.getJSONObject(CONTENT_ID);
        this.category = jsonObject.optString(CATEGORY_ID);
    }

    public Article(PdfMedia.PdfArticleJson pPdfArticleJson, int pDocumentId)
    {
        this.theme = null;
        pdfDocument = null;
        try{
            // When getArticleRmId throws, the string id is used instead.
            this.articleId = String.valueOf(pPdfArticleJson.getArticleRmId());
        } catch (Throwable t){
            this.articleId = pPdfArticleJson.getArticleStringId();
        }
        this.page = pPdfArticleJson.getPageNo();
        this.pdfDocumentId = pDocumentId;
        this.category = null;
        this.content = null;
        this.loadContentFromJson(pPdfArticleJson);
    }

    /**
     * Reads the layout written by save. Version 2 and later store the id as a string, and version
     * 3 adds the release date and the group id; for versions below 3, documentGroupId stays -1.
     */
    public Article(DataInputStream pInputStream) throws IOException, ParseException, JSONException {
        this.theme = null;
        this.pdfDocument = null;
        int version = pInputStream.readInt();
        // older versions stored the article id as an int
        if(version > 1){
            this.articleId = pInputStream.readUTF();
        } else {
            this.articleId = Integer.toString(pInputStream.readInt());
        }
        this.page = pInputStream.readInt();
        this.pdfDocumentId = pInputStream.readInt();
        this.category = pInputStream.readUTF();
        // save writes "{}" for null content, so a round trip gives an empty object, not null.
        this.content = new JSONObject(pInputStream.readUTF());
        if(version > 2){
            long lDate = pInputStream.readLong();
            if(lDate != Long.MIN_VALUE){
                documentReleaseDate = new Date(lDate);
            }
            this.documentGroupId = pInputStream.readInt();
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them. While app state or places are missing,
     * the reference stays null so getPdfDocument tries again later; a lookup that finds nothing
     * stores a reference to null, and getPdfDocument does not repeat it.
     */
    public Article(final Parcel pParcel) throws Exception {
        this.theme = null;
        this.articleId = pParcel.readString();
        this.page = pParcel.readInt();
        this.pdfDocumentId = pParcel.readInt();
        // Dokument bestimmen
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null){
            pdfDocument = null;
        } else {
            PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId);
            pdfDocument = new WeakReference<>(doc);
        }

        // An empty category stays an empty string, so getCategory will not trigger a lazy load for
        // it.
        this.category = (String) pParcel.readValue(null);
        // An empty string is written for null content and reads back as null.
        String lContent = (String) pParcel.readValue(null);
        this.content = lContent.isEmpty() ? null : new JSONObject(lContent);
        // Long.MIN_VALUE is the marker for an unknown release date.
        long lDate = pParcel.readLong();
        if(lDate != Long.MIN_VALUE){
            documentReleaseDate = new Date(lDate);
        }
        this.documentGroupId = pParcel.readInt();
    }

    private Date documentReleaseDate = null;

    public Date getDocumentReleaseDate(){
        // When no document resolves, the exception from the null document is swallowed and null is
        // returned, so the next call tries again.
        if(documentReleaseDate == null){
            try {
                documentReleaseDate = getPdfDocument().getReleaseDateFull();
            } catch (Exception e){}
        }
        return documentReleaseDate;
    }

    /**
     * getTheme returns null when this was never set or its referent has been collected.
     */
    private WeakReference<Theme> theme;

    private String articleId;
    private int pdfDocumentId;
    /**
     * null means no lookup has been made yet; a non-null reference can still hold null if nothing
     * was found or the document was collected.
     */
    private WeakReference<PdfDocument> pdfDocument;
    private int page;
    /**
     * -1 means unknown; save and writeToParcel fill it from the resolved document.
     */
    private int documentGroupId = -1;

    private String category;
    private JSONObject content;

    public String getArticleId(){
        return this.articleId;
    }

    public int getPdfDocumentId(){
        return this.pdfDocumentId;
    }

    public int getPage(){
        return this.page;
    }

    /**
     * Builds an article_json media item with zeroed geometry. org.json drops a key put with a null
     * value, so null category or content leaves that key out; a JSONException returns the object
     * as built so far.
     */
    public JSONObject getJSONObject(){
        final JSONObject itemObj = new JSONObject();
        try {
            itemObj.put("media_type", "article_json");
            itemObj.put("width", 0);
            itemObj.put("height", 0);
            itemObj.put("x", 0);
            itemObj.put("y", 0);
            itemObj.put(ARTICLE_ID, this.articleId);
            itemObj.put(ARTICLE_ISSUE_ID, this.pdfDocumentId);
            itemObj.put(ARTICLE_PAGE_ID, this.page);
            itemObj.put(CATEGORY_ID, this.category);
            itemObj.put(CONTENT_ID, this.content);
        } catch (Throwable t){

        }

        return itemObj;
    }

    public Theme getTheme(){
        if(theme != null && theme.get() != null) {
            return theme.get();
        } else {
            return null;
        }
    }

    public PdfDocument getPdfDocument(){
        // Looks in the current pdf places first, then in the archive, and caches the result
        // weakly. The lookup is skipped for id -1 and deferred while app state is unavailable, so
        // a later call tries again.
        if(pdfDocument == null && pdfDocumentId != -1){
            if(App.get() == null || App.get().getState() == null || App.get().getState().getPdfPlaces() == null){
                pdfDocument = null;
            } else {
                PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId);
                if(doc == null && App.get().archive() != null){
                    doc = App.get().archive().getDocument(pdfDocumentId);
                }
                pdfDocument = new WeakReference<>(doc);
            }
        }
        if(pdfDocument != null && pdfDocument.get() != null){
            return pdfDocument.get();
        } else {
            return null;
        }
    }

    public int getDocumentGroupId(){
        return documentGroupId;
    }

    public PdfGroup getPdfGroup(){
        try {
            // Uses the stored group id when known, otherwise the group of the document found by
            // id; any failure along that chain, such as missing state or document, gives null.
            if(documentGroupId != -1){
                return App.get().getState().getPdfPlaces().findGroupById(getDocumentGroupId());
            } else {
                return App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId).getGroup();
            }
        } catch(Throwable t){
            return null;
        }
    }

    public String getPdfGroupName(){
        PdfGroup group = getPdfGroup();
        if(group != null){
            return group.getName();
        } else {
            // Without a resolvable group, the pdfGroupName field in content is used, then an empty
            // string.
            return getContent() == null ? "" : getContent().optString(ARTICLE_PDFGROUP_NAME, "");
        }
    }

    public JSONObject getContent() {
        return content;
    }

    public String getCategory(){
        // Only null triggers loading; loadContent(JSONObject) stores "" for a missing category,
        // which does not trigger it again.
        if(this.category == null){
            this.loadContentFromMedia();
        }
        return this.category;
    }

    public String getTitle() {
        if(this.content == null){
            this.loadContentFromMedia();
        }
        // Null means content could not be loaded; loaded content without a title gives an empty
        // string.
        if(this.content == null) return null;
        return this.content.optString(TITLE_ID);
    }

    public String getText(){
        if(this.content == null){
            this.loadContentFromMedia();
        }
        if(this.content == null) return null;
        return this.content.optString(TEXT_ID);
    }

    /**
     * While content cannot be found, the first getTitle and getText calls each try a media lookup,
     * and short-circuiting skips the second call of each.
     */
    public boolean articleContentIsPresent(){
        if(this.getTitle() != null && this.getTitle().length() > 0){
            return true;
        }
        if(this.getText() != null && this.getText().length() > 0){
            return true;
        }
        return false;
    }

    public void markAsRead() {
        // Read state is held by ArticleManager, not in this object.
        ArticleManager.get().markArticleAsRead(this);
    }

    public boolean unreadArticle() {
        return !ArticleManager.get().isArticleRead(this);
    }

    /**
     * Writes format version 3, which the DataInputStream constructor reads back. The id written is
     * the resolved document's id, or pdfDocumentId when the document cannot be resolved now. As a
     * side effect, the release date and group id are cached.
     */
    public void save(DataOutputStream pOutputStream) throws IOException {
        pOutputStream.writeInt(3);
        pOutputStream.writeUTF(articleId);
        pOutputStream.writeInt(page);
        if (this.getPdfDocument() != null) {
            pOutputStream.writeInt(this.getPdfDocument().getId());
        } else {
            pOutputStream.writeInt(pdfDocumentId);
        }
        // writeUTF cannot take null, so null category and content are written as "" and "{}".
        pOutputStream.writeUTF(category == null ? "" : category);
        pOutputStream.writeUTF(content == null ? "{}" : content.toString());
        long lDate = Long.MIN_VALUE;
        if(documentReleaseDate == null){
            PdfDocument doc = this.getPdfDocument();
            if(doc != null){
                documentReleaseDate = doc.getReleaseDateFull();
                lDate = documentReleaseDate.getTime();
            }
        } else {
            lDate = documentReleaseDate.getTime();
        }
        pOutputStream.writeLong(lDate);
        if(documentGroupId == -1){
            PdfDocument doc = this.getPdfDocument();
            if (doc != null) {
                documentGroupId = doc.getGroupId();
            }
        }
        pOutputStream.writeInt(documentGroupId);
    }

    /**
     * Finds this article among the document's media items: with page -1 it collects the items of
     * all pages, otherwise only those at index page-1, so page 3 reads index 2. The first article
     * item whose rm id, or string id when that throws, equals this id supplies the content;
     * otherwise the result is false.
     */
    public boolean loadContent(PdfMedia pPdfMedia){
        if(pPdfMedia != null){
            List<PdfMedia.PdfMediaItem> pageMediaContainer = null;
            if(this.getPage() == -1){ // unbekannte Seitennummer
                pageMediaContainer = new ArrayList<PdfMedia.PdfMediaItem>();
                for(int ii=0; ii<pPdfMedia.getPagesCount(); ii++){
                    List<PdfMedia.PdfMediaItem> pageMediaInner = pPdfMedia.getMediaForPage(ii);
                    if(pageMediaInner != null){
                        pageMediaContainer.addAll(pageMediaInner);
                    }
                }
            } else{
                pageMediaContainer = pPdfMedia.getMediaForPage(this.getPage()-1); // Bildnummer hat 0er-Basis
            }

            if(pageMediaContainer != null){
                for (PdfMedia.PdfMediaItem item : pageMediaContainer) {
                    if (item instanceof PdfMedia.PdfArticleJson) {
                        PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson) item;
                        String id = null;
                        try{
                            id =  String.valueOf(articleJson.getArticleRmId());
                        } catch (Throwable t){
                            id = articleJson.getArticleStringId();
                        }
                        if (id.equals(this.getArticleId())) {
                            return this.loadContentFromJson(articleJson);
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean loadContent(JSONObject article){
        if(article == null) return false;
        // A missing content object sets content to null, and a missing category gives "" from
        // optString.
        this.content = article.optJSONObject(CONTENT_ID);

        this.category = article.optString(CATEGORY_ID);
        if(this.content != null){
            // Overrides any page set earlier, and becomes -1 when content has no page key.
            this.page = this.content.optInt(ARTICLE_PAGE_ID, -1);
        }
        return true;
    }

    private boolean loadContentFromMedia(){
        // The document may be null here; ArticleManager decides what media, if any, it maps to.
        PdfDocument doc = this.getPdfDocument();
        PdfMedia media = ArticleManager.get().getMediaForPdfDocument(doc);
        if(media != null){
            return this.loadContent(media);
        } else {
            return false;
        }
    }

    private boolean loadContentFromJson(PdfMedia.PdfArticleJson pPdfArticleJson){
        if(pPdfArticleJson != null){
            this.content = pPdfArticleJson.getContent();
            // Category comes from the item's own JSON, not from the content object.
            this.category = pPdfArticleJson.getItemJsonObject().optString(CATEGORY_ID);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so articles with the same id on different documents or pages are
        // equal, matching hashCode.
        return o != null && o instanceof Article && ((Article) o).getArticleId().equals(this.getArticleId());
    }

    @Override
    public int hashCode() {
        return getArticleId().hashCode();
    }

    /**
     * Sorts the newest release date first. When either date is unknown, it sorts by higher
     * document id first, then by article id string in descending order: ids "7" and "12" in one
     * document put "7" first, because "12".compareTo("7") is negative.
     */
    @Override
    public int compareTo(Article other) {

        Date date0 = null;
        Date date = null;
        if (getPdfDocument() != null) date0 = getPdfDocument().getReleaseDateFull();
        if (other.getPdfDocument() != null) date = other.getPdfDocument().getReleaseDateFull();
        if (date0 == null || date == null) {
            // The sign of the difference decides the order: this 5 and other 9 give 4, which
            // places this after other.
            int res0 = other.pdfDocumentId - pdfDocumentId;
            if (res0 == 0) {
                int res = other.articleId.compareTo(articleId);
                if (res<0) return -1;
                if (res>0) return 1;
                return 0;
            }
            return res0;
        }

        // sortieren absteigend
        int res = date.compareTo(date0);
        if (res != 0) return res;

        res = other.pdfDocumentId - pdfDocumentId;
        if (res != 0) return res;

        res = other.articleId.compareTo(articleId);
        if (res<0) return -1;
        if (res>0) return 1;
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads; category and content go through
        // writeValue to match its readValue calls.
        dest.writeString(this.articleId);
        dest.writeInt(this.page);
        if (this.getPdfDocument() != null) {
            dest.writeInt(this.getPdfDocument().getId());
        } else {
            dest.writeInt(pdfDocumentId);
        }
        dest.writeValue(category == null ? "" : category);
        dest.writeValue(content != null ? content.toString() : "");
        long lDate = Long.MIN_VALUE;
        if(documentReleaseDate == null) {
            PdfDocument doc = this.getPdfDocument();
            if (doc != null) {
                documentReleaseDate = doc.getReleaseDateFull();
                lDate = documentReleaseDate.getTime();
            }
        } else {
            lDate = documentReleaseDate.getTime();
        }
        dest.writeLong(lDate);
        if(documentGroupId == -1){
            PdfDocument doc = this.getPdfDocument();
            if (doc != null) {
                documentGroupId = doc.getGroupId();
            }
        }
        dest.writeInt(documentGroupId);

    }

    /**
     * createFromParcel returns null when the Parcel constructor throws, for example on invalid
     * content JSON.
     */
    public static final Creator<Article> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(final Parcel source) {
            Article lArticle = null;
            try {
                lArticle = new Article(source);
            } catch (Throwable t) {
            }
            return lArticle;
        }

        @Override
        public Object[] newArray(final int size) {
            return new Article[size];
        }
    };
}
