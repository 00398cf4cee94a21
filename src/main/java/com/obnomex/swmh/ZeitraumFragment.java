/*
 * Dialog that lists the period nodes of a DateOrderTree as clickable rows and reports the chosen
 * node back. setup must be called first with the tree, the listener and the current selection.
 * onCreateView supplies the row container, and onResume rebuilds the rows from the tree. A tap
 * passes the node's items, label, year and month to the listener and closes the dialog.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public class ZeitraumFragment<T extends DateOrdered> extends SWMHDialogFragment implements View.OnClickListener {

    protected DateOrderTree<T> mTree;

    /**
     * Both default to Integer.MAX_VALUE, the same value as ZeitraumListener.ALL.
     */
    protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
    protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;

    protected ViewGroup mItemsContainer;
    protected ZeitraumListener mListener;

    /**
     * Füllt die Liste mit den Items
     */
    protected void fillList(){
        // Cleared first because this runs on every onResume; without it, rows would be appended
        // again each time. A null tree leaves the list empty.
        mItemsContainer.removeAllViews();

        if(mTree == null){
            return;
        }

        List<DateOrderTree<T>.DateOrderTreeNode> lst = mTree.getOrderedItems();

        for(int i = 0; i < lst.size(); i++){

            DateOrderTree.DateOrderTreeNode node = lst.get(i);

            TextView tv = ((TextView)LayoutInflater.from(getMainActivity()).inflate(R.layout.zeitraum_item, mItemsContainer, false));
            tv.setText(node.formatToString(getString(R.string.zeitraumAllOption), false));
            // The node is kept as the tag so that onClick can read it back from the tapped row.
            tv.setTag(node);
            tv.setOnClickListener(this);

            // Only the row whose year and month both equal the given selection is marked as
            // activated.
            if(node.getYear() == mZeitraumSelectedYear && node.getMonth() == mZeitraumSelectedMonth){
                tv.setActivated(true);
            }

            mItemsContainer.addView(tv);

        }

    }

    @Override
    public void onClick(View v) {

        DateOrderTree.DateOrderTreeNode node = (DateOrderTree.DateOrderTreeNode)v.getTag();

        if(node != null){

            // The label is built the same way as the row text, so the listener gets exactly what
            // the user tapped.
            mListener.zeitraumSelect(node.getItems(), node.formatToString(getString(R.string.zeitraumAllOption), false), node.getYear(), node.getMonth());
            dismiss();

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = inflater.inflate(R.layout.zeitraum_fragment, container, false);
        mItemsContainer = (ViewGroup)retVal.findViewById(R.id.zeitraumContainer);
        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();
        fillList();
    }

    /**
     * Übergibt notwendige Parameter
     *
     * @param tree Tree mit den Items
     * @param listener Rücksprung-Listener
     * @param selectedYear Ausgewähltes Jahr
     * @param selectedMonth Ausgewähltes Monat
     */
    public void setup(DateOrderTree<T> tree, ZeitraumListener<T> listener, int selectedYear, int selectedMonth){
        mTree = tree;
        mListener = listener;
        mZeitraumSelectedYear = selectedYear;
        mZeitraumSelectedMonth = selectedMonth;
    }

}
