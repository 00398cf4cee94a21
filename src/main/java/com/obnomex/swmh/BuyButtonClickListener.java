/*
 * Click handler for an article row's buy button: it passes the row article's PDF document, with a
 * null first argument, to the main activity's buy call.
 */
package com.obnomex.swmh;

import android.view.View;

class BuyButtonClickListener implements View.OnClickListener {
    final SearchFragment.ArticleAdapter.ArticleViewHolder holder;

    BuyButtonClickListener(SearchFragment.ArticleAdapter.ArticleViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        if(v == holder.buyButton){

            holder.adapter.fragment.getMainActivity().buy(null, holder.article.getPdfDocument());

        }

    }

}
