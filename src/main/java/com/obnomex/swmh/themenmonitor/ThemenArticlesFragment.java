/*
 * Shows the articles of one theme, chosen by an int id from the fragment arguments, as a list.
 * Each row shows source, date, category, title, a text preview, an unread mark and a buy button
 * when needed. onCreateView resolves the theme once, sorts its article list and keeps it. onResume
 * registers for event-bus notices, refreshes the header counts and creates the adapter on the
 * first resume, while later resumes and events only redraw the rows. Tapping a row either starts a
 * purchase through that row's buy button or opens the PDF viewer with only the readable articles.
 */
package com.obnomex.swmh.themenmonitor;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.PdfAVActivity;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHFragment;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.Theme;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManager;
import com.obnomex.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ThemenArticlesFragment extends SWMHFragment implements AdapterView.OnItemClickListener, EvReceiver, View.OnClickListener {



	ListView listView;
    ArticlesAdapter adapter;
    /** Empty until onCreateView finds the theme, so a theme id that resolves to none shows no rows. */
    List<Article> articles = new ArrayList<Article>();
    View backButton;
    
    /**
     * Bundle key for the theme id; it is read with getInt, so a missing key yields 0.
     */
    public static final String ARTICLES_THEME_ID = "articles_bundle";
    
    private int themeId;
    
    String themeTitle;

    protected TextView mThemenArticlesFragmentTitleTextView;
    protected TextView themenArticlesFragmentArticleCount;
    protected TextView themenArticlesFragmentUnreadArticleCount;

    /**
     * Formats as an abbreviated weekday, then day.month.four-digit year, using the device's
     * default locale.
     */
    SimpleDateFormat issueDateFormat = new SimpleDateFormat("EE dd.MM.yyyy");
    public String formatIssueDate(Date date) {
        return issueDateFormat.format(date);
    }

    /**
     * An article without a PDF document counts as bought, so it never shows a buy button;
     * otherwise the subscription's access check decides.
     */
    protected boolean isArticleNotBought(Article article) {
        if(article.getPdfDocument() == null) return false;
        return !App.get().abo().hasDocAccess(article.getPdfDocument());
    }
	
	@Override
	public void onClick(View v) {
		if(v==backButton)
            getMainActivity().gotoThemenFragment();
	}

	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_themen_articles, container, false);
        listView = (ListView)rootView.findViewById(R.id.themenArticlesFragmentList);
        listView.setOnItemClickListener(this);
        backButton = rootView.findViewById(R.id.themenArticlesFragmentBackButton);
        backButton.setOnClickListener(this);

        mThemenArticlesFragmentTitleTextView = (TextView) rootView.findViewById(R.id.themenArticlesFragmentTitleTextView);
        themenArticlesFragmentArticleCount = (TextView) rootView.findViewById(R.id.themenArticlesFragmentArticleCount);
        themenArticlesFragmentUnreadArticleCount = (TextView) rootView.findViewById(R.id.themenArticlesFragmentUnreadArticleCount);

        // The id is kept in a field because onResume looks the theme up again to refresh the
        // header counts.
        themeId = getArguments().getInt(ARTICLES_THEME_ID);
        Theme theme = ThemenMonitorManager.get().getThemeById(themeId);
        if(theme == null) return rootView;
        articles = theme.getArticles();
        themeTitle = theme.getTitle();

        // Sorting uses Article's natural order and runs before the adapter is built, so list
        // positions in onItemClick refer to this sorted order.
        Collections.sort(articles);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items added by the activity or by other fragments, which leaves this
        // screen without option entries.
        menu.clear();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // A row with a visible buy button triggers the purchase; otherwise the viewer opens
        // with only the readable articles, so the clicked position is shifted accordingly.

        ArrayList<Article> articleList = new ArrayList<Article>(adapter.items.size());
        // The holder comes from the row's tag, which getView sets on every row it inflates.
        final ArticlesAdapter.ArticleRowHolder holder = (ArticlesAdapter.ArticleRowHolder)view.getTag();
        if(holder.buyButton.getVisibility() == View.VISIBLE) {
            holder.buyButton.performClick();
        } else {
            // Example: items A (readable), B (not bought) and C (readable), with a click on
            // position 2 (C). B lies before the click, so newPosition drops to 1, which is C's
            // index in the list [A, C].
            int newPosition = position;
            for (int i = 0; i < adapter.items.size(); i++) {
                Article a = adapter.items.get(i);
                // Articles whose content is null are left out along with unbought ones, and only
                // skipped items before the clicked row shift the index.
                if (isArticleNotBought(a) || (a.getContent() == null)) {
                    if (i < position) newPosition--;
                } else {
                    articleList.add(a);
                }
            }
            PdfAVActivity.showArticles(getActivity(), articleList, newPosition);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registers for article, purchase and access notices, which uiEvent turns into row
        // redraws.
        EV.register("EvArticlesUpdated", this);
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evDocAccessUpdated", this);

        // The theme is looked up again so the counts reflect current data, while the title reuses
        // themeTitle from onCreateView.
        Theme theme = ThemenMonitorManager.get().getThemeById(themeId);
        if(theme != null) {
            mThemenArticlesFragmentTitleTextView.setText(getString(R.string.themenArticlesFragmentTitle, themeTitle));
            themenArticlesFragmentArticleCount.setText(getString(R.string.themenArticlesFragmentArticleCount, String.valueOf(theme.getArticles().size())));
            themenArticlesFragmentUnreadArticleCount.setText(getString(R.string.themenArticlesFragmentUnreadArticleCount, String.valueOf(theme.getUnreadArticlesCount())));
        }

        // The adapter wraps the same list object as articles, so later resumes only need
        // notifyDataSetChanged instead of a new adapter.
        if (adapter == null){
            adapter = new ArticlesAdapter(articles);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean uiEvent(String evt, Object data) {
        // Events that arrive while the fragment is not attached are ignored.
        if(!isAdded()) return false;
        if (evt.equals("EvArticlesUpdated") || evt.equals("evPayLibPurchaseSuccess")) {
            if(adapter != null) adapter.notifyDataSetChanged();
        } else if (evt.equals("evDocAccessUpdated")) {
            adapter.notifyDataSetChanged();
        }
        // The result reports whether this fragment is resumed and visible, whichever event
        // arrived.
        return isResumed() && isVisible();
    }


    /**
     * items holds the same list given to super, so getItem and getView read the fragment's sorted
     * articles directly.
     */
    class ArticlesAdapter extends ArrayAdapter {
        List<Article> items;
        final ThemenArticlesFragment fragment = ThemenArticlesFragment.this;
        public ArticlesAdapter(List data){
            super(getActivity(), R.layout.themen_articles_list_row, data);
            items = data;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated and tagged with a new holder only when
            // convertView is null, and otherwise its existing holder is rebound.
            View rowView = convertView;
            final ArticlesAdapter.ArticleRowHolder holder;
            if(rowView == null) {
                rowView = LayoutInflater.from(getActivity()).inflate(R.layout.themen_articles_list_row, parent, false);
                holder = new ArticlesAdapter.ArticleRowHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ArticlesAdapter.ArticleRowHolder)rowView.getTag();
            }
            holder.bind(items.get(position));

            return rowView;
        }

        class ArticleRowHolder{
            Article article;
            final ArticlesAdapter adapter = ArticlesAdapter.this;
            TextView newspaperInfoView, titleView, descriptionView;
            TextView buyButton;
            private ProgressBar progressBar;
            private View unreadMarkView;

            public ArticleRowHolder(View view){
                newspaperInfoView = ((TextView)view.findViewById(R.id.searchResultNewspaperInfo));
                titleView = ((TextView)view.findViewById(R.id.searchResultArticleTitle));
                descriptionView = ((TextView)view.findViewById(R.id.searchResultArticleDescription));
                buyButton = ((TextView)view.findViewById(R.id.searchResultBuyButton));
                progressBar = (ProgressBar) view.findViewById(R.id.searchResultArticleProgressBar);
                unreadMarkView = view.findViewById(R.id.radarUnreadArticleMark);
            }
            public void bind(Article a){
                this.article = a;

                // Visibility is set on every bind because a recycled row may still carry the buy
                // state of another article.
                if(isArticleNotBought(a)) {
                    buyButton.setVisibility(View.VISIBLE);
                    buyButton.setOnClickListener(new BuyArticleClickListener(this));
                } else {
                    buyButton.setVisibility(View.INVISIBLE);
                }
       
                PdfDocument pdf = a.getPdfDocument();

                String docInfo = "";
                // A failure while building the info line, such as a null PDF document or release
                // date, is swallowed, and the line keeps what was built so far (possibly empty). A
                // full line reads "name | dd.MM.yyyy | category".
                try{
                    docInfo = "" + pdf.getName();
                    docInfo += " | "+new SimpleDateFormat("dd.MM.yyyy").format(pdf.getReleaseDateFull());
                    if(a.getCategory() != null)
                        docInfo += " | "+a.getCategory();
                } catch (Throwable ignored){
                }
                newspaperInfoView.setText(docInfo);

                titleView.setText((article.getTitle() == null) ? "" : Html.fromHtml(article.getTitle()));

                // With no text, the preview stays empty and the progress bar is shown in its
                // place.
                if(article.getText() == null) {
                    descriptionView.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    // The raw text is cut to its first 500 characters before tag removal and
                    // whitespace reduction. A 120-character text is kept whole, while a
                    // 1200-character text keeps characters 0 to 499.
                    String text = TextUtils.removeHtmlTags(article.getText().substring(0, article.getText().length() < 500 ? article.getText().length() : 500));
                    text = TextUtils.reduceWhiteSpaceChars(text);
                    descriptionView.setText(Html.fromHtml(text));
                }

                // The mark is set both ways on every bind, so recycled rows never keep a stale
                // unread state.
                unreadMarkView.setVisibility(a.unreadArticle() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
