/*
 * Drives the PDF reader's overlay: init finds its views in the activity's layout and routes their
 * clicks, thumbnail taps and search key actions back here. The current raw page pair is kept in
 * mCurrRawPageIdx and refreshed by onPdfPageChanged, and the bookmark button's activated state
 * follows the bookmark store for the first page of that pair. Sharing renders the page, or a cut
 * rectangle, to an image file and sends it through a FileProvider URI with read permission. init
 * must run before any other call, because every view field is set there.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.search.PdfTextSearchController;

import java.io.File;
import java.util.ArrayList;

/**
 * The reader's overlay: title lines, the thumbnail strip, the search cloud and the buttons to
 * search, bookmark, cut out, share and mail the page shown. Page bookmarks are cloud bookmarks when
 * the app uses them, else local ones named by the reader's bookmarks prefix and the page.
 */
public class PdfOverlayController implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener
{
	/**
	 * The reader is fetched once, when the controller is constructed; every overlay action goes
	 * through it.
	 */
	protected final PdfReaderActivity mActivity = PdfReaderActivity.get();
	protected String mTitlePageNumberStr;
	protected String mSinglePageFormatStr;
	protected String mDoublePageFormatStr;
	protected View mOverlayOuterLayout;
	protected View mSearchOuterLayout;
	protected View mSearchOptBtn;
	protected View mBookmarkBtn;
	protected View mCutOptBtn;
	protected View mSharePageBtn;
	protected View mSharePageByEmailBtn;
	protected View mSearchCloud;
	protected EditText mSearchEdit;
	protected InputMethodManager mInputMethodManager;
	/**
	 * Raw page indexes of the page or spread shown; a first entry below 0 means no page, for which
	 * bookmarks are skipped.
	 */
	protected int[] mCurrRawPageIdx;
	protected AdapterView<ListAdapter> mThumbsList;
	protected final ThumbsAdapter mThumbsAdapter = new ThumbsAdapter();
	/**
	 * Toggled by the cut button and cleared by cutOut.
	 */
	protected boolean mCutMode;

	/**
	 * Finds and wires the overlay's views in the reader's layout.
	 *
	 * @return the overlay's root
	 */
	@SuppressWarnings("unchecked")
	protected View init()
	{
		PdfReaderActivity a = mActivity;
		mTitlePageNumberStr = a.getString(R.string.pdfTitlePageNumber);
		mSinglePageFormatStr = a.getString(R.string.pdfSinglePageFormat);
		mDoublePageFormatStr = a.getString(R.string.pdfDoublePageFormat);
		mInputMethodManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		mOverlayOuterLayout = a.findViewById(R.id.pdfOverlayLayout);
		mSearchOuterLayout = a.findViewById(R.id.pdfOverlaySearchOuterLayout);
		mSearchOptBtn = listen(R.id.pdfOverlaySearchBtn);
		mBookmarkBtn = listen(R.id.pdfOverlayBookmarkBtn);
		mCutOptBtn = listen(R.id.pdfOverlayCutBtn);
		mSharePageBtn = listen(R.id.pdfOverlaySharePageBtn);
		mSharePageByEmailBtn = listen(R.id.pdfOverlayMailPageBtn);
		// The bookmark and mail buttons appear only when the reader enables those features.
		mBookmarkBtn.setVisibility(a.isPdfBookmarksFeatureEnabled() ? View.VISIBLE : View.GONE);
		mSharePageByEmailBtn.setVisibility(a.getPdfSendPageByEmail() ? View.VISIBLE : View.GONE);
		mSearchCloud = a.findViewById(R.id.pdfSearchCloud);
		mSearchEdit = (EditText) a.findViewById(R.id.pdfSearchEdit);
		mSearchEdit.setOnEditorActionListener(this);
		PdfTextSearchController search = a.getTextSearch();
		// The search button shows only when the reader has a text search, and that search
		// controller serves as adapter and click listener of the results list.
		mSearchOptBtn.setVisibility(search == null ? View.GONE : View.VISIBLE);
		if(search != null) {
			ListView results = (ListView) a.findViewById(R.id.pdfSearchResultsList);
			results.setAdapter(search);
			results.setOnItemClickListener(search);
		}
		mThumbsList = (AdapterView<ListAdapter>) a.findViewById(R.id.pdfOverlayThumbsListView);
		mThumbsList.setAdapter(mThumbsAdapter);
		mThumbsList.setOnItemClickListener(this);
		TextView title = (TextView) a.findViewById(R.id.pdfTitle2);
		title.setText(a.getPdfTitle());
		mCurrRawPageIdx = a.getCurrRawPageIdx();
		return mOverlayOuterLayout;
	}

