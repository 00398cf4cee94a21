package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page reader: a pager over the pages of the issue that PdfLib opens, one page an entry in
 * portrait and spreads in landscape, with the overlay, the search and custom pages that a subclass
 * adds. In preview mode only the first pdfMaxPreviewPages raw pages are shown (all with
 * PREVIEW_MODE_ALL_PAGES); reaching the last of them shows the preview dialog. In PPD mode it loads
 * the pages still missing and opens again with them. A tap on an article of a page opens it in the
 * article view.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, EvReceiver
{
	private static final String PREFS = "pdfReader";
	private static final String PREF_LAST_PAGE = "pdfReaderLastRawPage:";

	private static PdfReaderActivity sInstance;

	protected List<PdfViewPage> mPages = new ArrayList<PdfViewPage>();
	protected ViewPager mPager;
	protected PdfOverlayController mOverlayController;
	protected PdfTextSearchController mTextSearchController;
	protected PdfLib mPdfLib;
	protected PdfRawPage[] mRawPages = new PdfRawPage[0];
	protected PdfTileDiskCache mThumbCache;
	protected PagesAdapter mPagesAdapter;
	private ExecutorService mRenderer;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static PdfReaderActivity get()
	{
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sInstance = this;
		mRenderer = Executors.newSingleThreadExecutor();
		mPager = setupLayoutOnCreate();
		boolean success = loadPdf();
		mOverlayController = initOverlay();
		if(mOverlayController != null) {
			mOverlayController.init();
		}
		if(success) {
			onPageSelected(mPager.getCurrentItem());
		}
		onPdfLoadingFinished(success);
		if(success && isPPDMode()) {
			EV.register(PdfPPDService.EV_PPD_PARTS_LOADED, this);
			new Thread(new PdfPPDService.PPDPartsDownload(getPdfDir(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(),
					isSecureDownload(), true)).start();
		}
		if(!success) {
			showMsgOkDialog(0, R.string.pdfOpenFailedMsg, 0, (dialog, which) -> exit());
		}
		onPdfReaderActivityPostCreate(savedInstanceState);
	}

	/**
	 * Opens the issue, builds the pages for the orientation, the search and the pager and selects
	 * the page to start at.
	 */
	private boolean loadPdf()
	{
		try
		{
			mPdfLib = new PdfLib(getPdfFile());
		}
		catch(Exception e)
		{
			return false;
		}
		mRawPages = new PdfRawPage[mPdfLib.getPageCount()];
		for(int i = 0; i < mRawPages.length; i++) {
			mRawPages[i] = new PdfRawPage(i, mPdfLib.getPageWidth(i), mPdfLib.getPageHeight(i));
		}
		mThumbCache = PdfTileDiskCache.getInstance(getPdfDir());
		mPages = isPortrait() ? pdfProcessPagesForPortrait(mPdfLib) : pdfProcessPagesForLandscape(mPdfLib);
		mTextSearchController = initTextSearch(mPdfLib);
		mPagesAdapter = new PagesAdapter();
		mPager.setAdapter(mPagesAdapter);
		mPager.addOnPageChangeListener(this);
		int start = getPdfStartPageIdx() >= 0 ? getPdfStartPageIdx() : getSharedPreferences(PREFS, MODE_PRIVATE).getInt(PREF_LAST_PAGE + getPdfFilePath(), 0);
		if(mCurrLogicalPagesIdx == null || !selectLogicalPageIdx(mCurrLogicalPagesIdx, false)) {
			selectRawPage(Math.min(start, mRawPages.length - 1), false);
		}
		return true;
	}

	/**
	 * Sets the content view and returns the pager.
	 */
	protected ViewPager setupLayoutOnCreate()
	{
		setContentView(R.layout.pdf_reader);
		return (ViewPager) findViewById(R.id.pdfPager);
	}

	protected PdfOverlayController initOverlay()
	{
		return new PdfOverlayController();
	}

	protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState)
	{
	}

	/**
	 * One entry a raw page.
	 */
	protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib libInstance)
	{
		List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
		for(int i = 0; i < libInstance.getPageCount(); i++) {
			pages.add(new PdfViewPage(new int[]{ i }, new int[]{ i }, new int[]{ i + 1 }));
		}
		return pages;
	}

	/**
	 * The title page alone, then spreads of two pages; an odd last page alone.
	 */
	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib libInstance)
	{
		List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
		int count = libInstance.getPageCount();
		pages.add(new PdfViewPage(new int[]{ 0 }, new int[]{ 0 }, new int[]{ 1 }));
		for(int i = 1; i < count; i += 2) {
			if(i + 1 < count) {
				pages.add(new PdfViewPage(new int[]{ i, i + 1 }, new int[]{ i, i + 1 }, new int[]{ i + 1, i + 2 }));
			}
			else {
				pages.add(new PdfViewPage(new int[]{ i }, new int[]{ i }, new int[]{ i + 1 }));
			}
		}
		return pages;
	}

	/**
	 * The search of the pages: the word index, else PdfLib's own search; null when neither
	 * is there or enabled.
	 */
	protected PdfTextSearchController initTextSearch(PdfLib libInstance)
	{
		PdfServerWordIndexSearchProvider index = new PdfServerWordIndexSearchProvider(getPdfDir(), libInstance);
		if(isServerTextSearchEnabled() && index.isSearchAvailable()) {
			mTextSearchController = new PdfTextSearchController(index);
		}
		else if(isLocalTextSearchEnabled() && libInstance.isSearchAvailable()) {
			mTextSearchController = new PdfTextSearchController(libInstance);
		}
		return mTextSearchController;
	}

	protected PdfTextSearchController getTextSearch()
	{
		return mTextSearchController;
	}

	protected void onPdfLoadingFinished(boolean success)
	{
	}

	/**
	 * The fragment of a custom page at the pager position; null shows an empty page.
	 */
	protected PageFragment getCustomFragment(int position, PdfViewPage page)
	{
		return null;
	}

	protected void onCustomPageSelected(PageFragment fragment, int position)
	{
	}

	protected void onPdfPageSelected(PdfViewPageFragment fragment, int position, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo)
	{
	}

	public PdfRawPage[] getAllPdfRawPages()
	{
		return mRawPages;
	}

	/**
	 * The articles and their places on the pages.
	 */
	public PdfMedia getPdfMedia()
	{
		return PdfMediaManager.getPdfMedia(getPdfDir());
	}

	/**
	 * Opens the article view at the article.
	 *
	 * @return false when the app has no article view
	 */
	public boolean showArticle(PdfMedia.PdfMediaItem item)
	{
		Class<? extends Activity> cls = PdfReader.get().getArticleViewActivityClass();
		if(cls == null) {
			return false;
		}
		Intent i = new Intent(this, cls);
		i.putExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, PdfArticleViewActivity.allArticles(getPdfMedia()).indexOf(item));
		i.putExtra(PdfArticleViewActivity.EXTRA_MEDIA_DIR_PATH, getPdfDir().getAbsolutePath());
		startActivity(i);
		return true;
	}

	public PdfOverlayController getOverlayController()
	{
		return mOverlayController;
	}

	public PdfViewPage getViewPageAt(int position)
	{
		return position >= 0 && position < mPages.size() ? mPages.get(position) : null;
	}

	protected PdfViewPage getCurrentViewPage()
	{
		return mPager == null ? null : getViewPageAt(mPager.getCurrentItem());
	}

	protected boolean isPortrait()
	{
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The number of raw pages the reader shows: the preview's limit, or all.
	 */
	public int getReadablePageCount()
	{
		int max = getPdfMaxPreviewPages();
		return isPdfPreviewMode() && max > 0 ? Math.min(max, mRawPages.length) : mRawPages.length;
	}

	public void removePage(PdfViewPage page)
	{
		mPages.remove(page);
	}

	public void notifyPagesDataChanged()
	{
		if(mPagesAdapter != null) {
			mPagesAdapter.notifyDataSetChanged();
		}
		if(mOverlayController != null) {
			mOverlayController.notifyDataSetChanged();
		}
	}

	/**
	 * Selects the entry with these logical indices; one index also finds the spread that holds it.
	 */
	public boolean selectLogicalPageIdx(int[] pageIdx, boolean animate)
	{
		for(int pass = 0; pass < 2; pass++) {
			for(int i = 0; i < mPages.size(); i++) {
				PdfViewPage page = mPages.get(i);
				boolean match = pass == 0 ? Arrays.equals(pageIdx, page.getLogicalPageIdx())
						: pageIdx.length == 1 && !page.isCustomPage() && Arrays.binarySearch(page.getLogicalPageIdx(), pageIdx[0]) >= 0;
				if(match) {
					select(i, page, animate);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Selects the first entry that shows the raw page.
	 */
	public void selectRawPage(int rawIdx, boolean animate)
	{
		for(int i = 0; i < mPages.size(); i++) {
			if(mPages.get(i).hasRawPage(rawIdx)) {
				select(i, mPages.get(i), animate);
				return;
			}
		}
	}

	private void select(int position, PdfViewPage page, boolean animate)
	{
		mCurrRawPagesIdx = page.getRawPageIdx();
		mCurrLogicalPagesIdx = page.getLogicalPageIdx();
		mCurrLogicalPagesNo = page.getLogicalPageNo();
		mPager.setCurrentItem(position, animate);
	}

	/**
	 * The missing pages of a PPD issue are loaded: open it again at the page shown.
	 */
	@Override
	public boolean uiEvent(String event, Object params)
	{
		if(getPdfDir().equals(params) && !isFinishing()) {
			recreate();
		}
		return !isFinishing();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		PdfViewPage page = getViewPageAt(position);
		if(page == null) {
			return;
		}
		Fragment fragment = mPagesAdapter.getFragment(position);
		if(page.isCustomPage()) {
			onCustomPageSelected((PageFragment) fragment, position);
			return;
		}
		int readable = getReadablePageCount();
		int lastRaw = page.getRawPageIdx()[page.getRawPageIdx().length - 1];
		if(isPdfPreviewMode() && lastRaw >= readable - 1) {
			getPreviewModeDialog().show();
			if(page.getRawPageIdx()[0] >= readable) {
				selectRawPage(readable - 1, false);
				return;
			}
		}
		mCurrRawPagesIdx = page.getRawPageIdx();
		mCurrLogicalPagesIdx = page.getLogicalPageIdx();
		mCurrLogicalPagesNo = page.getLogicalPageNo();
		if(mOverlayController != null) {
			mOverlayController.onPdfPageChanged(mCurrLogicalPagesIdx);
		}
		onPdfPageSelected(fragment instanceof PdfViewPageFragment ? (PdfViewPageFragment) fragment : null, position,
				mCurrRawPagesIdx, mCurrLogicalPagesIdx, mCurrLogicalPagesNo);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Draws the tile's page at the size off the main thread, a thumbnail from the disk cache when it
	 * has one, and hands it to the tile's listener.
	 */
	public void loadTile(final PdfTile tile, final int width, final int height)
	{
		final PdfLib lib = mPdfLib;
		mRenderer.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int raw = tile.getRawPageIdx();
				Bitmap bmp = tile.isThumb() && mThumbCache != null ? mThumbCache.loadTileBitmap(raw) : null;
				if(bmp == null) {
					bmp = lib.renderPage(raw, width, height);
					if(tile.isThumb() && mThumbCache != null) {
						mThumbCache.saveTile(raw, bmp);
					}
				}
				tile.mPageWidth = bmp.getWidth();
				tile.mPageHeight = bmp.getHeight();
				tile.mRenderedRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
				tile.mInBitmapRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
				tile.setBitmap(bmp);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						PdfTileListener l = tile.getListener();
						if(l != null) {
							l.pdfTileReady(tile);
						}
					}
				});
			}
		});
	}

	/**
	 * The raw page drawn at the reader's size.
	 */
	public Bitmap renderPage(int rawIdx)
	{
		PdfRawPage p = mRawPages[rawIdx];
		return mPdfLib.renderPage(rawIdx, Math.round(PdfViewPageFragment.RENDER_HEIGHT * p.getWidth() / p.getHeight()),
				PdfViewPageFragment.RENDER_HEIGHT);
	}

	/**
	 * The raw pages side by side in one image file (for sharing), or null when it can't be written.
	 */
	public File renderPagesToFile(int[] rawIdx, String name)
	{
		try
		{
			Bitmap[] pages = new Bitmap[rawIdx.length];
			int width = 0;
			for(int i = 0; i < rawIdx.length; i++) {
				pages[i] = renderPage(rawIdx[i]);
				width += pages[i].getWidth();
			}
			Bitmap out = Bitmap.createBitmap(width, PdfViewPageFragment.RENDER_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(out);
			for(int i = 0, x = 0; i < pages.length; x += pages[i].getWidth(), i++) {
				c.drawBitmap(pages[i], x, 0, null);
			}
			return writePng(out, name);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes the image to the reader's share folder, where the FileProvider serves it.
	 */
	public File writePng(Bitmap bmp, String name) throws Exception
	{
		File dir = new File(getFilesDir(), "pdfshare");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try(FileOutputStream out = new FileOutputStream(f))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		return f;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(mCurrRawPagesIdx != null && mCurrRawPagesIdx[0] >= 0) {
			SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
			e.putInt(PREF_LAST_PAGE + getPdfFilePath(), mCurrRawPagesIdx[0]).apply();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// the intent outlives a rotation: the new instance opens at the page shown now
		writePropertiesToIntent(getIntent());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(sInstance == this) {
			sInstance = null;
		}
		mRenderer.shutdownNow();
	}

	/**
	 * The pager's pages: custom pages from getCustomFragment, the others a PdfViewPageFragment.
	 * Every page is made anew when the pages change, so positions stay right after a removal.
	 */
	protected class PagesAdapter extends FragmentStatePagerAdapter
	{
		private final SparseArray<Fragment> mLive = new SparseArray<Fragment>();

		PagesAdapter()
		{
			super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@NonNull
		@Override
		public Fragment getItem(int position)
		{
			PdfViewPage page = mPages.get(position);
			Fragment f = page.isCustomPage() ? getCustomFragment(position, page) : null;
			if(f == null) {
				f = new PdfViewPageFragment();
				Bundle args = new Bundle();
				args.putInt(PageFragment.ARG_PAGE_FRAGMENT_IDX, position);
				f.setArguments(args);
			}
			return f;
		}

		@Override
		public int getCount()
		{
			return mPages.size();
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			return POSITION_NONE;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mLive.put(position, f);
			return f;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			if(mLive.get(position) == object) {
				mLive.remove(position);
			}
			super.destroyItem(container, position, object);
		}

		Fragment getFragment(int position)
		{
			return mLive.get(position);
		}
	}
}
