/*
 * Lifecycle callbacks keep shared state in step with what the user sees: GlobalAppMonitor's count
 * between start and stop, App's current activity and the mResumed flag between resume and pause,
 * and the rating manager's pause and resume notices. Issues are opened through the subclass's
 * openPdf, which can build its intent with preparePdfOpener. The update popup sends the user's
 * choice either back to openPdf or into a fresh download. Dialogs and delayed tasks share one
 * main-looper Handler, and the blocking progress dialog is a single reused instance.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base of the app's screens: it is the App's current activity while resumed, counts for
 * GlobalAppMonitor while started, tells the rating popup when it pauses and resumes, gets the end
 * of each App.initApp and offers the common dialogs.
 */
public abstract class P4PActivity extends AppCompatActivity implements ProgressDialogProvider
{
	/**
	 * True only between onResume and onPause; set after super.onResume and cleared before
	 * super.onPause.
	 */
	private boolean mResumed;
	/**
	 * Created on the first showBlockingProgressDialog and reused afterwards, so repeated show
	 * calls never stack dialogs.
	 */
	private ProgressDialog mBlockingProgressDialog;
	/**
	 * Bound to the main looper, so delayed dismissals and UITasks run on the UI thread whatever
	 * thread schedules them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onStart()
	{
		super.onStart();
		GlobalAppMonitor.componentStart(this);
	}

	@Override
	protected void onStop()
	{
		// Decrementing before super.onStop mirrors the increment after super.onStart, so the count
		// brackets the started span of each activity.
		GlobalAppMonitor.componentStop(this);
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mResumed = true;
		// App's current activity is set here after super.onResume and reset in onPause before
		// super.onPause, so it covers only the resumed span.
		App.get().setCurrActivity(this, true);
		// The rating manager may be absent, so each lifecycle notice checks get() for null first.
		if(P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationResume(this);
		}
	}

	@Override
	protected void onPause()
	{
		mResumed = false;
		App.get().setCurrActivity(this, false);
		if(P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationPause(this);
		}
		super.onPause();
	}

	public boolean isResumedAux()
	{
		return mResumed;
	}

	/**
	 * Called on the main thread when App.initApp has ended, with the state it loaded.
	 */
	public void onApplicationInitDone(AppState state)
	{
	}

	/**
	 * Opens the issue in the reader at the page (-1: where the reader left it).
	 */
	public abstract boolean openPdf(PdfDocument doc, int pageIdx, boolean previewOrNewGallery);

	/**
	 * The same flag is used for both new gallery and preview, so a preview always opens in a new
	 * gallery and a full issue never does.
	 */
	protected PdfReader.Opener preparePdfOpener(PdfDocument doc, int pageIdx, boolean previewOrNewGallery)
	{
		return preparePdfOpener(doc, pageIdx, previewOrNewGallery, previewOrNewGallery);
	}

	/**
	 * The reader's opener of the downloaded issue (its preview in preview mode) with the issue's
	 * extras: title, ids, release date and, for an issue loaded page by page, the PPD templates.
	 *
	 * @param rawPageIdx the page to open at, -1 for where the reader left it
	 */
	protected PdfReader.Opener preparePdfOpener(PdfDocument doc, int rawPageIdx, boolean newGallery, boolean preview)
	{
		// A preview reads the separate preview directory; a full open reads the downloaded issue's
		// directory.
		ZipDir zip = preview ? App.get().getPreviewZipDirForDoc(doc) : App.get().getZipDirForDoc(doc);
		// ZipDir serves as a directory here: the reader gets its path, and the media check below
		// looks for PdfMedia.MEDIA_FILE inside it.
		PdfReader.Opener opener = new PdfReader.Opener(this, zip.getAbsolutePath());
		Intent i = opener.getIntent();
		opener.setPdfTitle(doc.getName());
		i.putExtra(PdfReaderBaseActivity.EXTRA_PDF_START_RAW_PAGE_IDX, rawPageIdx);
		i.putExtra(PdfReaderBaseActivity.EXTRA_PDF_GROUP_ID, doc.getGroupId());
		i.putExtra(PdfReaderBaseActivity.EXTRA_PDF_ISSUE_ID, doc.getId());
		i.putExtra(PdfReaderBaseActivity.EXTRA_COMPANY_ID, C.get.COMPANY_ID);
		// The release date travels as milliseconds from getTime.
		i.putExtra(PdfReaderBaseActivity.EXTRA_PDF_RELEASE_DATE, doc.getReleaseDateFull().getTime());
		// a page bookmark's name is this prefix and the page
		String bookmark = BookmarksManager.genFileName(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime(), 0);
		// genFileName is called for page 0 and its last character is cut off, leaving the part
		// that every page's name shares. Example: a name ending in 0 for page 0 becomes the prefix
		// that page 12 extends with 12.
		i.putExtra(PdfReaderBaseActivity.EXTRA_BOOKMARKS_PREFFIX, bookmark.substring(0, bookmark.length() - 1));
		// Tells the reader whether the issue ships media content, judged only by the media file
		// existing in the issue directory.
		i.putExtra(PdfReaderBaseActivity.EXTRA_PDF_HAS_MEDIA, new File(zip, PdfMedia.MEDIA_FILE).exists());
		if(preview) {
			// Previews open with every page of the preview directory allowed.
			i.putExtra(PdfReaderBaseActivity.EXTRA_PDF_PREVIEW_MAX_PAGES, PdfReaderBaseActivity.PREVIEW_MODE_ALL_PAGES);
		}
		// The two URL templates and the secure-download flag are passed only when the directory's
		// URL is a page-by-page first-page URL; other issues open without them.
		if(PdfDocument.isPPDUrlFirstPageUrl(zip.getUrl())) {
			i.putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
			i.putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
			i.putExtra("ppdSecureDownload", App.get().isSecureDownload());
		}
		return opener;
	}

