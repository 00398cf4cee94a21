/*
 * Region picker that lists the app's region groups and marks the chosen one. A row tap only
 * changes the pending mNewRegion and refreshes the marks. applyNewRegion stores the pending
 * region, announces the change and reloads the main documents. In boarding mode, prev and next
 * buttons lead back to login or on to the tutorial, and next stays disabled until a region is set.
 * Regions are matched by group id throughout, not by object identity.
 */
package com.obnomex.swmh.boarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHFragment;

import java.util.List;

public class RegionsBoardingFragment extends SWMHFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected View mBoardingNextBtn, mBoardingPrevBtn;
	protected boolean mIsBoarding = false;

	protected ListView mRegionList;
	protected RegionsAdapter mAdapter;
	/**
	 * mCurrRegionGroup is the region stored before this screen opened and mNewRegion the one
	 * picked here; both start out equal.
	 */
	protected PdfGroup mCurrRegionGroup, mNewRegion;

	protected void applyNewRegion(){

		SWMHApp.get().setSelectedRegionPdfGroup(mNewRegion);

		EV.post("evMainRegionChanged", null);
		SWMHApp.get().reloadMainDocs();

		// onCreateView reads this flag to decide whether the stored region counts as an earlier
		// choice.
		App.editPreferences().putBoolean("boarding_region_selected", true).apply();

	}

	@Override
	public boolean handleBackPressed() {
		// Back is the prev button only while that is shown.
		if(mBoardingPrevBtn.getVisibility() != View.VISIBLE)
			return super.handleBackPressed();
		// Handled as a prev click, so Back also returns to login and saves any pick.
		mBoardingPrevBtn.performClick();
		return true;
	}

	@Override
	public void onClick(View v) {

		if(v == mBoardingPrevBtn){

			getMainActivity().showLoginFragment(true);

			// A region picked before going back is still saved; if none is picked, nothing is
			// stored.
			if(mNewRegion != null){
				applyNewRegion();
			}

		} else if(v == mBoardingNextBtn){

			SWMHApp.get().setBoardingDone(true);
			getMainActivity().showTutorialFragment(true);

			// In boarding, next is only enabled once mNewRegion is set, either from the stored
			// region or by a row tap.
			applyNewRegion();

		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null){

			mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);

		}

	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View retVal = inflater.inflate(R.layout.regions_fragment, container, false);

		// The stored region is used only if an earlier choice was recorded; otherwise nothing is
		// preselected.
		mCurrRegionGroup = null;

		if(App.getPreferences().getBoolean("boarding_region_selected", false)){
			mCurrRegionGroup = SWMHApp.get().getSelectedRegionPdfGroup();
		}

		mNewRegion = mCurrRegionGroup;

		mBoardingNextBtn = retVal.findViewById(R.id.region_btn_next);
		mBoardingPrevBtn = retVal.findViewById(R.id.region_btn_prev);

		mRegionList = (ListView)retVal.findViewById(R.id.regionList);

		mAdapter = new RegionsAdapter(SWMHApp.get().getRegionGroups());
		mRegionList.setAdapter(mAdapter);
		mRegionList.setOnItemClickListener(this);

		if(mIsBoarding){

			// Prev is hidden when a subscription is already active or login options are hidden.
			if(SWMHApp.get().getActiveExtAbo() != null || SWMHApp.get().hideLoginOptions()){
				mBoardingPrevBtn.setVisibility(View.INVISIBLE);
			}
			else{
				mBoardingPrevBtn.setVisibility(View.VISIBLE);
			}

			mBoardingPrevBtn.setOnClickListener(this);

			mBoardingNextBtn.setVisibility(View.VISIBLE);
			mBoardingNextBtn.setOnClickListener(this);

			if(mCurrRegionGroup == null){
				mBoardingNextBtn.setEnabled(false);
			}

		}

		return retVal;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// getView sets the holder's regionGroup, so it names the group of the tapped row.
		RegionItemHolder h = (RegionItemHolder)view.getTag();

		mNewRegion = h.regionGroup;
		// Redraws the rows so that the selected mark moves to the new group.
		mAdapter.notifyDataSetChanged();

		if(mIsBoarding && mBoardingNextBtn != null){
			mBoardingNextBtn.setEnabled(true);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		mRegionList.clearChoices();

		int idx = -1;

		// Finds the list position of the pending region by group id. For example, with ids 3, 7
		// and 9 and a pending id of 7, idx becomes 1 and that row is checked. With no match,
		// nothing is checked.
		if(mAdapter.regions != null && mNewRegion != null){

			for(int i = 0; i < mAdapter.regions.size(); i++){

				if(mAdapter.regions.get(i).getGroupId() == mNewRegion.getGroupId()){
					idx = i;
					break;
				}

			}

		}

		if(idx >= 0){
			mRegionList.setItemChecked(idx, true);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsBoarding", mIsBoarding);
	}

	public RegionsBoardingFragment setBoardingMode(boolean boarding){
		mIsBoarding = boarding;
		return this;
	}

	class RegionItemHolder{

		TextView nameText;
		View selectedMark;
		PdfGroup regionGroup;

		public RegionItemHolder(View itemView) {

			nameText = (TextView)itemView.findViewById(R.id.regionNameText);
			selectedMark = itemView.findViewById(R.id.regionSelectedMark);

		}

	}

	class RegionsAdapter extends BaseAdapter {

		List<PdfGroup> regions;

		public RegionsAdapter(List<PdfGroup> regions) {
			this.regions = regions;
		}

		@Override
		public int getCount() {
			return regions.size();
		}

		@Override
		public Object getItem(int position) {
			return regions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, @Nullable View convertView, ViewGroup parent) {

			// Rows are recycled: a new view gets its holder once, and every bind below overwrites
			// the holder's region.
			if(convertView == null){
				convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_boarding_list_item, parent, false);
				convertView.setTag(new RegionItemHolder(convertView));
			}

			RegionItemHolder h = (RegionItemHolder)convertView.getTag();
			h.regionGroup = regions.get(position);

			h.nameText.setText(h.regionGroup.getName());

			// Marks the row whose group id equals the pending region and hides the mark on all
			// others, including recycled rows.
			if(mNewRegion != null && mNewRegion.getGroupId() == h.regionGroup.getGroupId()){
				h.selectedMark.setVisibility(View.VISIBLE);
			}
			else{
				h.selectedMark.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

}
