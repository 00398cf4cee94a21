/*
 * Starts the purchase of the article shown in one article row: a click on that row's buy button
 * hands the article's PDF document to the main activity's buy method, with null as the first
 * argument.
 */
package com.obnomex.swmh.themenmonitor;

import android.view.View;

class  BuyArticleClickListener implements View.OnClickListener {

    final ThemenArticlesFragment.ArticlesAdapter.ArticleRowHolder holder;

    BuyArticleClickListener(ThemenArticlesFragment.ArticlesAdapter.ArticleRowHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (view == this.holder.buyButton) {
            holder.adapter.fragment.getMainActivity().buy(null, holder.article.getPdfDocument());
        }
    }
}
