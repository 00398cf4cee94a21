/*
 * Keeps local article and page bookmarks in step with a remote bookmark service by extending the
 * base bookmark manager. Local additions and removals are first recorded as JSON lists
 * ("itemsToAdd", "itemsToRemove") in a shared-preferences file. Background tasks then post them
 * one at a time on a single-thread executor, and each task ends by asking for another update: at
 * once on success, otherwise after a minute. update() sends pending changes first and fetches the
 * remote list ("platformItems") only when nothing is pending; the fetch creates local files for
 * remote items not held locally and registers unknown issues as historical documents. loadData and
 * save reconcile the local set against the merged remote view, and init(Context) must run first
 * because every preferences access goes through the static context it sets.
 */
package com.obnomex.swmh.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MerkzettelManager extends BookmarksManager {
   public static final boolean DBG = false;
   /**
    * Posted by the fetch task after every fetch, including failed ones, so listeners can rely on
    * it as the end signal.
    */
   public static final String EV_UPDATE_DONE = "EvMerkzettelUpdated";
   /**
    * Posted just before EV_UPDATE_DONE when the fetch had no result, a communication error or a
    * non-true result.
    */
   public static final String EV_UPDATE_FAILED = "EvMerkzettelUpdateFailed";
   /**
    * Set only by init(Context); each read or write of the "Merkzettels" preferences dereferences
    * it, so those calls need init to have run.
    */
   private static Context appContext;
   /**
    * One executor for all instances: add, remove, fetch and thumbnail tasks run one after another
    * in submission order and never overlap.
    */
   private static Executor executor = Executors.newSingleThreadExecutor();
   /**
    * Bookmarks removed since the last save; save hands them to a RemoveBookmarksTask, which copies
    * them, and then clears this list.
    */
   private List<Bookmark> pendingRemovals = new ArrayList<>();
   /**
    * Non-null while a fetch is queued or running; update() starts no second fetch, and the task's
    * onPostExecute sets it back to null.
    */
   FetchPlatformBookmarksTask fetchTask = null;
   /**
    * Weak keys, so a registered listener that is no longer referenced elsewhere drops out without
    * removeListener; the values are unused.
    */
   private WeakHashMap<MerkzettelManagerListener, Void> listeners = new WeakHashMap<>();

   /**
    * Instances are made only through init(File, String, int), which stores the new manager as the
    * base class singleton.
    */
   protected MerkzettelManager() {
   }

   // Records a bookmark as pending for adding to (or removing from) the platform.
   public static void addBookmarkToPlatformPending(Bookmark bookmark, boolean add) {
      // Both lists are read fresh from preferences on each call; nothing is cached between calls.
      JSONArray itemsToAdd = getItemsToAdd();
      JSONArray itemsToRemove = getItemsToRemove();
      JSONObject item = bookmarkToJson(bookmark);

      // Entries match on document, page and "article", which bookmarkToJson sets to "-1" for page
      // bookmarks, so a page bookmark and an article bookmark on the same page stay separate
      // entries.
      int addIdx = -1;
      for(int i = 0; i < itemsToAdd.length(); i++) {
         JSONObject existing = itemsToAdd.optJSONObject(i);
         if(existing != null && existing.optInt("document") == item.optInt("document") && existing.optInt("page") == item.optInt("page") && existing.optString("article").equals(item.optString("article"))) {
            addIdx = i;
            break;
         }
      }

      int removeIdx = -1;
      for(int i = 0; i < itemsToRemove.length(); i++) {
         JSONObject existing = itemsToRemove.optJSONObject(i);
         if(existing != null && existing.optInt("document") == item.optInt("document") && existing.optInt("page") == item.optInt("page") && existing.optString("article").equals(item.optString("article"))) {
            removeIdx = i;
            break;
         }
      }

      boolean addChanged = false;
      boolean removeChanged = false;
      // An add cancels a pending removal of the same item and a removal cancels a pending add.
      // Example: removing and then re-adding document 5, page 3 first puts the item into
      // itemsToRemove; the second call puts it into itemsToAdd and blanks its slot in
      // itemsToRemove.
      if(add) {
         if(addIdx == -1) {
            itemsToAdd.put(item);
            addChanged = true;
         }

         if(removeIdx != -1) {
            try {
               // The slot is set to null instead of being removed; null slots are dropped when the
               // list is compacted below.
               itemsToRemove.put(removeIdx, null);
               removeChanged = true;
            } catch (JSONException e) {
            }
         }
      } else {
         if(removeIdx == -1) {
            itemsToRemove.put(item);
            removeChanged = true;
         }

         if(addIdx != -1) {
            try {
               itemsToAdd.put(addIdx, null);
               addChanged = true;
            } catch (JSONException e) {
            }
         }
      }

      // A repeated request for an item already pending changes neither list, so nothing is
      // written.
      if(addChanged || removeChanged) {
         // The same file and mode are used for every read and write of the pending and platform
         // lists.
         SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
         if(addChanged) {
            // Only JSONObject entries are copied, which drops the slots nulled above.
            JSONArray compacted = new JSONArray();
            for(int i = 0; i < itemsToAdd.length(); i++) {
               JSONObject existing = itemsToAdd.optJSONObject(i);
               if(existing != null) {
                  compacted.put(existing);
               }
            }
            editor.putString("itemsToAdd", compacted.toString());
         }

         if(removeChanged) {
            JSONArray compacted = new JSONArray();
            for(int i = 0; i < itemsToRemove.length(); i++) {
               JSONObject existing = itemsToRemove.optJSONObject(i);
               if(existing != null) {
                  compacted.put(existing);
               }
            }
            editor.putString("itemsToRemove", compacted.toString());
         }

         // commit writes synchronously, so a task queued right after this call reads the updated
         // lists.
         editor.commit();
      }
   }

   /**
    * Does nothing when no bookmarks URL is configured. Otherwise it either updates at once or
    * starts a new Timer that runs the update task once after 60000 ms, one minute.
    */
   static void scheduleUpdate(MerkzettelManager manager, boolean immediately) {
      if(getBookmarksUrl() != null && getBookmarksUrl().length() != 0) {
         if(immediately) {
            manager.update();
         } else {
            (new Timer()).schedule(new MerkzettelUpdateTimerTask(manager), 60000L);
         }
      }
   }

   /**
    * Turns the URL-encoded last part of an article file name back into the article id, e.g. "x+y"
    * becomes "x y"; if UTF-8 were unsupported the input comes back unchanged.
    */
   public static String decodeStringWithFallback(String value) {
      try {
         value = URLDecoder.decode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }

      return value;
   }

   static void notifyListeners(MerkzettelManager manager, Bookmark bookmark) {
      // Listeners are called while the map's lock is held; because the loop walks a copy, a
      // callback that adds or removes a listener on the same thread does not disturb the
      // iteration.
      synchronized(manager.listeners) {
         ArrayList<MerkzettelManagerListener> copy = new ArrayList<>();
         for(MerkzettelManagerListener listener : manager.listeners.keySet()) {
            copy.add(listener);
         }

         for(MerkzettelManagerListener listener : copy) {
            listener.bookmarkUpdated(bookmark);
         }
      }
   }

   /**
    * Builds an article file name: a leading dot, then group, document, date and page in base 36,
    * then the URL-encoded article id, all joined by underscores. Example: (10, 100, 0, 3, "x y")
    * gives ".a_2s_0_3_x+y". createBookmark expects exactly these five parts after the dot.
    */
   public static String genFileName(int groupId, int documentId, long date, int page, String articleId) {
      try {
         articleId = URLEncoder.encode(articleId, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }

      return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(groupId, 36), Integer.toString(documentId, 36), Long.toString(date, 36), Integer.toString(page, 36), articleId);
   }

   /**
    * Casts the base class singleton, which holds a MerkzettelManager once this class's init has
    * run.
    */
   public static MerkzettelManager get() {
      return (MerkzettelManager)BookmarksManager.singleton;
   }

   /**
    * Stores the context for all preference access, then initialises the base manager in the app's
    * external files directory with the name ".bookmarks" and a limit of 204800.
    */
   public static boolean init(Context context) {
      appContext = context;
      return init(context.getExternalFilesDir(null), ".bookmarks", 204800);
   }

   // Creates a local bookmark file for an item received from the platform.
   static Bookmark bookmarkFromJson(MerkzettelManager manager, JSONObject item) {
      // Items whose "articleStr" is "-1" create no file and yield null.
      Bookmark bookmark = null;
      String articleId = item.optString("articleStr");
      if(!articleId.equals("-1")) {
         int documentId = item.optInt("document");
         int page = item.optInt("page");
         // "issueDict" is the issue object the fetch task attaches to each item; it supplies the
         // group id and the release timestamp.
         int groupId = item.optJSONObject("issueDict").optInt("groupId");
         long releaseDate = item.optJSONObject("issueDict").optLong("release_date_full_ts");

         // Strip the time of day from the release date
         try {
            // The timestamp is in seconds. Formatting it as dd/MM/yy and parsing it back gives
            // midnight of that day in the default time zone, so a time of 14:30 becomes 00:00 of
            // the same day and the file name matches one built from a date without a time.
            Date date = new Date(1000L * releaseDate);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            releaseDate = format.parse(format.format(date)).getTime();
         } catch (ParseException e) {
         }

         File file;
         // A non-empty id gets an article file in the version-2 layout (int 2, then the id) that
         // createBookmark recognises; an empty id gets an empty page file, which isValid treats as
         // invalid, so its thumbnail is downloaded later.
         if(!articleId.isEmpty()) {
            file = new File(manager.mDir, genFileName(groupId, documentId, releaseDate, page, articleId));
            FileOutputStream fileStream = null;
            DataOutputStream dataStream = null;

            try {
               fileStream = new FileOutputStream(file);
               dataStream = new DataOutputStream(fileStream);
               dataStream.writeInt(2);
               dataStream.writeUTF(articleId);

               try {
                  fileStream.close();
                  dataStream.close();
               } catch (Throwable e) {
               }
            } catch (Throwable e) {
               try {
                  fileStream.close();
                  dataStream.close();
               } catch (Throwable e1) {
               }

               // When writing fails the file is dropped and no bookmark is created for this item.
               file = null;
            }
         } else {
            file = new File(manager.mDir, BookmarksManager.genFileName(groupId, documentId, releaseDate, page));

            try {
               file.createNewFile();
            } catch (IOException e) {
            }
         }

         if(file != null) {
            // createBookmark picks the bookmark type from the file's name and content; the caller
            // adds the result to mBookmarks.
            bookmark = manager.createBookmark(file);
         }
      }

      return bookmark;
   }

   /**
    * Queued on the shared executor. A null bookmark makes the task post only the additions already
    * pending.
    */
   private void pushAddBookmark(Bookmark bookmark) {
      (new AddBookmarksTask(bookmark)).executeOnExecutor(executor, new Void[0]);
   }

   /**
    * Page bookmarks are stored with article "-1" and, as the platform lists them, an empty
    * "articleStr". Any exception, including one from a null bookmark, makes the result null.
    */
   private static JSONObject bookmarkToJson(Bookmark bookmark) {
      // The key set built here is what the matching in addBookmarkToPlatformPending, mergeItems
      // and the tasks relies on.
      JSONObject item = new JSONObject();

      try {
         item.put("document", bookmark.getIssueId());
         item.put("page", bookmark.getPageIdx());
         if(bookmark instanceof ArticleBookmark) {
            item.put("article", ((ArticleBookmark)bookmark).getArticleId());
         } else {
            item.put("article", "-1");
         }
         // The pending lists are merged with the platform list under its key.
         item.put("articleStr", bookmark instanceof ArticleBookmark ? item.get("article") : "");
      } catch (Throwable e) {
         item = null;
      }

      return item;
   }

   // Platform items with pending additions merged in and pending removals taken out.
   private synchronized JSONArray getPlatformItems() {
      // With nothing stored, no remote list was ever fetched; the result is then empty, and
      // pending additions are not merged in.
      String stored = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("platformItems", null);
      JSONArray result;
      if(stored != null) {
         JSONArray platformItems;
         try {
            platformItems = new JSONArray(stored);
         } catch (JSONException e) {
            // Text that does not parse, including the "" the fetch task stores for a non-array
            // reply, counts as an empty remote list, and pending additions are still merged in.
            platformItems = new JSONArray();
         }

         JSONArray itemsToAdd = getItemsToAdd();
         JSONArray itemsToRemove = getItemsToRemove();
         // Additions are merged first and removals subtracted after, so an item present in both
         // pending lists ends up absent.
         result = subtractItems(mergeItems(platformItems, itemsToAdd), itemsToRemove);
      } else {
         result = new JSONArray();
      }

      return result;
   }

   /**
    * Locks the class object, not the instance lock the tasks use. A missing or unparseable value
    * gives an empty array, so callers never get null.
    */
   private static synchronized JSONArray getItemsToAdd() {
      String stored = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("itemsToAdd", null);
      JSONArray items;
      if(stored != null) {
         try {
            items = new JSONArray(stored);
         } catch (JSONException e) {
            items = new JSONArray();
         }
      } else {
         items = new JSONArray();
      }

      return items;
   }

   /**
    * Same handling as getItemsToAdd, for the removal list.
    */
   private static synchronized JSONArray getItemsToRemove() {
      String stored = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("itemsToRemove", null);
      JSONArray items;
      if(stored != null) {
         try {
            items = new JSONArray(stored);
         } catch (JSONException e) {
            items = new JSONArray();
         }
      } else {
         items = new JSONArray();
      }

      return items;
   }

   /**
    * The URL is the "Bookmarks" parameter of the app state's main JSON; it is null until the app,
    * its state and that JSON exist. Every network path and scheduleUpdate check it for null and
    * for being empty.
    */
   private static String getBookmarksUrl() {
      if(App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null) {
         return App.get().getState().getMainJSON().getParameters().get("Bookmarks");
      }

      return null;
   }

   /**
    * Copies the non-null objects of items, then appends each addition whose document, page and
    * "articleStr" match none of the original items. Additions are checked only against items, not
    * against each other.
    */
   private static JSONArray mergeItems(JSONArray items, JSONArray additions) {
      JSONArray result = new JSONArray();

      for(int i = 0; i < items.length(); i++) {
         JSONObject item = items.optJSONObject(i);
         if(item != null) {
            result.put(item);
         }
      }

      for(int i = 0; i < additions.length(); i++) {
         JSONObject addition = additions.optJSONObject(i);
         if(addition != null) {
            boolean found = false;

            for(int j = 0; j < items.length(); j++) {
               JSONObject item = items.optJSONObject(j);
               if(item != null && addition.optInt("document") == item.optInt("document") && addition.optInt("page") == item.optInt("page") && addition.optString("articleStr").equals(item.optString("articleStr"))) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               result.put(addition);
            }
         }
      }

      return result;
   }

   /**
    * Keeps each non-null item that no removal matches on document, page and "articleStr".
    */
   private static JSONArray subtractItems(JSONArray items, JSONArray removals) {
      JSONArray result = new JSONArray();

      for(int i = 0; i < items.length(); i++) {
         JSONObject item = items.optJSONObject(i);
         if(item != null) {
            boolean found = false;

            for(int j = 0; j < removals.length(); j++) {
               JSONObject removal = removals.optJSONObject(j);
               if(removal != null && item.optInt("document") == removal.optInt("document") && item.optInt("page") == removal.optInt("page") && item.optString("articleStr").equals(removal.optString("articleStr"))) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               result.put(item);
            }
         }
      }

      return result;
   }

   /**
    * The listener is held weakly, so the caller must keep its own reference for as long as it
    * wants callbacks.
    */
   public synchronized void addListener(MerkzettelManagerListener listener) {
      synchronized(this.listeners) {
         this.listeners.put(listener, null);
      }
   }

   /**
    * Returns null when the article is null, when the manager has not loaded its list, or when the
    * file cannot be written.
    */
   public Bookmark addMerkzettel(Article article, int groupId, Date date) {
      ArticleBookmark bookmark = null;
      if(article != null && this.mBookmarks != null) {
         Integer documentId = article.getPdfDocumentId();
         DocBookmarks docBookmarks;
         // Bookmarks are also grouped per document; the group for this document is reused, or
         // created and registered on first use.
         if(this.mBookmarksByDoc.containsKey(documentId)) {
            docBookmarks = this.mBookmarksByDoc.get(documentId);
         } else {
            docBookmarks = new DocBookmarks(this, groupId, article.getPdfDocumentId(), date);
            this.mBookmarksByDoc.put(article.getPdfDocumentId(), docBookmarks);
         }

         // date must be non-null, since its millisecond value becomes the date part of the name.
         String fileName = genFileName(groupId, article.getPdfDocumentId(), date.getTime(), article.getPage(), article.getArticleId());
         File file = new File(this.mDir, fileName);
         FileOutputStream fileStream = null;
         DataOutputStream dataStream = null;

         try {
            fileStream = new FileOutputStream(file);
            dataStream = new DataOutputStream(fileStream);
            // Article.save writes the layout that createBookmark reads back as version 3.
            article.save(dataStream);

            try {
               fileStream.close();
               dataStream.close();
            } catch (Throwable e) {
            }
         } catch (Throwable e) {
            try {
               fileStream.close();
               dataStream.close();
            } catch (Throwable e1) {
            }

            file = null;
         }

         if(file != null) {
            bookmark = new ArticleBookmark(file, this);
            docBookmarks.addBookmark(bookmark);
            synchronized(this.mBookmarks) {
               // New article bookmarks go to the front of the list.
               this.mBookmarks.add(0, bookmark);
            }
         }

         // The article content is stored even when the bookmark file could not be written.
         ArticleManager.get().storeArticleContent(article, article.getJSONObject());
         // save runs before the pending entry is recorded and the task is queued; the task itself
         // also adds the item to itemsToAdd if it is missing.
         this.save();
         if(bookmark != null) {
            addBookmarkToPlatformPending(bookmark, true);
            this.pushAddBookmark(bookmark);
         }
      }

      return bookmark;
   }

   @Override
   protected Bookmark createBookmark(File file) {
      // substring(1) drops the leading dot. Names that do not split into five parts go straight to
      // the base class.
      String[] parts = file.getName().substring(1).split("_");
      boolean isArticle = false;
      if(parts != null && parts.length == 5) {
         FileInputStream fileStream = null;
         DataInputStream dataStream = null;

         try {
            fileStream = new FileInputStream(file);
            dataStream = new DataInputStream(fileStream);
            // expected stays -1 when the last part is not a base-36 number, e.g. one containing
            // '+' or '%'. Example: a last part of "1k" gives 1*36+20 = 56, and a file holding only
            // the int 56 is the single-int layout.
            int expected = -1;

            try {
               expected = Integer.parseInt(parts[4], 36);
            } catch (Throwable e) {
            }

            // Three article file layouts are accepted. The first is a single int equal to the
            // base-36 value of the last name part. The second is version 1 followed by that int.
            // The third is version 2, or 3 as Article.save writes it for addMerkzettel, followed by
            // the id string. The first test runs before the
            // version tests, so an id that parses to 1 or 2 is taken as the single-int layout only
            // when nothing follows.
            int version = dataStream.readInt();
            if(version == expected && dataStream.available() == 0) {
               isArticle = true;
            } else if(version == 1) {
               if(dataStream.readInt() == expected) {
                  isArticle = true;
               }
            } else if(version == 2 || version == 3) {
               String articleId = decodeStringWithFallback(parts[4]);
               if(dataStream.readUTF().equals(articleId)) {
                  isArticle = true;
               }
            }
         } catch (Throwable e) {
         }

         // Streams are closed after the checks; close errors are ignored.
         try {
            fileStream.close();
            dataStream.close();
         } catch (Throwable e) {
         }
      }

      if(isArticle) {
         return new ArticleBookmark(file, this);
      }

      // Files that do not match an article layout are handed to the base class.
      return super.createBookmark(file);
   }

   /**
    * True when an article bookmark with the article's document, page and article id exists; a
    * linear scan under the list lock.
    */
   public boolean hasMerkzettel(Article article) {
      if(article != null && this.mBookmarks != null) {
         int documentId = article.getPdfDocumentId();
         synchronized(this.mBookmarks) {
            for(Bookmark bookmark : this.mBookmarks) {
               if(bookmark instanceof ArticleBookmark) {
                  ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;
                  if(articleBookmark.getIssueId() == documentId && articleBookmark.getPageIdx() == article.getPage() && articleBookmark.getArticleId().equals(article.getArticleId())) {
                     return true;
                  }
               }
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Article bookmarks defer to ArticleManager, and any exception counts as invalid. A page
    * bookmark is valid when its file exists and is non-empty; otherwise it can queue a content
    * refresh, but it still returns false this time.
    */
   public boolean isValid(Bookmark bookmark, boolean updateIfInvalid) {
      if(bookmark instanceof ArticleBookmark) {
         ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;

         try {
            return ArticleManager.get().isArticleValid(articleBookmark.getArticle(), updateIfInvalid);
         } catch (Throwable e) {
            return false;
         }
      }

      File bookmarkFile = bookmark.getBookmarkFile();
      if(bookmarkFile != null && bookmarkFile.exists() && bookmarkFile.length() != 0L) {
         return true;
      }

      if(updateIfInvalid) {
         ArrayList<Bookmark> toUpdate = new ArrayList<>();
         toUpdate.add(bookmark);
         this.updateBookmarksContent(toUpdate, updateIfInvalid);
      }

      return false;
   }

   @Override
   public boolean loadData(AppState state) {
      // Reconciliation runs only when the base load succeeded.
      boolean loaded = super.loadData(state);
      if(loaded) {
         JSONArray platformItems = this.getPlatformItems();
         ArrayList<Bookmark> invalidBookmarks = new ArrayList<>();
         ArrayList<Bookmark> unknownBookmarks = new ArrayList<>();
         // Without a configured URL no reconciliation happens and no local bookmark is removed.
         if(getBookmarksUrl() != null && getBookmarksUrl().length() > 0) {
            synchronized(this.mBookmarks) {
               for(Bookmark bookmark : this.mBookmarks) {
                  boolean found = false;

                  for(int i = 0; i < platformItems.length(); i++) {
                     JSONObject item = platformItems.optJSONObject(i);
                     if(item != null) {
                        String itemArticleId = item.optString("articleStr");
                        int itemPage = item.optInt("page");
                        int itemDocumentId = item.optInt("document");
                        // Page bookmarks compare against an empty "articleStr", matching what
                        // bookmarkToJson writes for them.
                        String articleId = "";
                        if(bookmark instanceof ArticleBookmark) {
                           articleId = ((ArticleBookmark)bookmark).getArticleId();
                        }

                        if(itemDocumentId == bookmark.getIssueId() && itemArticleId.equals(articleId) && itemPage == bookmark.getPageIdx()) {
                           // Bookmarks matched remotely but invalid locally are collected for a
                           // content refresh without force.
                           if(!this.isValid(bookmark, false)) {
                              invalidBookmarks.add(bookmark);
                           }

                           found = true;
                           break;
                        }
                     }
                  }

                  if(!found) {
                     unknownBookmarks.add(bookmark);
                  }
               }
            }
         }

         // Bookmarks missing from the merged remote view are removed after the iteration ends;
         // each removal also records a pending removal, and save then queues the removal task.
         if(unknownBookmarks.size() > 0) {
            for(Bookmark bookmark : unknownBookmarks) {
               this.removeBookmark(bookmark);
            }

            this.save();
         }

         if(invalidBookmarks.size() > 0) {
            this.updateBookmarksContent(invalidBookmarks, false);
         }
      }

      return loaded;
   }

   @Override
   public Bookmark putBookmark(Bitmap bitmap, String title) {
      // Recording and pushing happen after the base class has created the bookmark.
      Bookmark bookmark = super.putBookmark(bitmap, title);
      addBookmarkToPlatformPending(bookmark, true);
      this.pushAddBookmark(bookmark);
      return bookmark;
   }

   @Override
   public boolean removeBookmark(Bookmark bookmark) {
      // Removal is recorded for the remote service but only queued in pendingRemovals; it is sent
      // on the next save.
      boolean removed = super.removeBookmark(bookmark);
      addBookmarkToPlatformPending(bookmark, false);
      this.pendingRemovals.add(bookmark);
      return removed;
   }

   /**
    * Calls update, not save, so the recorded removals are sent from itemsToRemove while
    * pendingRemovals waits for the next save. Always returns true.
    */
   public boolean removeBookmarks(List<Bookmark> bookmarks) {
      for(Bookmark bookmark : bookmarks) {
         this.removeBookmark(bookmark);
      }

      this.update();
      return true;
   }

   @Override
   public boolean removeBookmarksForDoc(int documentId) {
      boolean removed = false;
      if(this.mBookmarks == null) {
         return false;
      }

      synchronized(this.mBookmarks) {
         for(Bookmark bookmark : this.mBookmarks) {
            if(bookmark instanceof ArticleBookmark) {
               ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;
               if(articleBookmark.getIssueId() == documentId) {
                  this.removeBookmark(articleBookmark);
                  removed = true;
               }
            }
         }
      }

      return removed;
   }

   /**
    * Safe to call for a listener that was never registered; nothing changes then.
    */
   public void removeListener(MerkzettelManagerListener listener) {
      synchronized(this.listeners) {
         if(this.listeners.keySet().contains(listener)) {
            this.listeners.remove(listener);
         }
      }
   }

   /**
    * Removes in two passes: from the document's group, then from the full list, where
    * removeBookmark also records the removal for the remote service. Returns the first matching
    * bookmark, or null.
    */
   public Bookmark removeMerkzettel(Article article) {
      ArticleBookmark removed = null;
      if(article != null && this.mBookmarks != null) {
         Integer documentId = article.getPdfDocumentId();
         DocBookmarks docBookmarks;
         if(this.mBookmarksByDoc.containsKey(documentId)) {
            docBookmarks = this.mBookmarksByDoc.get(documentId);
         } else {
            docBookmarks = null;
         }

         if(docBookmarks != null) {
            Iterator<Bookmark> iterator = docBookmarks.getBookmarks().iterator();

            while(iterator.hasNext()) {
               Bookmark bookmark = iterator.next();
               if(bookmark instanceof ArticleBookmark) {
                  ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;
                  // No document check is needed here, since the group already belongs to the
                  // article's document.
                  if(articleBookmark.getArticleId().equals(article.getArticleId()) && articleBookmark.getPageIdx() == article.getPage()) {
                     iterator.remove();
                     if(removed == null) {
                        removed = articleBookmark;
                     }
                  }
               }
            }
         }

         synchronized(this.mBookmarks) {
            Iterator<Bookmark> iterator = this.mBookmarks.iterator();

            while(iterator.hasNext()) {
               Bookmark bookmark = iterator.next();
               if(bookmark instanceof ArticleBookmark) {
                  ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;
                  if(articleBookmark.getArticleId().equals(article.getArticleId()) && articleBookmark.getPageIdx() == article.getPage() && articleBookmark.getIssueId() == article.getPdfDocumentId()) {
                     iterator.remove();
                     this.removeBookmark(articleBookmark);
                     if(removed == null) {
                        removed = articleBookmark;
                     }
                  }
               }
            }
         }

         this.save();
         return removed;
      }

      return null;
   }

   @Override
   public void save() {
      super.save();
      // The task's constructor copies the list, so clearing it right after queuing does not affect
      // what the task sends.
      if(this.pendingRemovals.size() > 0) {
         (new RemoveBookmarksTask(this.pendingRemovals)).executeOnExecutor(executor, new Void[0]);
         this.pendingRemovals.clear();
      }

      // Historical issues without any bookmark left are no longer needed
      if(SWMHApp.get() != null && SWMHApp.get().getState() != null && SWMHApp.get().getState().getPdfPlaces() != null) {
         // A historical issue counts as used when any bookmark refers to its id. Groups and their
         // direct subgroups are checked, and unused issues are handed to the restore manager.
         ArrayList<PdfDocument> unusedDocuments = new ArrayList<>();
         HistoricalRestoreManager historicalRestore = SWMHApp.get().getHistoricalRestore();

         for(PdfGroup group : SWMHApp.get().getState().getPdfPlaces().getGroups()) {
            List<PdfDocument> historicalDocuments = historicalRestore.getHistoricalDocuments(group);
            if(historicalDocuments != null) {
               for(PdfDocument document : historicalDocuments) {
                  synchronized(this.mBookmarks) {
                     boolean used = false;

                     for(Bookmark bookmark : this.mBookmarks) {
                        if(bookmark.getIssueId() == document.getId()) {
                           used = true;
                        }
                     }

                     if(!used) {
                        unusedDocuments.add(document);
                     }
                  }
               }
            }

            if(group.getSubGroups() != null && group.getSubGroups().size() > 0) {
               for(PdfGroup subGroup : group.getSubGroups()) {
                  List<PdfDocument> subGroupDocuments = historicalRestore.getHistoricalDocuments(subGroup);
                  if(subGroupDocuments != null) {
                     for(PdfDocument document : subGroupDocuments) {
                        synchronized(this.mBookmarks) {
                           boolean used = false;

                           for(Bookmark bookmark : this.mBookmarks) {
                              if(bookmark.getIssueId() == document.getId()) {
                                 used = true;
                              }
                           }

                           if(!used) {
                              unusedDocuments.add(document);
                           }
                        }
                     }
                  }
               }
            }
         }

         if(unusedDocuments.size() > 0) {
            historicalRestore.clearUnusedDocuments(unusedDocuments);
         }
      }
   }

   // Sends pending changes first; fetches the platform list only when nothing is pending.
   public void update() {
      JSONArray itemsToAdd = getItemsToAdd();
      JSONArray itemsToRemove = getItemsToRemove();
      if(itemsToAdd.length() > 0) {
         // A null bookmark makes the task post only what is already pending.
         this.pushAddBookmark(null);
      }

      if(itemsToRemove.length() > 0) {
         (new RemoveBookmarksTask(null)).executeOnExecutor(executor, new Void[0]);
      }

      // A fetch starts only when nothing is pending, a URL is configured and no fetch is running.
      // The add and remove tasks request another update when done, so a fetch follows once both
      // lists are empty.
      if(itemsToAdd.length() == 0 && itemsToRemove.length() == 0 && getBookmarksUrl() != null && getBookmarksUrl().length() != 0 && this.fetchTask == null) {
         this.fetchTask = new FetchPlatformBookmarksTask();
         this.fetchTask.executeOnExecutor(executor, new Void[0]);
      }
   }

   /**
    * Article bookmarks are refreshed through ArticleManager. Page bookmarks without a non-empty
    * file look for a remote item with the same document and page, an empty "articleStr" and a
    * "thumb" URL. Thumbnails are keyed by URL, so two bookmarks with the same URL keep only the
    * later one.
    */
   public void updateBookmarksContent(Collection<Bookmark> bookmarks, boolean force) {
      ArrayList<Article> articles = new ArrayList<>();
      ArrayList<Bookmark> pageBookmarks = new ArrayList<>();

      for(Bookmark bookmark : bookmarks) {
         if(bookmark instanceof ArticleBookmark) {
            articles.add(((ArticleBookmark)bookmark).getArticle());
         } else {
            pageBookmarks.add(bookmark);
         }
      }

      if(articles.size() > 0) {
         ArticleManager.get().updateArticles(articles, force);
      }

      if(pageBookmarks.size() > 0) {
         HashMap<String, Bookmark> thumbnails = new HashMap<>();
         JSONArray platformItems = this.getPlatformItems();

         for(Bookmark bookmark : pageBookmarks) {
            File bookmarkFile = bookmark.getBookmarkFile();
            if(bookmarkFile != null && bookmarkFile.exists() && bookmarkFile.length() > 0L) {
               continue;
            }

            int issueId = bookmark.getIssueId();
            int pageIdx = bookmark.getPageIdx();

            for(int i = 0; i < platformItems.length(); i++) {
               JSONObject item = platformItems.optJSONObject(i);
               if(item != null) {
                  String articleId = item.optString("articleStr");
                  int documentId = item.optInt("document");
                  int page = item.optInt("page");
                  if(documentId == issueId && articleId.equals("") && page == pageIdx) {
                     // A missing "thumb" key gives null, which is skipped like an empty URL.
                     String thumbUrl = item.optString("thumb", null);
                     if(thumbUrl != null && thumbUrl.length() > 0) {
                        thumbnails.put(thumbUrl, bookmark);
                        break;
                     }
                  }
               }
            }
         }

         if(thumbnails.size() > 0) {
            (new ThumbnailDownloadTask(thumbnails.entrySet())).executeOnExecutor(executor, new Void[0]);
         }
      }
   }

   /**
    * Each call makes a new manager and replaces the base class singleton; the result is whatever
    * initInternal returns.
    */
   public static boolean init(File dir, String name, int limit) {
      return (BookmarksManager.singleton = new MerkzettelManager()).initInternal(dir, name, limit);
   }

   /**
    * Same lookup as hasMerkzettel(Article), but with the key values given directly.
    */
   public boolean hasMerkzettel(int documentId, int page, String articleId) {
      if(this.mBookmarks == null) {
         return false;
      }

      synchronized(this.mBookmarks) {
         for(Bookmark bookmark : this.mBookmarks) {
            if(bookmark instanceof ArticleBookmark) {
               ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;
               if(articleBookmark.getIssueId() == documentId && articleBookmark.getPageIdx() == page && articleBookmark.getArticleId().equals(articleId)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Called on the main thread for each page bookmark whose thumbnail was downloaded and stored.
    */
   public interface MerkzettelManagerListener {
      void bookmarkUpdated(Bookmark bookmark);
   }

   // Downloads page thumbnails and stores them scaled to the bookmark size.
   private class ThumbnailDownloadTask extends AsyncTask<Void, Bookmark, Void> {
      /**
       * Thumbnail URL mapped to the page bookmark whose file receives the image.
       */
      private Collection<Map.Entry<String, Bookmark>> thumbnails;

      public ThumbnailDownloadTask(Collection<Map.Entry<String, Bookmark>> thumbnails) {
         this.thumbnails = thumbnails;
      }

      @Override
      protected Void doInBackground(Void... params) {
         if(this.thumbnails != null && this.thumbnails.size() != 0) {
            for(Map.Entry<String, Bookmark> entry : this.thumbnails) {
               Bookmark bookmark = entry.getValue();
               File bookmarkFile = bookmark.getBookmarkFile();
               boolean downloaded;

               try {
                  // The image is downloaded straight into the bookmark file, then decoded from it;
                  // if decoding fails, the exception is handled below as a failed download.
                  if(HttpHelper.downloadFile(entry.getKey(), bookmarkFile).commStatusOk()) {
                     Bitmap bitmap = BitmapFactory.decodeFile(bookmarkFile.getAbsolutePath());
                     // Width starts at the bookmark page width and is then scaled to keep the
                     // aspect ratio at the fixed bookmark height. Example: a 600x800 image with a
                     // height of 200 px gives width 600*200/800 = 150.
                     int width = App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
                     if(bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                        width = bitmap.getWidth() * App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight) / bitmap.getHeight();
                     }

                     Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight), true);
                     FileOutputStream stream = new FileOutputStream(bookmarkFile);
                     // The scaled PNG overwrites the downloaded original in the same file.
                     scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
                     stream.flush();
                     stream.close();
                     bitmap.recycle();
                     scaled.recycle();
                     downloaded = true;
                  } else {
                     // A failed download leaves an empty file, which isValid treats as invalid, so
                     // a later refresh tries again.
                     if(bookmarkFile.exists()) {
                        bookmarkFile.delete();
                     }

                     bookmarkFile.createNewFile();
                     downloaded = false;
                  }
               } catch (Exception e) {
                  try {
                     if(bookmarkFile.exists()) {
                        bookmarkFile.delete();
                     }

                     bookmarkFile.createNewFile();
                  } catch (IOException e1) {
                  }

                  downloaded = false;
               }

               if(downloaded) {
                  // publishProgress hands the bookmark to onProgressUpdate on the main thread,
                  // where listeners are told.
                  this.publishProgress(new Bookmark[]{bookmark});
               }
            }
         }

         return null;
      }

      @Override
      protected void onProgressUpdate(Bookmark... bookmarks) {
         super.onProgressUpdate(bookmarks);
         if(bookmarks != null && bookmarks.length > 0) {
            for(Bookmark bookmark : bookmarks) {
               notifyListeners(MerkzettelManager.this, bookmark);
            }
         }
      }
   }

   // Deletes the pending removals on the platform.
   private class RemoveBookmarksTask extends AsyncTask<Void, Void, Platform.PlatformResult> {
      /**
       * Its own copy of the bookmarks passed in, so the caller can clear its list.
       */
      private List<Bookmark> bookmarks = new ArrayList<>();

      public RemoveBookmarksTask(Collection<Bookmark> bookmarks) {
         if(bookmarks != null && bookmarks.size() > 0) {
            this.bookmarks.addAll(bookmarks);
         }
      }

      @Override
      protected Platform.PlatformResult doInBackground(Void... params) {
         Settings settings = Settings.get();
         Platform.PlatformResult result = null;
         if(settings != null) {
            String url = getBookmarksUrl();
            String appId = Settings.get().getAppId();
            if(url != null && url.length() != 0 && appId != null && appId.length() != 0) {
               String ids = "";
               // The instance lock keeps the merge of pending removals and its write-back apart
               // from the add and fetch steps that hold the same lock.
               synchronized(MerkzettelManager.this) {
                  JSONArray itemsToRemove = getItemsToRemove();
                  SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                  String stored = preferences.getString("platformItems", null);
                  JSONArray platformItems;
                  if(stored != null) {
                     try {
                        platformItems = new JSONArray(stored);
                     } catch (JSONException e) {
                        platformItems = null;
                     }
                  } else {
                     platformItems = null;
                  }

                  for(int i = 0; i < itemsToRemove.length(); i++) {
                     JSONObject item = itemsToRemove.optJSONObject(i);
                     // Entries made by bookmarkToJson carry no "id". The platform id is looked up
                     // in the last fetched list by document, page and "articleStr".
                     int id = item.optInt("id", -1);
                     if(id == -1 && platformItems != null) {
                        for(int j = 0; j < platformItems.length(); j++) {
                           JSONObject platformItem = platformItems.optJSONObject(j);
                           if(platformItem != null && platformItem.optInt("document") == item.optInt("document") && platformItem.optInt("page") == item.optInt("page") && platformItem.optString("articleStr").equals(item.optString("articleStr"))) {
                              id = platformItem.optInt("id", -1);
                              break;
                           }
                        }
                     }

                     if(id != -1) {
                        // Ids collect with a trailing comma, e.g. "12,15,", which is cut off
                        // before posting.
                        ids = ids + Integer.toString(id) + ",";
                     }
                  }

                  // Bookmarks whose removal is already recorded are skipped, so their id is not
                  // sent twice.
                  if(this.bookmarks != null) {
                     for(int i = 0; i < this.bookmarks.size(); i++) {
                        Bookmark bookmark = this.bookmarks.get(i);
                        int id = -1;
                        String articleId = "";
                        int issueId = bookmark.getIssueId();
                        int pageIdx = bookmark.getPageIdx();
                        if(bookmark instanceof ArticleBookmark) {
                           articleId = ((ArticleBookmark)bookmark).getArticleId();
                        }

                        boolean pending = false;
                        for(int j = 0; j < itemsToRemove.length(); j++) {
                           JSONObject item = itemsToRemove.optJSONObject(j);
                           if(issueId == item.optInt("document") && pageIdx == item.optInt("page") && articleId.equals(item.optString("articleStr"))) {
                              pending = true;
                              break;
                           }
                        }

                        if(platformItems != null && !pending) {
                           for(int j = 0; j < platformItems.length(); j++) {
                              JSONObject platformItem = platformItems.optJSONObject(j);
                              if(platformItem != null && platformItem.optInt("document") == issueId && platformItem.optInt("page") == pageIdx && platformItem.optString("articleStr").equals(articleId)) {
                                 id = platformItem.optInt("id", -1);
                                 break;
                              }
                           }
                        }

                        if(id != -1) {
                           ids = ids + Integer.toString(id) + ",";
                           // Bookmarks with a known id join the recorded removals, so they are
                           // sent again if this request fails.
                           itemsToRemove.put(bookmarkToJson(bookmark));
                        }
                     }
                  }

                  // If no id was found for any entry, the recorded removals are discarded, because
                  // none of them can be deleted remotely; returning null leads to a one-minute
                  // delayed update.
                  if(ids.length() == 0) {
                     SharedPreferences.Editor editor = preferences.edit();
                     editor.putString("itemsToRemove", null);
                     editor.commit();
                     return null;
                  }

                  SharedPreferences.Editor editor = preferences.edit();
                  // Written back so the merged list survives a failed request.
                  editor.putString("itemsToRemove", itemsToRemove.toString());
                  editor.commit();
               }

               String idList = ids.substring(0, ids.length() - 1);
               HashMap<String, String> postParams = new HashMap<>();
               postParams.put("action", "del");
               postParams.put("appid", appId);
               postParams.put("ids", idList);
               result = new Platform.PlatformResult();

               try {
                  HttpHelper.Response<String> response = HttpHelper.RequestPost(url, postParams);
                  if(response.httpOK()) {
                     String content = response.getContent();
                     // A "status" of "ok", in any case, clears the whole removal list.
                     if((new JSONObject(content)).getString("status").equalsIgnoreCase("ok")) {
                        result.result = Boolean.TRUE;
                        synchronized(MerkzettelManager.this) {
                           SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                           editor.putString("itemsToRemove", null);
                           editor.commit();
                           return result;
                        }
                     }

                     // Any other status keeps the list for the next attempt.
                     result.result = Boolean.FALSE;
                     return result;
                  }

                  // A non-OK HTTP reply marks a communication failure and keeps the list.
                  result.comStatus = false;
                  return result;
               } catch (Exception e) {
                  result.comStatus = false;
                  result.result = null;
               }
            } else {
               result = null;
            }
         }

         return result;
      }

      @Override
      protected void onPostExecute(Platform.PlatformResult result) {
         super.onPostExecute(result);
         if(result != null) {
            Object success = result.result;
            // Success asks for an update at once, which can send more changes or fetch the list;
            // anything else retries after a minute.
            if(success != null && (Boolean)success) {
               scheduleUpdate(MerkzettelManager.this, true);
               return;
            }
         }

         scheduleUpdate(MerkzettelManager.this, false);
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         for(Bookmark bookmark : this.bookmarks) {
            if(bookmark instanceof ArticleBookmark) {
               ArticleBookmark articleBookmark = (ArticleBookmark)bookmark;
               ArticleManager.get().removeArticleData(articleBookmark.getArticle());
            }
         }
      }
   }

   // Sends the pending additions to the platform.
   private class AddBookmarksTask extends AsyncTask<Void, Void, Platform.PlatformResult> {
      /**
       * May be null, in which case only the additions already pending are posted.
       */
      private Bookmark bookmark;

      public AddBookmarksTask(Bookmark bookmark) {
         this.bookmark = bookmark;
      }

      @Override
      protected Platform.PlatformResult doInBackground(Void... params) {
         Settings settings = Settings.get();
         Platform.PlatformResult result = null;
         if(settings != null) {
            String url = getBookmarksUrl();
            String appId = Settings.get().getAppId();
            if(url != null && url.length() != 0 && appId != null && appId.length() != 0) {
               JSONArray itemsToAdd;
               synchronized(MerkzettelManager.this) {
                  itemsToAdd = getItemsToAdd();
                  // The item counts as already pending when every key of an existing entry has an
                  // equal, non-null value in the item.
                  if(this.bookmark != null) {
                     JSONObject item = bookmarkToJson(this.bookmark);
                     boolean found = false;

                     for(int i = 0; i < itemsToAdd.length(); i++) {
                        JSONObject existing = itemsToAdd.optJSONObject(i);
                        if(existing != null) {
                           boolean same = false;
                           if(item != null) {
                              try {
                                 same = true;
                                 Iterator<String> keys = existing.keys();

                                 while(keys.hasNext()) {
                                    String key = keys.next();
                                    Object existingValue = existing.opt(key);
                                    Object value = item.opt(key);
                                    if(existingValue == null || value == null || !existingValue.equals(value)) {
                                       same = false;
                                       break;
                                    }
                                 }
                              } catch (Throwable e) {
                                 same = false;
                              }
                           }

                           if(same) {
                              found = true;
                              break;
                           }
                        }
                     }

                     if(!found) {
                        itemsToAdd.put(item);
                     }
                  }

                  SharedPreferences preferences = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                  String itemsJson = itemsToAdd.toString();
                  // "itemsToAddSending" holds the exact JSON text last posted. A task whose list
                  // matches it, ignoring case, returns without posting, so the add started by
                  // addMerkzettel and the one started by update() do not send the same list twice.
                  // The marker is removed once the request ends, whether it succeeded or not.
                  String sending = preferences.getString("itemsToAddSending", "");
                  // Nothing to send, or the same list is already being sent
                  if(itemsToAdd.length() == 0 || itemsJson.equalsIgnoreCase(sending)) {
                     return null;
                  }

                  SharedPreferences.Editor editor = preferences.edit();
                  // The merged list is written back before posting, so the item stays pending if
                  // the request fails.
                  editor.putString("itemsToAdd", itemsJson);
                  editor.putString("itemsToAddSending", itemsJson);
                  editor.commit();
               }

               HashMap<String, String> postParams = new HashMap<>();
               postParams.put("action", "add");
               postParams.put("appid", appId);

               try {
                  // The payload is a JSON object whose "bookmarks" key holds the list.
                  JSONObject payload = new JSONObject();
                  payload.putOpt("bookmarks", itemsToAdd);
                  postParams.put("bookmarks", payload.toString());
               } catch (JSONException e) {
               }

               result = new Platform.PlatformResult();

               try {
                  HttpHelper.Response<String> response = HttpHelper.RequestPost(url, postParams);
                  if(response.httpOK()) {
                     String content = response.getContent();
                     if((new JSONObject(content)).getString("status").equalsIgnoreCase("ok")) {
                        result.result = Boolean.TRUE;
                        synchronized(MerkzettelManager.this) {
                           SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                           // On success both the pending list and the sending marker are removed.
                           editor.putString("itemsToAdd", null);
                           editor.remove("itemsToAddSending");
                           editor.commit();
                        }
                     } else {
                        result.result = Boolean.FALSE;
                     }
                  } else {
                     // A non-OK HTTP reply marks a communication failure; the list stays pending.
                     result.comStatus = false;
                  }
               } catch (Exception e) {
                  result.comStatus = false;
                  result.result = null;
               }

               // A failed request clears the marker, so the next task posts the list again.
               if(!Boolean.TRUE.equals(result.result)) {
                  synchronized(MerkzettelManager.this) {
                     appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit().remove("itemsToAddSending").commit();
                  }
               }
            }
         }

         return result;
      }

      @Override
      protected void onPostExecute(Platform.PlatformResult result) {
         super.onPostExecute(result);
         if(result != null) {
            Object success = result.result;
            // Success asks for an update at once; otherwise, including when nothing was sent, the
            // next update runs after a minute.
            if(success != null && (Boolean)success) {
               scheduleUpdate(MerkzettelManager.this, true);
               return;
            }
         }

         scheduleUpdate(MerkzettelManager.this, false);
      }
   }

   // Fetches the bookmark list from the platform and creates missing local bookmarks.
   private class FetchPlatformBookmarksTask extends AsyncTask<Void, Void, Platform.PlatformResult> {
      FetchPlatformBookmarksTask() {
      }

      @Override
      protected Platform.PlatformResult doInBackground(Void... params) {
         // Returns null when the manager has not loaded its list or no settings exist.
         if(MerkzettelManager.this.mBookmarks != null && Settings.get() != null) {
            String url = getBookmarksUrl();
            String appId = Settings.get().getAppId();
            if(url != null && url.length() != 0 && appId != null && appId.length() != 0) {
               String listUrl = null;

               try {
                  // Requests version 2 of the list, an array of issues, each carrying its bookmark
                  // items under "mz".
                  listUrl = String.format("%s?action=list&appid=%s&v=2", url, appId);
               } catch (Throwable e) {
               }

               if(listUrl != null) {
                  Platform.PlatformResult result = new Platform.PlatformResult();

                  try {
                     HttpHelper.Response<String> response = HttpHelper.RequestGet(listUrl);
                     if(response.httpOK()) {
                        String content = response.getContent();
                        // Empty content makes charAt throw, which is handled below as a
                        // communication failure.
                        if(content.trim().charAt(0) == '[') {
                           JSONArray items = new JSONArray();
                           JSONArray issues = new JSONArray(content);
                           SparseArray<List<PdfDocument>> historicalIssues = new SparseArray<>();

                           for(int i = 0; i < issues.length(); i++) {
                              JSONObject issue = issues.optJSONObject(i);
                              if(issue != null) {
                                 // An issue without "mz" makes getJSONArray throw, which fails the
                                 // whole fetch.
                                 JSONArray issueItems = issue.getJSONArray("mz");
                                 // "mz" is removed before the issue is attached to its items, so
                                 // the stored "issueDict" does not nest the item list again.
                                 issue.remove("mz");
                                 int documentId = issue.optInt("id");
                                 int groupId = issue.optInt("groupId");
                                 if(SWMHApp.get() != null && SWMHApp.get().getState() != null && SWMHApp.get().getState().getPdfPlaces() != null) {
                                    PdfGroup group = SWMHApp.get().getState().getPdfPlaces().findGroupById(groupId);
                                    // Issues whose group is known but whose document is not are
                                    // built as historical documents and grouped by group id.
                                    if(group != null && group.getDocumentById(documentId) == null) {
                                       try {
                                          PdfDocument document = HistoricalRestoreManager.pdfDocumentFromJSON(issue, group, SWMHApp.get().getState().getPdfPlaces());
                                          if(document != null) {
                                             List<PdfDocument> documents = historicalIssues.get(groupId);
                                             if(documents == null) {
                                                documents = new ArrayList<>();
                                             }

                                             documents.add(document);
                                             historicalIssues.put(groupId, documents);
                                          }
                                       } catch (Throwable e) {
                                       }
                                    }
                                 }

                                 for(int j = 0; j < issueItems.length(); j++) {
                                    JSONObject item = issueItems.optJSONObject(j);
                                    // "issueDict" supplies group id and release date to
                                    // bookmarkFromJson; "document" is taken from the issue's "id".
                                    item.put("issueDict", issue);
                                    item.put("document", documentId);
                                    items.put(item);
                                 }
                              }
                           }

                           // New historical issues are registered, saved, and the document places
                           // are processed again so the documents can be found.
                           if(historicalIssues.size() > 0) {
                              for(int i = 0; i < historicalIssues.size(); i++) {
                                 int groupId = historicalIssues.keyAt(i);
                                 List<PdfDocument> documents = historicalIssues.get(groupId);
                                 if(documents != null && documents.size() > 0) {
                                    SWMHApp.get().getHistoricalRestore().addHistoricalIssues(documents, groupId);
                                 }
                              }

                              SWMHApp.get().getHistoricalRestore().save();
                              SWMHApp.get().processPdfPlaces(SWMHApp.get().getState());
                           }

                           result.result = Boolean.TRUE;
                           SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                           // The raw remote list is stored; pending changes are applied only when
                           // it is read through getPlatformItems.
                           editor.putString("platformItems", items.toString());
                           editor.commit();
                        } else {
                           SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                           // A reply that is not an array stores "", which getPlatformItems reads
                           // as an empty remote list.
                           editor.putString("platformItems", "");
                           editor.commit();
                           result.result = Boolean.FALSE;
                        }

                        // The merged view is used, so pending removals are not recreated locally
                        // and pending additions are not duplicated.
                        JSONArray platformItems = MerkzettelManager.this.getPlatformItems();
                        ArrayList<Bookmark> newBookmarks = new ArrayList<>();
                        synchronized(MerkzettelManager.this.mBookmarks) {
                           for(int i = 0; i < platformItems.length(); i++) {
                              JSONObject item = platformItems.optJSONObject(i);
                              if(item != null) {
                                 String itemArticleId = item.optString("articleStr");
                                 int itemDocumentId = item.optInt("document");
                                 int itemPage = item.optInt("page");
                                 boolean found = false;

                                 for(Bookmark bookmark : MerkzettelManager.this.mBookmarks) {
                                    String articleId = "";
                                    int issueId = bookmark.getIssueId();
                                    int pageIdx = bookmark.getPageIdx();
                                    if(bookmark instanceof ArticleBookmark) {
                                       articleId = ((ArticleBookmark)bookmark).getArticleId();
                                    }

                                    if(itemDocumentId == issueId && itemArticleId.equals(articleId) && itemPage == pageIdx) {
                                       found = true;
                                       break;
                                    }
                                 }

                                 // Creates the bookmark file for a remote item held nowhere
                                 // locally; items that give null are skipped.
                                 if(!found) {
                                    Bookmark bookmark = bookmarkFromJson(MerkzettelManager.this, item);
                                    if(bookmark != null) {
                                       newBookmarks.add(bookmark);
                                    }
                                 }
                              }
                           }

                           if(newBookmarks.size() > 0) {
                              // Bookmarks created from the remote list are appended at the end,
                              // while addMerkzettel inserts at the front.
                              MerkzettelManager.this.mBookmarks.addAll(newBookmarks);
                           }
                        }

                        MerkzettelManager.this.loadData();
                        return result;
                     }
                  } catch (Exception e) {
                     // Any exception, including a JSON or index error, is reported as a
                     // communication failure with no result.
                     result.comStatus = false;
                     result.result = null;
                     return result;
                  }

                  // A non-OK HTTP reply is reported as a communication failure.
                  result.comStatus = false;
                  return result;
               }
            }
         }

         // Null also covers a missing URL or app id, and onPostExecute treats it as a failure.
         return null;
      }

      @Override
      protected void onPostExecute(Platform.PlatformResult result) {
         Object success;
         // Any failure posts EV_UPDATE_FAILED; EV_UPDATE_DONE is always posted after it, and
         // clearing fetchTask lets update() start another fetch.
         if(result == null || !result.comStatus || (success = result.result) == null || !(Boolean)success) {
            EV.post(EV_UPDATE_FAILED, null);
         }

         EV.post(EV_UPDATE_DONE, null);
         MerkzettelManager.this.fetchTask = null;
      }
   }
}