	private View listen(int id)
	{
		View v = mActivity.findViewById(id);
		v.setOnClickListener(this);
		return v;
	}

	protected PageThumbItemViewHolder createPageThumbItemViewHolder(View itemView)
	{
		return new PageThumbItemViewHolder(itemView);
	}

	protected SendPageByMailRequest createSendPageByMailRequest(File[] pageImgs, int[] pageNos)
	{
		return new SendPageByMailRequest(pageImgs, pageNos);
	}

	/**
	 * The label of a page or spread: the title page's name for page 1.
	 */
	public String formatThumbPageIdxText(int[] pageNo)
	{
		if(pageNo.length == 1) {
			// Page 1 alone shows the title page label. Example: {5} uses the single format with 5,
			// and {4, 5} uses the double format with 4 and 5.
			return pageNo[0] == 1 ? mTitlePageNumberStr : String.format(mSinglePageFormatStr, pageNo[0]);
		}
		return String.format(mDoublePageFormatStr, pageNo[0], pageNo[1]);
	}

	public void hideClouds()
	{
		// A click on the outer layout hides the search panel and the keyboard.
		onClick(mOverlayOuterLayout);
	}

	public void notifyDataSetChanged()
	{
		mThumbsAdapter.notifyDataSetChanged();
	}

	public boolean isCutModeActive()
	{
		return mCutMode;
	}

	/**
	 * Whether the page has a bookmark: a cloud page bookmark when the app uses them, else a local one.
	 */
	public boolean hasBookmark(int[] rawIdx)
	{
		// No page, or a negative first index, counts as unbookmarked; only the first page of a
		// spread is checked.
		if(rawIdx == null || rawIdx[0] < 0) {
			return false;
		}
		if(C.USES_CLOUD_BOOKMARKS) {
			return CloudBookmarksManager.get().hasPageBookmark(mActivity.getPdfIssueId(), rawIdx[0]);
		}
		return localBookmark(rawIdx[0]) != null;
	}

	private Bookmark localBookmark(int rawIdx)
	{
		DocBookmarks doc = BookmarksManager.get().getBookmarksByDocId(mActivity.getPdfIssueId());
		// Linear scan of the document's bookmarks, returning the first one on this page; null when
		// the document has none.
		for(int i = 0; doc != null && i < doc.getBookmarks().size(); i++) {
			if(doc.getBookmarks().get(i).getPageIdx() == rawIdx) {
				return doc.getBookmarks().get(i);
			}
		}
		return null;
	}

	/**
	 * Bookmarks the page with its image.
	 */
	public void setBookmark(int[] rawIdx)
	{
		// The page is rendered first, so its image is stored with the bookmark.
		Bitmap page = mActivity.renderPage(rawIdx[0]);
		if(C.USES_CLOUD_BOOKMARKS) {
			CloudBookmarksManager.get().setPageBookmark(mActivity.getPdfGroupId(), mActivity.getPdfIssueId(), rawIdx[0], page);
		}
		else {
			// Local bookmarks are named by the prefix plus the page index in base 36; page 40
			// gives "14".
			BookmarksManager.get().putBookmark(page, mActivity.getPdfBookmarksPreffix() + Integer.toString(rawIdx[0], 36));
		}
		mBookmarkBtn.setActivated(true);
	}