	/**
	 * Asks whether to update the issue, whose platform copy is newer than the downloaded one.
	 *
	 * @return true when the question is shown
	 */
	protected boolean issueUpdatePopupShow(P4PFragment target, final PdfDocument doc, final Object extra)
	{
		// Cancelling this dialog with back or an outside tap calls neither handler, so the issue
		// is neither updated nor opened.
		new AlertDialog.Builder(this)
				.setMessage(com.obnomex.p4plib.R.string.p4pIssueUpdateMsg)
				.setPositiveButton(com.obnomex.p4plib.R.string.p4pIssueUpdateBtn, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						issueUpdatePopupOnUpdate(doc, extra);
					}
				})
				.setNegativeButton(com.obnomex.p4plib.R.string.p4pIssueReadBtn, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						issueUpdatePopupOnOpen(doc, extra);
					}
				})
				.show();
		// Always true here; P4PFragment's wrapper gives false only when its activity is not a
		// P4PActivity.
		return true;
	}

	protected void issueUpdatePopupOnOpen(PdfDocument doc, Object extra)
	{
		// -1 opens at the page the reader last left, and false opens the full issue rather than a
		// preview.
		openPdf(doc, -1, false);
	}

	/**
	 * Drops the local copy of the issue and downloads it again.
	 */
	protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object extra)
	{
		// The archive record and the local directory are removed before downloadDoc starts a fresh
		// download of the same issue.
		App.get().archive().removeDocument(doc);
		App.get().getZipDirForDoc(doc).delete();
		App.get().downloadDoc(doc);
	}

	public AlertDialog showMsgOkDialog(int titleId, int msgId, int okId, DialogInterface.OnClickListener listener)
	{
		// A resource id of 0 becomes null, so the String overload leaves out that title or
		// message, or uses the platform OK text for the button.
		return showMsgOkDialog(titleId != 0 ? getString(titleId) : null, msgId != 0 ? getString(msgId) : null,
				okId != 0 ? getString(okId) : null, listener);
	}

	/**
	 * A null title or message is left out; a null button text is the platform's OK.
	 */
	public AlertDialog showMsgOkDialog(String title, String msg, String ok, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if(title != null) {
			b.setTitle(title);
		}
		if(msg != null) {
			b.setMessage(msg);
		}
		// The button is always present so the dialog can always be closed; a null listener just
		// lets the click dismiss it.
		b.setPositiveButton(ok != null ? ok : getString(android.R.string.ok), listener);
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog;
	}

	/**
	 * A dialog without buttons that closes itself after durationMs.
	 */
	public AlertDialog showToastDialog(int title, int msg, int durationMs)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// The ints are resource ids; 0 leaves out the title or message.
		if(title != 0) {
			b.setTitle(title);
		}
		if(msg != 0) {
			b.setMessage(msg);
		}
		final AlertDialog dialog = b.create();
		dialog.show();
		// The dismissal runs on the main looper after durationMs; the isShowing check skips a
		// dialog that was already closed by other means.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, durationMs);
		return dialog;
	}

	public void showMsgInsufficientDiskSpaceDialog(String title, String msg, String ok, DialogInterface.OnClickListener listener)
	{
		showMsgOkDialog(title, msg, ok, listener);
	}

	@Override
	public void showBlockingProgressDialog()
	{
		// Indeterminate and not cancelable, so the user cannot close it; only
		// hideBlockingProgressDialog can.
		if(mBlockingProgressDialog == null) {
			mBlockingProgressDialog = new ProgressDialog(this);
			mBlockingProgressDialog.setIndeterminate(true);
			mBlockingProgressDialog.setCancelable(false);
		}
		// Shows are not counted, so one hide call closes the dialog however many times it was
		// shown.
		if(!mBlockingProgressDialog.isShowing()) {
			mBlockingProgressDialog.show();
		}
	}

	@Override
	public void hideBlockingProgressDialog()
	{
		if(mBlockingProgressDialog != null && mBlockingProgressDialog.isShowing()) {
			mBlockingProgressDialog.dismiss();
		}
	}

	public void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the view, so a null view makes this a no-op.
		if(imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void openUrlInBrowser(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * A mail to the feedback address of the user's country (else the default one) with the app's
	 * and the device's data in the body template.
	 *
	 * @return false when no mail app is there
	 */
	public boolean launchFeedbackEmailActivity2(int appNameRes, int subjectRes, int bodyTemplateRes)
	{
		AppState state = App.get().getState();
		// The address is looked up in the main JSON's map by the settings' country code; a missing
		// state, no entry or an empty string falls back to the app's default address.
		String mail = state == null ? null : state.getMainJSON().getFeedbackEmails().get(Settings.get().getCountryCode());
		if(mail == null || mail.length() == 0) {
			mail = App.get().getDefaultFeedbackEmail();
		}
		// When C.USE_APPID is off, the App-ID slot in the body gets empty text.
		String appId = C.USE_APPID ? getString(com.obnomex.p4plib.R.string.p4pFeedbackMailAppIdTemplate, Settings.get().getAppId()) : "";
		// The body template takes six arguments in this order: full app version, OS version,
		// hardware name, feedback UDID, app name and the App-ID text.
		String body = String.format(getResources().getText(bodyTemplateRes).toString(), App.get().getAppVersionFull(),
				C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), Settings.get().getUDIDForFeedback(), getString(appNameRes), appId);
		// ACTION_SENDTO with a bare mailto: URI restricts handlers to mail apps; recipient,
		// subject and body travel as extras.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{ mail });
		i.putExtra(Intent.EXTRA_SUBJECT, getString(subjectRes));
		i.putExtra(Intent.EXTRA_TEXT, body);
		try
		{
			startActivity(i);
			return true;
		}
		catch(ActivityNotFoundException e)
		{
			// With no mail app installed, nothing is started.
			return false;
		}
	}

	/**
	 * Holds at most one entry: the main JSON's hello message, and only when it has HTML; otherwise
	 * the list is empty.
	 */
	private List<HelloMessage> helloMessages()
	{
		AppState state = App.get().getState();
		HelloMessage hello = state == null ? null : state.getMainJSON().getHelloMessageObject();
		return hello == null || hello.getHtml() == null ? new ArrayList<HelloMessage>() : Collections.singletonList(hello);
	}

	/**
	 * The latest C.INAPP_MESSAGE_MAX_HISTORY_SIZE in-app messages.
	 */
	private List<HelloMessage> inappMessages()
	{
		AppState state = App.get().getState();
		List<HelloMessage> all = state == null ? new ArrayList<HelloMessage>() : state.getMainJSON().getInAppMessages();
		// Keeps the tail of the list. Example: 12 messages with a limit of 10 keep indices 2 to
		// 11; with 4 messages, max(0, -6) is 0 and all 4 are kept.
		return all.subList(Math.max(0, all.size() - C.INAPP_MESSAGE_MAX_HISTORY_SIZE), all.size());
	}

	/**
	 * Shows the button when there is a hello message, else gives it visibilityIfNone.
	 */
	public void setupHelloMessageBtnVisibility(View container, int btnId, int visibilityIfNone)
	{
		// The messages are looked up again on each call, so visibility follows the current state.
		container.findViewById(btnId).setVisibility(helloMessages().isEmpty() ? visibilityIfNone : View.VISIBLE);
	}

	public void setupInappMessageBtnVisibility(View container, int btnId, int visibilityIfNone)
	{
		container.findViewById(btnId).setVisibility(inappMessages().isEmpty() ? visibilityIfNone : View.VISIBLE);
	}

	public void layoutShowAllHelloMessages(View anchor)
	{
		showMessages(C.HELLO_MESSAGE_DIALOG_LAYOUT, helloMessages());
	}

	public void layoutShowAllInappMessages(View anchor)
	{
		showMessages(C.INAPP_MESSAGE_DIALOG_LAYOUT, inappMessages());
	}

	/**
	 * The messages one below the other in the dialog layout (a WebView inAppMessageWebView and a
	 * close button inAppMessageCloseBtn).
	 */
	private void showMessages(int layout, List<HelloMessage> messages)
	{
		// An empty list shows nothing, so callers need not check first.
		if(messages.isEmpty()) {
			return;
		}
		StringBuilder html = new StringBuilder();
		for(HelloMessage m : messages) {
			// The HTML fragments are joined directly in list order, without any separator.
			html.append(m.getHtml());
		}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(layout);
		((WebView) dialog.findViewById(com.obnomex.p4plib.R.id.inAppMessageWebView)).loadData(html.toString(), "text/html; charset=utf-8", "utf-8");
		dialog.findViewById(com.obnomex.p4plib.R.id.inAppMessageCloseBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void runOnUIThreadDelayed(UITask task, long ms)
	{
		// There is no cancel handle, so the task runs after ms milliseconds even if the activity
		// has since paused.
		mHandler.postDelayed(task, ms);
	}
}
