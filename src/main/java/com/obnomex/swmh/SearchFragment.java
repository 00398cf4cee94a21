/*
 * Runs an article search from a text field and lists the results. Each row shows the paper's name
 * and date, the title, a plain-text snippet and, for articles without access, a buy button.
 * startSearch stores the phrase in static fields, clears the list and hands a new SearchListener
 * to SearchManager. That listener forwards the result to the fragment instance it currently points
 * to, which builds an ArticleAdapter. Because the phrase, the results and the pending listener are
 * static, a recreated fragment picks them up again in onResume, and tapping a row either triggers
 * its buy button or opens the viewer.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.SearchManager;
import com.obnomex.util.TextUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class SearchFragment extends SWMHFragment implements EvReceiver, AdapterView.OnItemClickListener, SearchManager.SearchManagerListener, View.OnClickListener {

    protected EditText mSearchEdit;
    protected View mSearchIcon;
	protected View mSearchProgress;

    protected ListView mList;
    protected ArticleAdapter mArticlesAdapter;

    /**
     * Static, so the last phrase and results outlive this fragment instance and a new instance
     * shows them again in onResume.
     */
    protected static List<Article> mArticles = null;
    protected static String mSearchPhrase = null;

	/**
	 * Listener of the latest search, null when none is pending; a superseded listener no longer
	 * finds itself here and drops its result.
	 */
	protected static SearchListener mCurrSearchListener = null;
    /**
     * Remembered so onResume can restore the spinner after the view was recreated.
     */
    protected boolean mIsProgress = false;

    /**
     * Binds Article rows through ArticleViewHolder; getView reuses recycled rows and only rebinds
     * them.
     */
    class ArticleAdapter extends ArrayAdapter
	{
		List<Article> articles;
		final SearchFragment fragment = SearchFragment.this;

		class ArticleViewHolder {

            TextView newspaperInfo;
		    TextView title;
			TextView description;
			TextView buyButton;
			private ProgressBar progressBar;

			Article article;
			final ArticleAdapter adapter = ArticleAdapter.this;

			public ArticleViewHolder(View v)
			{
                newspaperInfo = (TextView) v.findViewById(R.id.searchResultNewspaperInfo);
				title = (TextView)v.findViewById(R.id.searchResultArticleTitle);
				description = (TextView)v.findViewById(R.id.searchResultArticleDescription);
				buyButton = (TextView)v.findViewById(R.id.searchResultBuyButton);
				progressBar = (ProgressBar)v.findViewById(R.id.searchResultArticleProgressBar);
			}

			public void bind(Article a)
			{
				article = a;
                
				// Articles without access get a visible buy button wired to BuyButtonClickListener
				// with this holder; INVISIBLE keeps the row layout unchanged for the others.
				if(isArticleNotBought(article))
				{
					buyButton.setVisibility(View.VISIBLE);
					buyButton.setOnClickListener(new BuyButtonClickListener(this));
				}
				else
				{
					buyButton.setVisibility(View.INVISIBLE);
				}

                PdfDocument doc = a.getPdfDocument();
				String newspaperInfoStr = "";

				// Builds name | dd.MM.yyyy | category, and any exception stops the string where it
				// was: a null document leaves an empty line, and a failing date leaves just the
				// name.
				try
				{
					newspaperInfoStr += doc.getName();
					newspaperInfoStr += " | " + new SimpleDateFormat("dd.MM.yyyy").format(doc.getReleaseDateFull());

					if(a.getCategory() != null)
						newspaperInfoStr += " | " + a.getCategory();

				}
				catch(Throwable t)
				{

				}

                newspaperInfo.setText(newspaperInfoStr);

                CharSequence titleStr = a.getTitle() == null ? "" : Html.fromHtml(a.getTitle());
				title.setText(titleStr);

				
				// No text yet, so the row spinner shows; an EvArticlesUpdated event later rebinds
				// the row through notifyDataSetChanged.
				if(a.getText() == null)
				{
					description.setText("");
					progressBar.setVisibility(View.VISIBLE);
				}
				else
				{
					progressBar.setVisibility(View.INVISIBLE);
					// Tags are stripped and whitespace runs collapsed before Html.fromHtml, which
					// then decodes the remaining entities.
					String desc = TextUtils.removeHtmlTags(a.getText());
					desc = TextUtils.reduceWhiteSpaceChars(desc);
					description.setText(Html.fromHtml(desc));
				}
			}
		}

		public ArticleAdapter(List articles)
		{
			super(getActivity(), R.layout.search_list_row, articles);
			this.articles = articles;
		}

		@Override
		public Object getItem(int position)
		{
			return articles.get(position);
		}

		@Override
		public View getView(int position, View oldView, ViewGroup parent)
		{
			View newView = oldView;

			// A new row gets a holder in its tag; a recycled row already carries one.
			if(newView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				newView = inflater.inflate(R.layout.search_list_row, parent, false);
				ArticleViewHolder newViewHolder = new ArticleViewHolder(newView);
				newView.setTag(newViewHolder);
			}

			ArticleViewHolder holder = (ArticleViewHolder) newView.getTag();
			holder.bind(articles.get(position));
			return newView;
		}
	}

    /**
     * An article without a PdfDocument counts as bought, so it never gets a buy button.
     */
    protected boolean isArticleNotBought(Article a)
    {
        if(a.getPdfDocument() == null)
            return false;

        return !App.get().abo().hasDocAccess(a.getPdfDocument());
    }


    /**
     * Holds the fragment only through a WeakReference, so a running search does not keep a
     * destroyed fragment alive; onResume points it at the current instance.
     */
    static class SearchListener implements SearchManager.SearchManagerListener
	{
		WeakReference<SearchFragment> fragmentRef;

		@Override
		public synchronized void searchFinished(String searchPhrase, List<Article> articles)
		{
            try
            {
                // A newer search has replaced this one: its results are dropped.
                if(mCurrSearchListener != this)
                    return;
                mCurrSearchListener = null;
                SearchFragment fragm = fragmentRef.get();

                // With no live fragment, the result is kept in mArticles for the next onResume,
                // but only if its phrase is still the current one.
                if(fragm != null && fragm.isAdded())
                    fragm.searchFinished(searchPhrase, articles);
                else if(searchPhrase.equals(mSearchPhrase))
                    mArticles = SWMHApp.get().processArticlesList(articles);
            }
            catch(Throwable t)
            {

            }
		}
	}

	public void setProgressMode(boolean progress)
	{
	    // Stored before the view check, so a call made without a view still takes effect on the
	    // next onResume.
	    mIsProgress = progress;

		if(mSearchProgress == null || !isAdded())
            return;

        if(progress)
		{
		    if(mSearchIcon != null)
		        mSearchIcon.setVisibility(View.INVISIBLE);

			mSearchProgress.setVisibility(View.VISIBLE);
		}
		else
		{
            if(mSearchIcon != null)
                mSearchIcon.setVisibility(View.VISIBLE);

			mSearchProgress.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Phrases under two characters are refused, so a returns false and nothing is cleared. On
     * success the old results are cleared and a new listener replaces any pending one, whose
     * result is then ignored; true lets the caller hide the keyboard.
     */
    public boolean startSearch(String searchPhrase)
    {
        if(searchPhrase == null)
            return false;

        if(searchPhrase.length() < 2)
            return false;

        mSearchPhrase = searchPhrase;
        mArticles = null;
        if(mList != null)
            mList.setAdapter(null);

        setProgressMode(true);
        mCurrSearchListener = new SearchListener();

        // The reference is written under the same lock that searchFinished holds, so the write and
        // the read there never overlap.
        synchronized(mCurrSearchListener)
        {
            mCurrSearchListener.fragmentRef = new WeakReference<SearchFragment>(this);
        }
        SearchManager.get().performArticleSearch(searchPhrase, mCurrSearchListener, null, null);
        return true;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.search_fragment, container, false);

        mList = (ListView)v.findViewById(R.id.searchResultList);
        mList.setOnItemClickListener(this);

        mSearchIcon = v.findViewById(R.id.searchIcon);
        mSearchIcon.setOnClickListener(this);
        mSearchProgress = v.findViewById(R.id.searchProgress);

        mSearchEdit = (EditText)v.findViewById(R.id.searchFragmentPhraseEdit);


        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the search action starts a search, but every editor action returns true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    String str = mSearchEdit.getText().toString();
                    if(startSearch(str))
                        hideKeyboard(mSearchEdit);

                    return true;
                }

                return true;
            }
        });

        return v;
    }
    
    @Override
    public void onClick(View view)
    {
        if(view == mSearchIcon)
        {
            String str = mSearchEdit.getText().toString();
            if(startSearch(str))
                hideKeyboard(mSearchEdit);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
		// A row with a visible buy button acts as that button. Otherwise the viewer gets only
		// articles with access and content, and pos drops by one for each one skipped before the
		// tapped row. Example: rows A (no access), B, C; tapping C at 2 drops A, so pos becomes 1
		// in the list B, C.
		int pos = position;
        List<Article> newArticles = new ArrayList<>(mArticlesAdapter.articles.size());

		ArticleAdapter.ArticleViewHolder holder = (ArticleAdapter.ArticleViewHolder)v.getTag();
		if(holder.buyButton.getVisibility() == View.VISIBLE)
		{
			holder.buyButton.performClick();
			return;
		}

        for(int a = 0; a < mArticlesAdapter.articles.size(); a++)
        {
            Article article = mArticlesAdapter.articles.get(a);

            if(isArticleNotBought(article) || article.getContent() == null)
            {
                // article not bought or without content is left out
                if(a < position)
                    pos--;
                
                continue;
            }

            newArticles.add(article);
        }

        PdfAVActivity.showArticles(getActivity(), newArticles, pos);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        hideKeyboard(mSearchEdit);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        if(!isAdded())
            return;
            
        setProgressMode(mIsProgress);
        EV.register("EvArticlesUpdated", this);
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evDocAccessUpdated", this);

        // Rebuilds the list from the static results when this instance has no adapter yet, such as
        // after results arrived while no fragment was attached.
        if(mArticles != null && mArticlesAdapter == null)
        {
            mArticlesAdapter = new ArticleAdapter(mArticles);
            mList.setAdapter(mArticlesAdapter);
        }

        if(mSearchEdit != null)
        {
            mSearchEdit.setText(mSearchPhrase);

            // Puts the cursor at the end of the restored phrase and drops focus.
            if (mSearchPhrase != null)
            {
                int length = mSearchPhrase.length();
                mSearchEdit.setSelection(length, length);
                mSearchEdit.clearFocus();
            }
        }

        // A search is still running, so progress is shown and its result is routed to this
        // instance.
        if(mCurrSearchListener != null)
        {
            setProgressMode(true);

            synchronized(mCurrSearchListener)
            {
                mCurrSearchListener.fragmentRef = new WeakReference<>(this);
            }
        }
        
        getMainActivity().updateSelectedMenuBtn();
    }

    @Override
    public boolean uiEvent(String eventCode, Object data)
    {
        if(!isAdded())
            return false;

        // Access or article data changed, so rows are rebound and buy buttons, snippets and
        // spinners follow.
        if(eventCode.equals("EvArticlesUpdated") ||
           eventCode.equals("evPayLibPurchaseSuccess") ||
           eventCode.equals("evDocAccessUpdated"))
        {
            if(mArticlesAdapter != null)
            {
                mArticlesAdapter.notifyDataSetChanged();
            }
        }

        // Returns true only while resumed and visible; the refresh above happens either way.
        if(!isResumed() || !isVisible())
            return false;

        return true;
    }

    @Override
    public void searchFinished(String searchPhrase, List<Article> results)
    {
        // Cleared before the isAdded check, so the flag is reset even when detached.
        setProgressMode(false);
        if(!isAdded())
            return;
            
        hideKeyboard(mSearchEdit);

        List<Article> allResults = SWMHApp.get().processArticlesList(results);
        // An empty result shows a toast and leaves the list empty, since startSearch already
        // removed the adapter, and mArticles stays null.
        if(allResults.isEmpty())
        {
            getMainActivity().showToastDialog(0, R.string.searchNoResults,3000);
            return;
        }

        mArticles = allResults;

        mArticlesAdapter = new ArticleAdapter(mArticles);
        mList.setAdapter(mArticlesAdapter);
    }
}