	public void unsetBookmark(int[] rawIdx)
	{
		if(C.USES_CLOUD_BOOKMARKS) {
			CloudBookmarksManager.get().unsetPageBookmark(mActivity.getPdfIssueId(), rawIdx[0]);
		}
		else if(BookmarksManager.get().removeBookmark(localBookmark(rawIdx[0]))) {
			BookmarksManager.get().save();
		}
		mBookmarkBtn.setActivated(false);
	}

	@Override
	public void onClick(View v)
	{
		if(v == mSearchOptBtn) {
			mSearchOuterLayout.setVisibility(View.VISIBLE);
			mSearchCloud.setVisibility(View.VISIBLE);
			mSearchEdit.requestFocus();
			mInputMethodManager.showSoftInput(mSearchEdit, 0);
		}
		else if(v == mBookmarkBtn) {
			// The button toggles: it removes a bookmark that is present and adds one otherwise.
			if(hasBookmark(mCurrRawPageIdx)) {
				unsetBookmark(mCurrRawPageIdx);
			}
			else {
				setBookmark(mCurrRawPageIdx);
			}
		}
		else if(v == mCutOptBtn) {
			mCutMode = !mCutMode;
			mCutOptBtn.setActivated(mCutMode);
		}
		else if(v == mSharePageBtn) {
			// Renders the current raw pages to a file; nothing is shared when rendering gives
			// null.
			File img = mActivity.renderPagesToFile(mActivity.getCurrRawPageIdx(), "page");
			if(img != null) {
				share(img);
			}
		}
		else if(v == mSharePageByEmailBtn) {
			File img = mActivity.renderPagesToFile(mActivity.getCurrRawPageIdx(), "page");
			if(img != null) {
				// Mail sends the same image, with the logical page numbers used for the subject.
				createSendPageByMailRequest(new File[]{ img }, mActivity.getCurrLogicalPageNo()).send();
			}
		}
		else if(v == mOverlayOuterLayout || v == mSearchOuterLayout) {
			// Tapping outside hides the search panel and the keyboard.
			mSearchOuterLayout.setVisibility(View.GONE);
			mActivity.hideKeyboard(mSearchEdit);
		}
	}

	/**
	 * Cuts the rectangle out of the page image and shares it; cut mode ends.
	 */
	public void cutOut(Bitmap page, Rect rect, int[] pageNo)
	{
		// Cut mode ends before the attempt, so it is off even when cropping fails.
		mCutMode = false;
		mCutOptBtn.setActivated(false);
		try
		{
			// createBitmap throws when the rectangle reaches outside the page; that error, or any
			// failure to write the file, shows the share-failed message.
			share(mActivity.writePng(Bitmap.createBitmap(page, rect.left, rect.top, rect.width(), rect.height()), "cut"));
		}
		catch(Exception e)
		{
			mActivity.showMsgOkDialog(0, R.string.pdfShareFailedMsg, 0, null);
		}
	}

