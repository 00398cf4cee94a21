/*
 * Base Android activity for the PDF reader that reads its whole configuration from the launching
 * Intent's extras in onCreate, keeps it in fields exposed through getters, and writes the same set
 * back into every Intent it starts, so activities opened from the reader get the same document,
 * preview, zoom, search and page state. It also provides shared UI helpers: a blocking progress
 * dialog and input method manager created in onCreate, a lazily built preview-mode dialog whose
 * buttons call overridable hooks, OK dialogs and a self-dismissing timed dialog. Lifecycle
 * callbacks keep a resumed flag and notify app-wide monitors, and permission results go to a
 * shared handler first.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4plib.R;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase{

	/**
	 * Intent extra keys shared by readPropertiesFromIntent and writePropertiesToIntent; the PPD
	 * templates, the secure download flag and the custom template path use literal key strings
	 * there instead.
	 */
	public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
    public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
    public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
    public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";
	public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";
	public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";
	public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
	public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";
	public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
	public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
	public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
	public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY = "PORTRAIT_FIT_WIDTH_ONLY";
	public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED = "LOCAL_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
	public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
	public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
	public static final String EXTRA_COMPANY_ID = "COMPANY_ID";
	public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
	
	public static final String TAG = PdfReaderBaseActivity.class.getSimpleName();
	public static final int CUSTOM_VIEW_PAGE_ID = -1000;
	public static final int NOT_IN_PREVIEW_MODE = -1;
	public static final int PREVIEW_MODE_ALL_PAGES = 0;
	
	private String ppdUrlTemplate = null; 
	private String ppdAkamaiUrlTemplate = null; 
	private boolean secureDownload = false;
	
	private int pdfStartPageIdx = 0;
	/**
	 * Any value of 0 or more switches isPdfPreviewMode on, including PREVIEW_MODE_ALL_PAGES.
	 */
	private int pdfMaxPreviewPages = NOT_IN_PREVIEW_MODE; //-1 == not in preview mode
	private boolean pdfLandscape50Zoom = false;
	private boolean pdfPortrait50Zoom = true;
	private boolean pdfHasMedia = false;
	private boolean pdfSendPageByEmail = true;
	private boolean serverTextSearchEnabled = true;//check if server text search is enabled
	private boolean localTextSearchEnabled = true;//check if local text search is enabled
	private boolean pdfPortraitFitWidthOnly = false;
	
	private String pdfBookmarksPreffix;
	private ProgressDialog blockingProgressDialog;
	
	private AlertDialog previewModeDialog = null;
	private String pdfTitle;
	private File articleViewHtmlTemplateDir;
	private InputMethodManager inputMethodManager;
	private int pdfGroupId = -1;
	private int pdfIssueId = -1;
	private int companyId = -1;
	private Date pdfReleaseDate = null;
	private String avCustomTemplatePath;//may be null
	private String pdfFilePath;
	private File pdfFile;
	/**
	 * Directory holding the PDF: the path itself when it is a directory, otherwise its parent; set
	 * in readPropertiesFromIntent.
	 */
	private File pdfDir;
	
	/**
	 * True between onResume and onPause; read through isResumedAux.
	 */
	private boolean resumed = false;
	/**
	 * Visible page indices taken from the launching Intent, null when the extra is absent;
	 * whatever these arrays hold when another activity is started is what that activity receives.
	 */
	protected int[] mCurrRawPagesIdx;
	protected int[] mCurrLogicalPagesIdx;
	protected int[] mCurrLogicalPagesNo;
	
	protected boolean supportsCustomAnimations() {
		return true;
	}
	
	protected void exit() {
		finish();
	}

	/**
	 * Resolved once and cached. A custom template path from the Intent wins only if that directory
	 * exists; otherwise the reader's default template directory is used. The outer null check
	 * guards the whole if/else, so later calls return the cached File even if the custom path
	 * appears afterwards.
	 */
	public File getArticleViewHtmlTemplateDir() {
		if (articleViewHtmlTemplateDir == null) 
		if (avCustomTemplatePath == null) {
			articleViewHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
		} else {
			articleViewHtmlTemplateDir = new File(avCustomTemplatePath);
			if (!articleViewHtmlTemplateDir.exists()) {
				articleViewHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
			}
		}
		return articleViewHtmlTemplateDir;
	}

	public int getCompanyId() {
		return companyId;
	}

	public int[] getCurrLogicalPageIdx() {
		return mCurrLogicalPagesIdx;
	}

	public int[] getCurrLogicalPageNo() {
		return mCurrLogicalPagesNo;
	}

	public int[] getCurrRawPageIdx() {
		return mCurrRawPagesIdx;
	}

	public String getPPDAkamaiZipUrlTemplate() {
		return ppdAkamaiUrlTemplate;
	}

	public String getPPDZipUrlTemplate() {
		return ppdUrlTemplate;
	}

	public String getPdfBookmarksPreffix() {
		return pdfBookmarksPreffix;
	}

	public File getPdfDir() {
		return pdfDir;
	}

	public File getPdfFile() {
		return pdfFile;
	}

	public String getPdfFilePath() {
		return pdfFilePath;
	}

	public int getPdfGroupId() {
		return pdfGroupId;
	}
	public boolean getPdfHasMedia() {
		return pdfHasMedia;
	}
	public int getPdfIssueId() {
		return pdfIssueId;
	}

	public boolean getPdfLandscape50Zoom() {
		return pdfLandscape50Zoom;
	}
	
	public int getPdfMaxPreviewPages() {
		return pdfMaxPreviewPages;
	}

	public boolean getPdfPortrait50Zoom() {
		return pdfPortrait50Zoom;
	}

	public boolean getPdfPortraitFitWidthOnly() {
		return pdfPortraitFitWidthOnly;
	}

	public Date getPdfReleaseDate() {
		return pdfReleaseDate;
	}

	public boolean getPdfSendPageByEmail() {
		return pdfSendPageByEmail;
	}

	public int getPdfStartPageIdx() {
		return pdfStartPageIdx;
	}

	public String getPdfTitle() {
		return pdfTitle;
	}

	/**
	 * Built on the first call and reused afterwards, so its buttons always route to the two
	 * overridable hooks below. Touches outside the dialog do not cancel it.
	 */
	public AlertDialog getPreviewModeDialog() {
		if (previewModeDialog == null) {
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setTitle(R.string.pdfPreviewModePopupTitle);
			aDialog.setMessage(R.string.pdfPreviewModePopupMsg);
			aDialog.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PdfReaderBaseActivity.this.onPreviewDialogNoThanksOptionSelected();
				}
			});
			aDialog.setPositiveButton(R.string.pdfPreviewModeBuyOpt,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PdfReaderBaseActivity.this.onPreviewDialogBuyOptionSelected();
				}
			});
			previewModeDialog = aDialog.create();
			previewModeDialog.setCanceledOnTouchOutside(false);			
		}
		return previewModeDialog;
	}
	
	/**
	 * Does nothing before onCreate has created the dialog, or when the dialog is not showing.
	 */
	public void hideBlockingProgress() {
		if (blockingProgressDialog != null && blockingProgressDialog.isShowing()) {
			blockingProgressDialog.dismiss();
		}
	}
	
	/**
	 * Relies on inputMethodManager, which onCreate sets; calling this earlier throws
	 * NullPointerException.
	 */
	public void hideKeyboard(View aView) {
		inputMethodManager.hideSoftInputFromWindow(aView.getApplicationWindowToken(), 0);
	}

	public boolean isLocalTextSearchEnabled() {
		return this.localTextSearchEnabled;
	}
	
	/**
	 * PPD mode is on when either download URL template arrived in the Intent.
	 */
	public boolean isPPDMode() {
		return this.ppdUrlTemplate != null || this.ppdAkamaiUrlTemplate != null;
	}

	public boolean isPdfBookmarksFeatureEnabled() {
		return pdfBookmarksPreffix != null;
	}

	public boolean isPdfPreviewMode() {
		return pdfMaxPreviewPages >= 0;
	}
	public boolean isResumedAux() {
		return resumed;
	}
	public boolean isSecureDownload() {
		return secureDownload;
	}
	public boolean isServerTextSearchEnabled() {
		return this.serverTextSearchEnabled;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Properties are read before the dialogs are created, so a subclass calling super.onCreate
		// can use every getter as soon as that call returns.
		readPropertiesFromIntent();
		//update UI
		blockingProgressDialog = new ProgressDialog(this);
		blockingProgressDialog.setIndeterminate(true);
		blockingProgressDialog.setCanceledOnTouchOutside(false);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismiss dialogs that are still showing so none outlives the destroyed activity's window.
		if(mToastDialog != null && mToastDialog.isShowing()){
			mToastDialog.dismiss();
		}
		if (blockingProgressDialog != null && blockingProgressDialog.isShowing()) blockingProgressDialog.dismiss();
	}


	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// The rating manager may not exist, so each pause and resume notification is guarded by a
		// null check.
		if(P4PPopupRatingManager.get() != null)
			P4PPopupRatingManager.get().onApplicationPause(this);
	}


	/**
	 * override in sub-classes
	 */
	protected void onPreviewDialogBuyOptionSelected() {
		// The default buy choice simply closes the reader; subclasses override this for other
		// behaviour.
		this.exit();
	}
	/**
	 * override in sub-classes
	 */
	protected void onPreviewDialogNoThanksOptionSelected() {		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// The shared PermissionHandler sees the result first; if it consumes the request code, the
		// result is not passed on to the superclass.
		if (PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
			return;
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if(P4PPopupRatingManager.get() != null)
			P4PPopupRatingManager.get().onApplicationResume(this);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Paired with componentStop in onStop, so the monitor sees each visible period of this
		// activity.
		GlobalAppMonitor.componentStart(this);
	}


	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);
	}


	protected void readPropertiesFromIntent() {
		Intent aIntent = this.getIntent();
		// The file path extra is required: it is turned into a File immediately, and new
		// File(null) throws NullPointerException.
		pdfFilePath = aIntent.getStringExtra(EXTRA_PDF_FILE_PATH);
		pdfFile = new File(pdfFilePath);
		if (pdfFile.isDirectory()) {
			pdfDir = pdfFile;
		} else {
			// For a bare file name with no parent, getParentFile returns null and pdfDir stays
			// null.
			pdfDir = pdfFile.getParentFile(); 
		}
		ppdUrlTemplate = aIntent.getStringExtra("ppdUrlTemplate");
		ppdAkamaiUrlTemplate = aIntent.getStringExtra("ppdAkamaiUrlTemplate");
		secureDownload = aIntent.getBooleanExtra("ppdSecureDownload", false);
		pdfTitle = aIntent.getStringExtra(EXTRA_PDF_TITLE);
		// The title is normalised to empty so callers never see null.
		if(pdfTitle == null) pdfTitle = "";
		pdfBookmarksPreffix = aIntent.getStringExtra(EXTRA_BOOKMARKS_PREFFIX);
		// Each getXxxExtra below falls back to the field's current value, so absent extras keep
		// the defaults declared on the fields.
		pdfStartPageIdx = aIntent.getIntExtra(EXTRA_PDF_START_RAW_PAGE_IDX, pdfStartPageIdx);
		pdfMaxPreviewPages = aIntent.getIntExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, pdfMaxPreviewPages);
		pdfLandscape50Zoom = aIntent.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, pdfLandscape50Zoom);
		pdfPortrait50Zoom = aIntent.getBooleanExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, pdfPortrait50Zoom);
		pdfHasMedia = aIntent.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, pdfHasMedia);
		pdfSendPageByEmail = aIntent.getBooleanExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, pdfSendPageByEmail);
		serverTextSearchEnabled = aIntent.getBooleanExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, serverTextSearchEnabled);
		localTextSearchEnabled = aIntent.getBooleanExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, localTextSearchEnabled);
		// hasExtra is checked because this default comes from a resource, not a field initializer.
		// writePropertiesToIntent always writes this key, so activities started from here use the
		// passed value rather than their own resource.
		if (aIntent.hasExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY)) {
			pdfPortraitFitWidthOnly = aIntent.getBooleanExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, false);
		} else {
			pdfPortraitFitWidthOnly = this.getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		}
		pdfGroupId = aIntent.getIntExtra(EXTRA_PDF_GROUP_ID,pdfGroupId);
		pdfIssueId = aIntent.getIntExtra(EXTRA_PDF_ISSUE_ID, pdfIssueId);
		companyId = aIntent.getIntExtra(EXTRA_COMPANY_ID, this.companyId);
		// Long.MIN_VALUE marks a missing date. writePropertiesToIntent omits the extra when the
		// date is null, so the null survives the round trip. A stamp of 0 is a real value and
		// becomes the epoch date.
		long stamp = aIntent.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
		if (stamp != Long.MIN_VALUE) {
			pdfReleaseDate = new Date(stamp);
		}
		// The result may be null; getArticleViewHtmlTemplateDir then uses the default template
		// directory.
		avCustomTemplatePath = aIntent.getStringExtra("pdfAVCustomTemplatePath");
		mCurrRawPagesIdx = aIntent.getIntArrayExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES);
		mCurrLogicalPagesIdx = aIntent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX);
		mCurrLogicalPagesNo = aIntent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO);
	}
	
	/**
	 * Shows only when not already showing, so a second call while the dialog is visible keeps the
	 * first message. A msgId of 0 means no message. The cancel listener is cleared so one left by
	 * the other overload does not fire.
	 */
	public void showBlockingProgress(int msgId) {
		if (blockingProgressDialog != null && !blockingProgressDialog.isShowing()) {
			blockingProgressDialog.setMessage(msgId == 0 ? null : getText(msgId));
			blockingProgressDialog.setOnCancelListener(null);
			blockingProgressDialog.show();
		 }
	}
	
	/**
	 * Same guard as the other overload, but installs the caller's listener. It fires when the user
	 * cancels, for example with Back, because only outside touches are disabled.
	 */
	public void showBlockingProgress(int msgId,DialogInterface.OnCancelListener listener ) {
		if (blockingProgressDialog != null && !blockingProgressDialog.isShowing()) {
			blockingProgressDialog.setOnCancelListener(listener);
			blockingProgressDialog.setMessage(msgId == 0 ? null : getText(msgId));
			blockingProgressDialog.show();
		 }
	}
	
	/**
	 * Needs the input method manager that onCreate creates, as hideKeyboard does.
	 */
	public void showKeyboard(View viewToFocus) {
		inputMethodManager.showSoftInput(viewToFocus, 0);
	}
	
	/**
	 * Zero ids leave the title or message unset, and a zero button id falls back to the platform
	 * OK label. The dialog is already shown when it is returned, so callers can only dismiss or
	 * adjust it.
	 */
	public AlertDialog showMsgOkDialog(int titleId,int messageId, int okBtnTextId, DialogInterface.OnClickListener listener) {
		//=============== CONFIRMATION
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		if (titleId != 0) aDialog.setTitle(titleId);
		if (messageId != 0) aDialog.setMessage(messageId);
		if (okBtnTextId == 0) {
			aDialog.setPositiveButton(android.R.string.ok, listener);
		} else {
			aDialog.setPositiveButton(okBtnTextId, listener);
		}
		AlertDialog ans = aDialog.create();
		ans.show();
		return ans;
	}
	
	/**
	 * String variant: null plays the role that 0 plays in the id-based overload.
	 */
	public AlertDialog showMsgOkDialog(String title,String message, String okBtnText, DialogInterface.OnClickListener listener) {
		//=============== CONFIRMATION
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		if (title != null) aDialog.setTitle(title);
		if (message != null) aDialog.setMessage(message);
		if (okBtnText == null) {
			aDialog.setPositiveButton(android.R.string.ok, listener);
		} else {
			aDialog.setPositiveButton(okBtnText, listener);
		}
		AlertDialog ans = aDialog.create();
		ans.show();
		return ans;
	}

	/**
	 * Most recent timed dialog; onDestroy dismisses it if it is still showing.
	 */
	protected AlertDialog mToastDialog = null;
	/**
	 * Shows a dialog without buttons that closes itself _durationMs after it actually appears: the
	 * OnShowListener starts a thread that sleeps and then dismisses the dialog. With 2000, the
	 * dialog closes about two seconds after it is shown. An interrupted sleep just ends the wait
	 * early.
	 */
	public AlertDialog showToastDialog(int _title, int _msg, final int _durationMs){

		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

		if(_title != 0)
			aDialog.setTitle(_title);
		if(_msg != 0)
			aDialog.setMessage(_msg);

		mToastDialog = aDialog.create();

		mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {

				new Thread()
				{
					public void run()
					{
						try
						{
							Thread.sleep(_durationMs);
						}
						catch(Throwable t)
						{
						}

						// The dismissal has to happen on the UI thread, hence runOnUiThread from
						// the sleeping thread; errors during dismissal are swallowed.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try
								{
									// Each timer closes its own dialog; the field is cleared only if no
									// newer dialog has replaced it.
									dialog.dismiss();
									if (mToastDialog == dialog)
										mToastDialog = null;
								}
								catch(Throwable t)
								{
								}
							}
						});

					}
				}.start();

			}
		});

		mToastDialog.show();

		return mToastDialog;
	}

	@Override
	public void startActivity(Intent intent) {
		// Every Intent this activity starts is stamped with the reader's full state first; extras
		// the caller set under the same keys are overwritten.
		writePropertiesToIntent(intent);
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.writePropertiesToIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Mirror of readPropertiesFromIntent, using the same keys. Null strings and arrays are written
	 * as null extras, which read back as null; the Akamai template and the release date are
	 * written only when non-null.
	 */
	protected void writePropertiesToIntent(Intent data) {
		data.putExtra(EXTRA_PDF_FILE_PATH, pdfFilePath);
		data.putExtra(EXTRA_PDF_TITLE, pdfTitle);
		data.putExtra("ppdUrlTemplate", ppdUrlTemplate);
		data.putExtra("ppdSecureDownload", this.secureDownload);
		if (ppdAkamaiUrlTemplate != null) data.putExtra("ppdAkamaiUrlTemplate", ppdAkamaiUrlTemplate);
		data.putExtra(EXTRA_BOOKMARKS_PREFFIX, pdfBookmarksPreffix);
		data.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, pdfStartPageIdx);
		data.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, pdfMaxPreviewPages);
		data.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, pdfLandscape50Zoom);
		data.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, pdfPortrait50Zoom);
		data.putExtra(EXTRA_PDF_HAS_MEDIA, pdfHasMedia);
		data.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, pdfSendPageByEmail);
		data.putExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, serverTextSearchEnabled);
		data.putExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, localTextSearchEnabled);
		data.putExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, pdfPortraitFitWidthOnly);
		data.putExtra(EXTRA_PDF_GROUP_ID, pdfGroupId);
		data.putExtra(EXTRA_PDF_ISSUE_ID, pdfIssueId);
		data.putExtra(EXTRA_COMPANY_ID, this.companyId);
		if (pdfReleaseDate != null) data.putExtra(EXTRA_PDF_RELEASE_DATE, pdfReleaseDate.getTime());
		data.putExtra("pdfAVCustomTemplatePath", avCustomTemplatePath);
		data.putExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, mCurrRawPagesIdx);
		data.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX, mCurrLogicalPagesIdx);
		data.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, mCurrLogicalPagesNo);
	}

}
