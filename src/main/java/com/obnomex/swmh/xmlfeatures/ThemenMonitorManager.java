/*
 * Keeps the list of topic-monitor themes and keeps it in step with a remote service whose base URL
 * comes from the "TopicMonitor" parameter of the app state's main JSON. The list is loaded from a
 * binary ".themes" file when the manager is built and written back by saveThemes whenever it
 * changes. Public methods start AsyncTasks: doInBackground makes the HTTP calls, and the UI-thread
 * callbacks drive progress dialogs, listeners and the EV event. A full update goes through
 * UpdateAllThemesTask, which fetches the list and then hands themes to RefreshThemeArticlesTask or
 * SyncArticleIdsTask. init must run before get, and ArticleManager and SWMHApp must already be
 * available.
 */
package com.obnomex.swmh.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemenMonitorManager {

	/**
	 * Event name that dispatchThemeState posts through EV, with the Theme as payload, each time a
	 * theme finishes updating.
	 */
	public static final String EV_THEME_UPDATED = "evThemeUpdated";

	/**
	 * Singleton set by init. get returns null until init has run, and a second init replaces the
	 * instance and reloads from disk.
	 */
	private static ThemenMonitorManager instance;
	private File themesDir;
	/**
	 * Listeners are weak keys, so a listener that nothing else references can drop out without
	 * removeListener. The values are unused. Every access synchronizes on the map itself.
	 */
	private WeakHashMap<ThemenMonitorManagerListener, Void> listeners = new WeakHashMap<ThemenMonitorManagerListener, Void>();
	/**
	 * fetchThemes replaces this reference with a new list, so a list obtained earlier from
	 * getThemes can go stale.
	 */
	private List<Theme> themes;

	public static void init(String themesDirPath) {
		instance = new ThemenMonitorManager(themesDirPath);
	}

	public static ThemenMonitorManager get() {
		return instance;
	}

	/**
	 * Returns null when the app, its state or the main JSON is not yet available.
	 */
	private static String getTopicMonitorUrl() {
		if (App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null) {
			return App.get().getState().getMainJSON().getParameters().get("TopicMonitor");
		}
		return null;
	}

	/**
	 * Builds the themes folder if needed, then reads the stored themes and gives each one its
	 * locally stored articles. Any error while reading stops the load quietly and keeps the themes
	 * read up to that point.
	 */
	private ThemenMonitorManager(String themesDirPath) {
		themesDir = new File(themesDirPath);
		if (!themesDir.exists()) {
			themesDir.mkdirs();
		}
		themes = new ArrayList<Theme>();
		// Same monitor as saveThemes and fetchThemes, so a load never overlaps a write of the
		// list.
		synchronized (this) {
			themes.clear();
			DataInputStream stream = null;
			FileInputStream fis = null;
			try {
				File cfgFile = new File(themesDir, ".themes");
				if (cfgFile.exists()) {
					fis = new FileInputStream(cfgFile);
					stream = new DataInputStream(fis);
					// The file layout is an int count followed by that many Theme records, the
					// same layout saveThemes writes.
					int count = stream.readInt();
					for (int i = 0; i < count; i++) {
						Theme th = new Theme(stream);
						List<Article> articles = ArticleManager.get().getStoredArticles(th);
						th.reloadArticles(articles);
						themes.add(th);
					}
				}
			} catch (Throwable th) {

			} finally {
				// When the file does not exist, fis is null and the resulting exception is caught
				// here.
				try {
					fis.close();
					stream.close();
				} catch (Throwable th2) {

				}
			}
		}
		// ActivateMonitorTask skips its request while a matching pending flag is set, so a flag
		// left over from an earlier run is removed at startup.
		SharedPreferences prefs = SWMHApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("themenMonitorActivePending");
		edit.commit();

	}

	/**
	 * Marks the theme as updating (finished false) or not, then calls themeUpdateStarted or
	 * themeUpdated on each listener. The EV event is posted only on finished. The listeners are
	 * copied first so that a callback which removes itself on the same thread does not break the
	 * iteration.
	 */
	private void dispatchThemeState(Theme theme, boolean finished) {
		theme.setUpdating(!finished);
		synchronized (listeners) {
			ArrayList<ThemenMonitorManagerListener> copy = new ArrayList<>();
			for (ThemenMonitorManagerListener l : listeners.keySet()) {
				copy.add(l);
			}
			for (ThemenMonitorManagerListener l : copy) {
				if (finished) {
					l.themeUpdated(theme);
				} else {
					l.themeUpdateStarted(theme);
				}
			}
			if (finished) {
				EV.post(EV_THEME_UPDATED, theme);
			}
		}
	}

	/**
	 * Static counterpart of dispatchThemeState for list-level changes. It uses the same
	 * copy-before-notify pattern under the listener map's lock.
	 */
	static void notifyThemeListChanged(ThemenMonitorManager themenMonitorManager) {
		synchronized (themenMonitorManager.listeners) {
			ArrayList<ThemenMonitorManagerListener> copy = new ArrayList<>();
			for (ThemenMonitorManagerListener l : themenMonitorManager.listeners.keySet()) {
				copy.add(l);
			}
			for (ThemenMonitorManagerListener l : copy) {
				l.themeListUpdated();
			}
		}

	}

	/**
	 * Truncates ".themes" and writes the count followed by each theme. The method synchronizes on
	 * the manager, and callers that change the list call it inside the same lock. Errors are
	 * swallowed.
	 */
	private synchronized void saveThemes() {
		DataOutputStream stream = null;
		FileOutputStream fos = null;
		try {
			File cfgFile = new File(themesDir, ".themes");
			fos = new FileOutputStream(cfgFile, false);
			stream = new DataOutputStream(fos);
			stream.writeInt(themes.size());
			for (int i = 0; i < themes.size(); i++) {
				themes.get(i).save(stream);
			}
		} catch (Throwable th) {

		} finally {
			try {
				fos.close();
				stream.close();
			} catch (Throwable th2) {

			}

		}
	}

	/**
	 * Adding a listener that is already registered keeps a single entry, because listeners are map
	 * keys.
	 */
	public synchronized void addListener(ThemenMonitorManagerListener listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	/**
	 * Runs in the background and shows the provider's blocking dialog while the server delete is
	 * in progress.
	 */
	public void removeArticlesFromTheme(Theme theme, Collection<Article> articles, ProgressDialogProvider provider) {
		new RemoveArticlesTask(theme, articles, provider).execute();
	}

	public void removeListener(ThemenMonitorManagerListener listener) {
		synchronized (listeners) {
			if (listeners.keySet().contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * A single theme goes through the same varargs task as removeThemes.
	 */
	public void removeTheme(ProgressDialogProvider provider, Theme selectedTheme) {
		new RemoveThemesTask(provider).execute(selectedTheme);
	}

	public void removeThemes(ProgressDialogProvider provider, List<Theme> themes) {
		new RemoveThemesTask(provider).execute(themes.toArray(new Theme[themes.size()]));
	}

	public void update(ProgressDialogProvider progressProvider) {
		new UpdateAllThemesTask(progressProvider).execute();
	}

	/**
	 * A null theme is ignored. Otherwise only this theme's articles are refreshed; the theme list
	 * itself is not fetched again.
	 */
	public void updateTheme(Theme theme) {
		if (theme != null) {
			ArrayList<Theme> themes = new ArrayList<Theme>();
			themes.add(theme);
			new RefreshThemeArticlesTask(themes).execute();
		}

	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Theme> getThemes() {
		return themes;
	}

	/**
	 * Linear search that returns the first theme with the id, or null if there is none.
	 */
	public Theme getThemeById(int id) {
		for (Theme theme : getThemes()) {
			if (theme.getThemeId() == id) {
				return theme;
			}
		}
		return null;
	}

	public void createTheme(final String name, final String phrase, ProgressDialogProvider progressProvider,
			CreateNewThemeMonitorListener createNewThemeMonitorListener) {
		new CreateThemeTask(progressProvider, createNewThemeMonitorListener).execute(name, phrase);
	}

	/**
	 * Reloads the bought articles of every theme and reports each one as finished. It then
	 * compares whether active abos were found with the stored "themenMonitorActive" flag and
	 * starts ActivateMonitorTask only when the two differ.
	 */
	public void checkForActiveAbos(AppState app, AboModel model) {
		if (app != null && model != null) {
			if (app.getPdfPlaces() != null) {
				ArrayList<PdfDocument> docs = new ArrayList<PdfDocument>();
				for (PdfGroup group : app.getPdfPlaces().getGroups()) {
				}
				boolean activeAbosFound = false;

				for (Theme thm : themes) {
					thm.reloadBoughtArticles();
					this.dispatchThemeState(thm, true);
				}
				Collections.sort(docs, new Comparator<PdfDocument>() {
					@Override
					public int compare(PdfDocument lhs, PdfDocument rhs) {
						return rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
					}
				});
				for (PdfDocument pdf : docs) {
					activeAbosFound = true;
				}
				SharedPreferences prefs = SWMHApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				// The default is the opposite of activeAbosFound, so a missing preference always
				// counts as a mismatch. With no stored flag and activeAbosFound true, stateActive
				// is false and activation is requested.
				boolean stateActive = prefs.getBoolean("themenMonitorActive", !activeAbosFound);
				if (activeAbosFound && !stateActive) {
					new ActivateMonitorTask(true, null).execute();
					return;
				} else if (!activeAbosFound && stateActive) {
					new ActivateMonitorTask(false, null).execute();
					return;
				}
			}
		}
	}

	/**
	 * Sums the unread counts of all themes and returns 0 for an empty list.
	 */
	public int getTotalUnreadArticlesCount() {
		int count = 0;
		List<Theme> themes = getThemes();
		if (themes != null && !themes.isEmpty()) {
			for (Theme theme : themes) {
				count += theme.getUnreadArticlesCount();
			}
		}
		return count;
	}

	/**
	 * Posts action=add with name, phrase and appid. On an OK status it fetches the theme list
	 * again and reports created only if that list is non-empty. A server error that names an
	 * existing folder for the phrase is reported as alreadyExists.
	 */
	private class CreateThemeTask
			extends
				AsyncTask<String, Integer, Platform.PlatformResult<CreateThemeResult>> {
		private ProgressDialogProvider provider;
		private CreateNewThemeMonitorListener listener;

		public CreateThemeTask(ProgressDialogProvider provider, CreateNewThemeMonitorListener listener) {
			this.provider = provider;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (provider != null) {
				provider.showBlockingProgressDialog();
			}
		}

		@Override
		protected Platform.PlatformResult<CreateThemeResult> doInBackground(String... params) {
			String folderName = null;
			String phrase = null;
			// With fewer than two params, name and phrase stay null and are still put into the
			// request map.
			if (params != null && params.length >= 2) {
				folderName = params[0];
				phrase = params[1];
			}
			Platform.PlatformResult<CreateThemeResult> result = null;
			String baseurl = getTopicMonitorUrl();
			String appId = Settings.get().getAppId();
			// Without an app id the result is null, which onPostExecute reports as
			// createThemeFinished(false, false).
			if (appId == null || appId.length() == 0) {
				return result;
			}
			HashMap<String, String> args = null;
			try {
				args = new HashMap<String, String>();
				args.put("action", "add");
				args.put("name", folderName);
				args.put("phrase", phrase);
				args.put("appid", appId);

			} catch (Throwable th) {
				baseurl = null;
			}
			if (baseurl != null) {
				result = new Platform.PlatformResult<>();
				try {
					HttpHelper.Response<String> response = HttpHelper.RequestPost(baseurl, args);
					if (response.httpOK()) {
						String content = response.getContent();
						JSONObject json = new JSONObject(content);
						result.result = new CreateThemeResult();
						String status = json.optString("status", null);
						String errorMessage = json.optString("errorMessage", null);
						if (status != null && status.equalsIgnoreCase("OK")) {
							// fetchThemes also replaces and saves the manager's list, so the new
							// theme is known locally before listeners hear of it.
							Platform.PlatformResult<List<Theme>> listRes = fetchThemes(ThemenMonitorManager.this);
							if (listRes != null && listRes.comStatus && listRes.result != null
									&& listRes.result.size() > 0) {
								result.result.created = true;
								result.result.alreadyExists = false;
							} else {
								result.result.created = false;
								result.result.alreadyExists = false;
							}
						} else if (status != null && status.equalsIgnoreCase("ERROR") && errorMessage != null
								&& errorMessage.contains("for this phrase is already definied folder")) {
							result.result.created = false;
							result.result.alreadyExists = true;
						} else {
							result.result.created = false;
							result.result.alreadyExists = false;
						}
					} else {
						result.comStatus = false;
					}
				} catch (Throwable th) {
					result.comStatus = false;
					result.result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<CreateThemeResult> result) {
			super.onPostExecute(result);
			if (provider != null) {
				provider.hideBlockingProgressDialog();
			}
			// Any null result, failed communication or missing payload becomes (false, false). The
			// theme-list listeners are notified in every case.
			if (result != null && result.comStatus && result.result != null) {
				if (listener != null) {
					listener.createThemeFinished(result.result.created, result.result.alreadyExists);
				}
			} else {
				if (listener != null) {
					listener.createThemeFinished(false, false);
				}
			}
			notifyThemeListChanged(ThemenMonitorManager.this);
		}
	}

	/**
	 * Fetches the theme list with a blocking dialog, then starts the per-theme follow-up tasks for
	 * themes whose state calls for it.
	 */
	private class UpdateAllThemesTask
			extends
				AsyncTask<Void, Integer, Platform.PlatformResult<List<Theme>>> {
		private ProgressDialogProvider provider;

		public UpdateAllThemesTask(ProgressDialogProvider provider) {
			this.provider = provider;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (provider != null) {
				provider.showBlockingProgressDialog();
			}

		}

		@Override
		protected Platform.PlatformResult<List<Theme>> doInBackground(Void... params) {
			return fetchThemes(ThemenMonitorManager.this);
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<List<Theme>> result) {
			super.onPostExecute(result);
			if (provider != null) {
				provider.hideBlockingProgressDialog();
			}
			notifyThemeListChanged(ThemenMonitorManager.this);
			ArrayList<Theme> themesToUpdate = new ArrayList<Theme>();
			ArrayList<Theme> themesToRemoveDel = new ArrayList<Theme>();
			// Reads the manager's list after fetchThemes has replaced it. A theme that needs an
			// update or has no articles goes to a refresh, and otherwise it goes to the id sync if
			// needsUpdateDeleted, so it lands in at most one group. Each selected theme is marked
			// as updating at once.
			for (Theme th : ThemenMonitorManager.this.themes) {
				if (th.needsUpdate() || th.getArticles().size() == 0) {
					themesToUpdate.add(th);
					dispatchThemeState(th, false);
				} else if (th.needsUpdateDeleted()) {
					themesToRemoveDel.add(th);
					dispatchThemeState(th, false);
				}
			}
			if (themesToUpdate.size() > 0) {
				new RefreshThemeArticlesTask(themesToUpdate).execute();
			}
			if (themesToRemoveDel.size() > 0) {
				new SyncArticleIdsTask(themesToRemoveDel).execute();
			}

		}
	}

	/**
	 * Static and callable from background threads; CreateThemeTask uses it too. It requests
	 * action=list for the app id. A JSON array replaces the whole list and is saved. Any other
	 * body clears the list, saves it empty and leaves result.result null. Returns null without an
	 * app id.
	 */
	static Platform.PlatformResult<List<Theme>> fetchThemes(ThemenMonitorManager manager) {
		Platform.PlatformResult<List<Theme>> result = null;
		String baseurl = getTopicMonitorUrl();
		String appId = Settings.get().getAppId();
		if (appId == null || appId.length() == 0) {
			return result;
		}
		String url = null;
		try {
			url = String.format("%s?action=list&appid=%s", baseurl, appId);
		} catch (Throwable th) {

		}
		if (url != null) {
			result = new Platform.PlatformResult<>();
			try {
				HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
				if (response.httpOK()) {
					String content = response.getContent();
					Theme t;
					// The first non-whitespace character decides the case. An empty body makes
					// charAt throw, which is caught below as a communication failure.
					if (content.trim().charAt(0) == '[') {
						result.result = new ArrayList<Theme>();
						JSONArray all = new JSONArray(content);
						synchronized (manager) {
							for (int i = 0; i < all.length(); i++) {
								t = new Theme(all.getJSONObject(i));
								result.result.add(t);
								// Each new Theme takes its local state from the old list, which is
								// still the manager's current list at this point because the swap
								// happens after the loop.
								t.updateFromArray(manager.themes);
							}
							manager.themes = result.result;
							manager.saveThemes();
						}
					} else {
						synchronized (manager) {
							manager.themes.clear();
							manager.saveThemes();
						}
						result.result = null;
					}
				} else {
					result.comStatus = false;
				}
			} catch (Throwable th) {
				result.comStatus = false;
				result.result = null;
			}
		}
		return result;
	}

	/**
	 * Fetches the articles of each given theme in turn. The list is copied so that later changes
	 * to the caller's list do not affect the run. onPreExecute marks the first theme as updating,
	 * and each progress step marks the next one.
	 */
	private class RefreshThemeArticlesTask
			extends
				AsyncTask<Void, Theme, Platform.PlatformResult<Boolean>> {
		private List<Theme> themes;

		public RefreshThemeArticlesTask(List<Theme> themes) {
			this.themes = new ArrayList<Theme>(themes);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (themes.size() > 0) {
				dispatchThemeState(themes.get(0), false);
			}
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;
			String baseurl = getTopicMonitorUrl();
			if (params == null) {
				return result;
			}
			result = new Platform.PlatformResult<>();
			result.result = true;
			for (int i = 0; i < themes.size(); i++) {
				Theme th = themes.get(i);
				String url = null;
				try {
					// Locale.GERMAN fixes the formatting of %d. The theme's last modified date is
					// URL-encoded and passed as the timestamp when it is present.
					url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d", baseurl, th.getThemeId());
					String lastModifiedDate = th.getLastModifiedDateString();
					if (lastModifiedDate != null && lastModifiedDate.length() > 0) {
						url = url + "&timestamp=" + URLEncoder.encode(lastModifiedDate, "UTF-8");
					}
				} catch (Throwable th2) {
				}

				// Adds the selected region's group id wrapped in brackets and URL-encoded. If that
				// lookup throws, the URL is kept without it.
				try {
					url = url + "&pdf_places_id="
							+ URLEncoder.encode("[" + SWMHApp.get().getSelectedRegionPdfGroup().getGroupId() + "]");
				} catch (Throwable th3) {

				}

				if (url != null) {
					try {
						HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
						if (response.httpOK()) {
							String content = response.getContent();

							// Merges stored articles first, without duplicates by equals, then
							// adds server articles that have a PDF document and are not already
							// present. A stored article therefore wins over an equal server copy.
							JSONArray all = new JSONArray(content);
							ArrayList<Article> articles = new ArrayList<Article>();
							List<Article> currArticles = ArticleManager.get().getStoredArticles(th);
							if (currArticles != null && currArticles.size() > 0) {
								for (Article a : currArticles) {
									if (!articles.contains(a)) {
										articles.add(a);
									}
								}
							}
							for (int j = 0; j < all.length(); j++) {
								Article article = new Article(all.getJSONObject(j), th);
								if (article.getPdfDocument() != null) {
									if (!articles.contains(article)) {
										articles.add(article);
									}
								}
							}
							// The cap below applies to the list as processArticlesList returns it.
							// With 620 articles, the first 500 in that order are kept and stored.
							List<Article> processedArticles = SWMHApp.get().processArticlesList(articles);
							// keep at most 500 articles per theme
							if (processedArticles.size() > 500) {
								processedArticles = processedArticles.subList(0, Math.min(processedArticles.size(), 500));
							}
							// The theme is reloaded and the articles are stored before
							// publishProgress, so listeners that react to the progress see the new
							// articles.
							th.reloadArticles(processedArticles);
							ArticleManager.get().storeArticles(th, processedArticles, true);
							publishProgress(th);
						} else {
							result.comStatus = false;
						}
					} catch (JSONException jje) {
						result.result = false;
					} catch (Throwable th2) {
						result.comStatus = false;
						result.result = null;
					}
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Theme... values) {
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					dispatchThemeState(values[i], true);
				}
				if (values.length > 0) {
					Theme lastTh = values[values.length - 1];
					int idx = themes.indexOf(lastTh);
					if (idx != -1) {
						if (idx + 1 < themes.size()) {
							Theme next = themes.get(idx + 1);
							dispatchThemeState(next, false);
						}
					}
				}
			}
		};

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			List<Theme> deletedThemes = new ArrayList<Theme>();
			for (int i = 0; i < themes.size(); i++) {
				Theme th = themes.get(i);
				if (th.needsUpdateDeleted()) {
					deletedThemes.add(th);
					dispatchThemeState(th, false);
				} else {
					dispatchThemeState(th, true);
				}
			}
			if (deletedThemes.size() > 0) {
				new SyncArticleIdsTask(deletedThemes).execute();
			}
		}
	}

	/**
	 * Requests only the article ids of each theme (onlyid=true) and removes stored articles the
	 * server no longer lists. Unlike the refresh task, it stops at the first HTTP failure or
	 * non-JSON error.
	 */
	private class SyncArticleIdsTask extends AsyncTask<Void, Theme, Platform.PlatformResult<Boolean>> {
		private List<Theme> themes;

		public SyncArticleIdsTask(List<Theme> themes) {
			this.themes = new ArrayList<Theme>(themes);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (themes.size() > 0) {
				dispatchThemeState(themes.get(0), false);
			}
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;
			String baseurl = getTopicMonitorUrl();
			if (params == null) {
				return result;
			}
			result = new Platform.PlatformResult<>();
			result.result = true;
			for (int i = 0; i < themes.size(); i++) {
				Theme th = themes.get(i);
				String url = null;
				try {
					url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d&onlyid=true", baseurl, th.getThemeId());
				} catch (Throwable th2) {
				}
				if (url != null) {
					try {
						HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
						if (response.httpOK()) {
							String content = response.getContent();
							JSONArray all = new JSONArray(content);
							ArrayList<String> articleIds = new ArrayList<String>();

							for (int j = 0; j < all.length(); j++) {
								// Entries that are not integers read as -1 and are skipped. The
								// ids are kept as decimal strings for comparison with
								// getArticleId.
								int articleId = all.optInt(j, -1);
								if (articleId > -1) {
									articleIds.add(String.valueOf(articleId));
								}
							}
							// drop locally stored articles the server no longer lists
							List<Article> articles = ArticleManager.get().getStoredArticles(th);
							if (articles != null && articles.size() > 0) {
								ArrayList<Article> notInserver = new ArrayList<Article>();
								for (Article a : articles) {
									if (!articleIds.contains(a.getArticleId())) {
										notInserver.add(a);
									}
								}
								if (notInserver.size() > 0) {
									th.removeMissingArticles(notInserver);
									// The missing articles are removed from the theme in memory
									// and from the stored list, and the rest is written back.
									articles.removeAll(notInserver);
									ArticleManager.get().storeArticles(th, articles, false);
								}
							}

							// Published even when nothing was removed, so the progress chain still
							// moves on to the next theme.
							publishProgress(th);
						} else {
							result.comStatus = false;
							return result;
						}
					} catch (JSONException jje) {
						result.result = false;
					} catch (Throwable th2) {
						result.comStatus = false;
						result.result = null;
						return result;
					}
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Theme... values) {
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					dispatchThemeState(values[i], true);
				}
				if (values.length > 0) {
					Theme lastTh = values[values.length - 1];
					int idx = themes.indexOf(lastTh);
					if (idx != -1) {
						if (idx + 1 < themes.size()) {
							Theme next = themes.get(idx + 1);
							dispatchThemeState(next, false);
						}
					}
				}
			}
		};

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			for (int i = 0; i < themes.size(); i++) {
				Theme th = themes.get(i);
				dispatchThemeState(th, true);
			}
		}
	}

	/**
	 * When both flags are false, the theme was neither created nor reported as a duplicate.
	 */
	private class CreateThemeResult {
		public boolean created;
		public boolean alreadyExists;
	}

	/**
	 * Sends action=del for each theme. An OK status publishes the theme so that the UI thread
	 * removes it. Any other status marks the result false and goes on. An HTTP failure or
	 * exception stops the remaining themes. The list listeners are notified in every case.
	 */
	private class RemoveThemesTask
			extends
				AsyncTask<Theme, Theme, Platform.PlatformResult<Boolean>> {
		private ProgressDialogProvider provider;

		public RemoveThemesTask(ProgressDialogProvider provider) {
			this.provider = provider;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (provider != null) {
				provider.showBlockingProgressDialog();
			}

		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Theme... params) {
			Platform.PlatformResult<Boolean> result = null;
			String baseurl = getTopicMonitorUrl();
			if (params == null) {
				return result;
			}
			result = new Platform.PlatformResult<>();
			result.result = true;
			for (int i = 0; i < params.length; i++) {
				Theme th = params[i];
				String url = String.format(Locale.GERMAN, "%s?action=del&folderId=%d", baseurl, th.getThemeId());
				try {
					HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
					if (response.httpOK()) {
						String content = response.getContent();
						JSONObject all = new JSONObject(content);
						String status = all.optString("status", null);
						if (status != null && status.equalsIgnoreCase("OK")) {
							publishProgress(th);
						} else {
							result.result = false;
						}
					} else {
						result.comStatus = false;
						return result;
					}
				} catch (Throwable th2) {
					result.comStatus = false;
					result.result = null;
					return result;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			if (provider != null) {
				provider.hideBlockingProgressDialog();
			}
			notifyThemeListChanged(ThemenMonitorManager.this);
		}

		@Override
		protected void onProgressUpdate(Theme... values) {
			if (values != null) {
				// In this inner class, themes is the manager's field. Removal uses equals and is
				// saved under the manager's lock, the same lock fetchThemes uses.
				synchronized (ThemenMonitorManager.this) {
					for (int i = 0; i < values.length; i++) {
						Theme th = values[i];
						themes.remove(th);
					}
					saveThemes();
				}
			}
		};
	}

	/**
	 * Deletes the given articles from a theme on the server in a single request. On success, the
	 * theme's in-memory articles are updated from the background thread.
	 */
	private class RemoveArticlesTask
			extends
				AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {

		private ProgressDialogProvider provider;
		private Collection<Article> articles;
		private Theme theme;

		public RemoveArticlesTask(Theme theme, Collection<Article> articles, ProgressDialogProvider provider) {
			this.theme = theme;
			this.articles = articles;
			this.provider = provider;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (provider != null) {
				provider.showBlockingProgressDialog();
			}
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;
			String baseurl = getTopicMonitorUrl();
			String appId = Settings.get().getAppId();
			if (appId == null || appId.length() == 0) {
				return result;
			}
			String url = null;
			// A missing theme or an empty article collection returns null before any request is
			// made.
			if (articles == null || theme == null || articles.size() == 0) {
				return result;
			}

			String docIds = "";
			for (Article a : articles) {
				docIds = new StringBuilder().append(docIds).append(a.getArticleId()).append(",").toString();
			}
			if (docIds.length() > 0) {
				// strip the trailing comma
				docIds = docIds.substring(0, docIds.length() - 1);
				try {
					url = String.format(Locale.GERMAN, "%s?action=delitem&folderId=%d&docId=%s", baseurl, theme.getThemeId(),
							docIds);
				} catch (Throwable th) {

				}
				if (url != null) {
					result = new Platform.PlatformResult<>();
					try {
						HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
						if (response.httpOK()) {
							String content = response.getContent();
							JSONObject all = new JSONObject(content);
							String status = all.optString("status", null);
							if (status != null && status.equalsIgnoreCase("OK")) {
								result.result = true;
								theme.removeArticles(articles);
							} else {
								result.result = false;
							}
						} else {
							result.comStatus = false;
						}
					} catch (Throwable th) {
						result.comStatus = false;
						result.result = null;
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			if (provider != null) {
				provider.hideBlockingProgressDialog();
			}
			// Runs after every outcome, so the theme is always reported as finished.
			dispatchThemeState(theme, true);
		}
	}

	/**
	 * Sends the activate or deactivate request. A "themenMonitorActivePending" flag holds back a
	 * second request for the same target while one is in flight. The confirmed state is stored in
	 * "themenMonitorActive" only on an OK status.
	 */
	private class ActivateMonitorTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {
		private boolean active;
		private Date date;

		public ActivateMonitorTask(boolean active, Date date) {
			this.active = active;
			this.date = null;
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;
			String baseurl = getTopicMonitorUrl();
			String appId = Settings.get().getAppId();
			if (appId == null || appId.length() == 0) {
				return result;
			}

			SharedPreferences prefs = SWMHApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
			String url = null;
			// the same state change is already pending
			if (prefs.contains("themenMonitorActivePending") && prefs.getBoolean("themenMonitorActivePending", !active) == active) {
				return result;
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("themenMonitorActivePending", active);
			// commit writes the flag synchronously, before the network call starts.
			edit.commit();

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
			try {
				if (active) {
					url = String.format(Locale.GERMAN, "%s?action=activate&appid=%s", baseurl, appId);
				} else {
					if (date != null) {
						url = String.format(Locale.GERMAN, "%s?action=deactivate&appid=%s&date=%s", baseurl, appId,
								URLEncoder.encode(format.format(date), "UTF-8"));
					}
				}
			} catch (Throwable th) {

			}
			if (url != null) {
				result = new Platform.PlatformResult<>();
				try {
					HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
					if (response.httpOK()) {
						String content = response.getContent();
						JSONObject all = new JSONObject(content);
						String status = all.optString("status", null);
						if (status != null && status.equalsIgnoreCase("OK")) {
							result.result = true;
						} else {
							result.result = false;
						}
					} else {
						result.comStatus = false;
					}
				} catch (Exception th) {
					result.comStatus = false;
					result.result = null;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			// A null result (no app id, a skipped duplicate, or no URL built) leaves the pending
			// flag as it is. The next construction of the manager clears it.
			if (result != null) {
				SharedPreferences prefs = SWMHApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				if (result.comStatus && result.result != null && result.result) {
					edit.putBoolean("themenMonitorActive", active);
				}
				edit.remove("themenMonitorActivePending");
				edit.commit();
			}

		}

	}
}