	private void share(File img)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/png");
		i.putExtra(Intent.EXTRA_STREAM, uri(img));
		// The chooser's target gets read access to the content URI for this share.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mActivity.startActivity(Intent.createChooser(i, mActivity.getString(R.string.pdfOverlayShareBtn)));
	}

	private Uri uri(File f)
	{
		// The authority is the package name plus ".fileprovider", and it has to match the
		// FileProvider the app declares, or getUriForFile throws.
		return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", f);
	}

	/**
	 * A thumbnail tap opens its page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position is the raw page index, because the thumbnails list the raw pages in array
		// order.
		mActivity.selectRawPage(position, false);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// A search over the readable pages runs on the search or done action, and on any key event
		// the field passes on, such as Enter.
		if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null) {
			mActivity.getTextSearch().search(v.getText().toString(), mActivity.getReadablePageCount());
			mActivity.hideKeyboard(v);
			return true;
		}
		return false;
	}

	/**
	 * Called on each change of page.
	 */
	public void onPdfPageChanged(int[] logicalPageIdxs)
	{
		// The reader's raw indexes are read again here instead of being derived from the logical
		// indexes passed in.
		mCurrRawPageIdx = mActivity.getCurrRawPageIdx();
		if(mCurrRawPageIdx != null && mCurrRawPageIdx[0] >= 0) {
			// The strip scrolls to the page; the bookmark state is refreshed only when the feature
			// is on.
			mThumbsList.setSelection(mCurrRawPageIdx[0]);
			if(mActivity.isPdfBookmarksFeatureEnabled()) {
				mBookmarkBtn.setActivated(hasBookmark(mCurrRawPageIdx));
			}
		}
	}

	/**
	 * The strip's thumbnails: one a readable raw page.
	 */
	protected class ThumbsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Only readable pages get thumbnails, taken from the front of the raw page array.
			return mActivity.getReadablePageCount();
		}

		@Override
		public Object getItem(int position)
		{
			return mActivity.getAllPdfRawPages()[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_overlay_thumb_item, parent, false);
				// A holder is made once for each new view and kept in its tag, so recycled views
				// reuse it.
				convertView.setTag(createPageThumbItemViewHolder(convertView));
			}
			((PageThumbItemViewHolder) convertView.getTag()).setup((PdfRawPage) getItem(position), position);
			return convertView;
		}
	}

	/**
	 * A thumbnail of the strip: the page's image and label.
	 */
	public class PageThumbItemViewHolder implements PdfTileListener
	{
		public static final int THUMB_HEIGHT = 160;

		protected ImageView mThumb;
		protected TextView mPageText;
		protected PdfRawPage mRawPage;

		public PageThumbItemViewHolder(View itemView)
		{
			mThumb = (ImageView) itemView.findViewById(R.id.pdfOThumbImageView);
			mPageText = (TextView) itemView.findViewById(R.id.pdfOThumbPageTextView);
		}

		public void setup(PdfRawPage rawPage, int position)
		{
			mRawPage = rawPage;
			mPageText.setText(formatThumbPageIdxText(new int[]{ rawPage.getLogicalPageNo() }));
			// The old image is cleared first, so a recycled view does not show the previous page
			// while its tile loads.
			mThumb.setImageBitmap(null);
			// The width keeps the page's aspect ratio at a height of 160: a 600 by 800 page asks
			// for a 120 by 160 tile.
			mActivity.loadTile(new PdfTile(rawPage.getRawPageIdx(), this, true),
					Math.round(THUMB_HEIGHT * rawPage.getWidth() / rawPage.getHeight()), THUMB_HEIGHT);
		}

		@Override
		public void pdfTileReady(PdfTile tile)
		{
			// A late tile for a page this recycled holder no longer shows is dropped.
			if(mRawPage != null && tile.getRawPageIdx() == mRawPage.getRawPageIdx()) {
				mThumb.setImageBitmap(tile.getBitmap());
			}
		}
	}

	/**
	 * Sends page images by mail: subject and body from the two methods.
	 */
	public class SendPageByMailRequest
	{
		protected final File[] mPageImgs;
		protected final int[] mPageNos;

		public SendPageByMailRequest(File[] pageImgs, int[] pageNos)
		{
			mPageImgs = pageImgs;
			mPageNos = pageNos;
		}

		protected String getSubject(int[] pageNo)
		{
			return mActivity.getPdfTitle() + ", " + formatThumbPageIdxText(pageNo);
		}

		protected String getBody(int[] pageNo)
		{
			return "";
		}

		public void send()
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for(File f : mPageImgs) {
				uris.add(uri(f));
			}
			// Several images use SEND_MULTIPLE with a URI list; a single image uses SEND with one
			// URI.
			Intent i = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			// The mail MIME type steers the chooser toward mail apps.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, getSubject(mPageNos));
			i.putExtra(Intent.EXTRA_TEXT, getBody(mPageNos));
			if(uris.size() > 1) {
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			else {
				i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				mActivity.startActivity(i);
			}
			catch(Exception e)
			{
				// When no app handles the intent, or starting it fails in any other way, the
				// share-failed message is shown.
				mActivity.showMsgOkDialog(0, R.string.pdfShareFailedMsg, 0, null);
			}
		}
	}
}
