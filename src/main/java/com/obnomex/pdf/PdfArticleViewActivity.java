package com.obnomex.pdf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4plib.R;
import com.obnomex.util.gui.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The article view: the articles of an issue (or a list that a subclass decodes from the intent)
 * one a page, shown through the HTML template at the chosen font size, with a dot a page and the
 * reading time tracked.
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, PageControl.PageControlDelegate
{
	public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
	public static final String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
	public static final String EXTRA_KILL_PROCESS_ON_EXIT = "killProcessOnExit";
	/** A custom list of articles: parcelled, or in a file at this path. */
	public static final String EXTRA_CUSTOM_ARTICLES = "CustomSetOfArticles";
	public static final String EXTRA_CUSTOM_ARTICLES_FILE_PATH = "CustomSetOfArticlesFilePath";
	private static final String PREF_FONT_SIZE = "pdfArticleViewFontSize";
	private static final String ARG_IDX = "fragmentIdxARG";

	protected List<PdfMedia.PdfMediaItem> mArticles = new ArrayList<PdfMedia.PdfMediaItem>();
	protected String[] mArticleJsonHtmlTemplateFontSizes = { "80%", "100%", "130%" };
	protected int mSize;
	protected int mSelectedArticleIdx;
	protected ViewGroup mPageCtrl;
	protected PageControl mPageControl;
	protected ViewPager mPager;
	protected ArticleFragment mCurrArticleFragment;
	private final SparseArray<ArticleFragment> mLiveFragments = new SparseArray<ArticleFragment>();
	private File mMediaDir;
	private PdfArticleJsonHtmlLoader mLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String dir = getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH);
		mMediaDir = dir != null ? new File(dir) : getPdfDir();
		mSelectedArticleIdx = getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
		setContentView(R.layout.pdf_article_view);
		mPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
		mPageCtrl = (ViewGroup) findViewById(R.id.pdfArticlePageCtrl);
		boolean custom = getIntent().hasExtra(EXTRA_CUSTOM_ARTICLES) || getIntent().hasExtra(EXTRA_CUSTOM_ARTICLES_FILE_PATH);
		if(!custom || !decodeCustomArticleJsonList(mArticles, getIntent())) {
			mArticles.addAll(allArticles(getPdfMedia()));
		}
		mSelectedArticleIdx = Math.max(0, Math.min(mSelectedArticleIdx, mArticles.size() - 1));
		mPager.setAdapter(new ArticlesAdapter());
		mPager.setCurrentItem(mSelectedArticleIdx, false);
		mPager.addOnPageChangeListener(this);
		mPageControl = new PageControl(mPageCtrl, this, mArticles.size(), false);
		onCreateSpec(savedInstanceState);
		int normal = Arrays.asList(mArticleJsonHtmlTemplateFontSizes).indexOf("100%");
		mSize = Math.min(getSharedPreferences(PREF_FONT_SIZE, MODE_PRIVATE).getInt(PREF_FONT_SIZE, Math.max(0, normal)),
				mArticleJsonHtmlTemplateFontSizes.length - 1);
	}

	/**
	 * The articles of the media, page by page.
	 */
	public static List<PdfMedia.PdfMediaItem> allArticles(PdfMedia media)
	{
		List<PdfMedia.PdfMediaItem> ans = new ArrayList<PdfMedia.PdfMediaItem>();
		for(int i = 0; i < media.getPagesCount(); i++) {
			ans.addAll(media.getMediaForPage(i));
		}
		return ans;
	}

	/**
	 * Called when the pager and the page control exist.
	 */
	protected void onCreateSpec(Bundle savedInstanceState)
	{
	}

	/**
	 * Fills rv with the custom list of articles that the intent carries (called only then).
	 *
	 * @return false when it is not decoded here: the articles are shown
	 */
	protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> rv, Intent args)
	{
		return false;
	}

	public ArticleFragment createArticleFragment()
	{
		return new ArticleFragment();
	}

	/**
	 * The tracker of the reading time, or null.
	 */
	public ArticleTimeTracker getTimeTracker()
	{
		return null;
	}

	public int getArticleCount()
	{
		return mArticles.size();
	}

	public PdfMedia getPdfMedia()
	{
		return PdfMediaManager.getPdfMedia(mMediaDir);
	}

	/**
	 * The file URL of an article page (an item of type article_html).
	 */
	public String getArticleFileUri(int idx)
	{
		return Uri.fromFile(new File(mMediaDir, mArticles.get(idx).getItemJsonObject().optString("file"))).toString();
	}

	/**
	 * The loader of the articles into the template, at the font sizes of this view.
	 */
	public PdfArticleJsonHtmlLoader getArticleJsonLoader()
	{
		if(mLoader == null) {
			mLoader = new PdfArticleJsonHtmlLoader(getArticleViewHtmlTemplateDir(), mMediaDir, mArticleJsonHtmlTemplateFontSizes);
		}
		return mLoader;
	}

	public void layoutOnDecFontSize(View v)
	{
		setFontSize(mSize - 1);
	}

	public void layoutOnIncFontSize(View v)
	{
		setFontSize(mSize + 1);
	}

	private void setFontSize(int size)
	{
		if(size < 0 || size >= mArticleJsonHtmlTemplateFontSizes.length) {
			return;
		}
		mSize = size;
		getSharedPreferences(PREF_FONT_SIZE, MODE_PRIVATE).edit().putInt(PREF_FONT_SIZE, size).apply();
		for(int i = 0; i < mLiveFragments.size(); i++) {
			mLiveFragments.valueAt(i).reloadArticle(mLiveFragments.valueAt(i).mIdx);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		mSelectedArticleIdx = position;
		mCurrArticleFragment = mLiveFragments.get(position);
		mPageControl.select(position, false);
		if(getTimeTracker() != null) {
			getTimeTracker().articleShown(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageControlPageSelect(int pageIdx)
	{
		mPager.setCurrentItem(pageIdx);
	}

	@Override
	public View onPageControlRequestItemView(int idx)
	{
		return LayoutInflater.from(this).inflate(R.layout.home_cover_page_dot, mPageCtrl, false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(getTimeTracker() != null) {
			getTimeTracker().resume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(getTimeTracker() != null) {
			getTimeTracker().pause();
		}
	}

	/**
	 * Ends the view; one that runs in a process of its own ends it as well when asked to.
	 */
	@Override
	public void finish()
	{
		super.finish();
		if(getIntent().getBooleanExtra(EXTRA_KILL_PROCESS_ON_EXIT, false) && Build.VERSION.SDK_INT >= 28
				&& !getPackageName().equals(Application.getProcessName())) {
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * The pager's articles, each made by createArticleFragment.
	 */
	protected class ArticlesAdapter extends FragmentStatePagerAdapter
	{
		ArticlesAdapter()
		{
			super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@NonNull
		@Override
		public Fragment getItem(int position)
		{
			ArticleFragment f = createArticleFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_IDX, position);
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount()
		{
			return mArticles.size();
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			ArticleFragment f = (ArticleFragment) super.instantiateItem(container, position);
			mLiveFragments.put(position, f);
			if(position == mSelectedArticleIdx) {
				mCurrArticleFragment = f;
			}
			return f;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			mLiveFragments.remove(position);
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * One article in a WebView.
	 */
	public static class ArticleFragment extends Fragment
	{
		protected int mIdx;
		protected WebView mWebView;
		protected int fontSizeUsed = -1;

		public ArticleFragment()
		{
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			mIdx = savedInstanceState != null ? savedInstanceState.getInt(ARG_IDX) : getArguments().getInt(ARG_IDX);
			mWebView = new WebView(inflater.getContext());
			mWebView.getSettings().setJavaScriptEnabled(true);
			setup();
			return mWebView;
		}

		@Override
		public void onSaveInstanceState(@NonNull Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt(ARG_IDX, mIdx);
		}

		/**
		 * Sets up the WebView and shows the article.
		 */
		protected void setup()
		{
			mWebView.setWebViewClient(new WebViewClient());
			reloadArticle(mIdx);
		}

		/**
		 * Shows the article idx at the activity's font size.
		 */
		protected void reloadArticle(int idx)
		{
			PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
			if(act == null || mWebView == null) {
				return;
			}
			PdfMedia.PdfMediaItem item = act.mArticles.get(idx);
			fontSizeUsed = act.mSize;
			if(item instanceof PdfMedia.PdfArticleJson) {
				act.getArticleJsonLoader().loadToWebView((PdfMedia.PdfArticleJson) item, mWebView, fontSizeUsed);
			}
			else {
				mWebView.loadUrl(act.getArticleFileUri(idx));
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();
			if(fontSizeUsed != ((PdfArticleViewActivity) getActivity()).mSize) {
				reloadArticle(mIdx);
			}
		}

		public WebView getArticleWebView()
		{
			return mWebView;
		}
	}
}
