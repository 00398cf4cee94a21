/*
 * Shows the documents of one group as a grid of covers, narrowed to a chosen year and month, and
 * lets the user download, open, update or mark downloaded issues for deletion. onResume registers
 * for app events and calls init, which runs reloadDocs (builds a DateOrderTree from the group's
 * archived documents and copies the selected period, sorted, into mPdfDocuments) and then
 * fillGridAdapters (places the advert and rebinds the grid). The period popup calls back
 * zeitraumSelect, and the delete-done events reload, so each of these paths ends in
 * fillGridAdapters. Each document cell's GridItemHolder listens for its download-status event and
 * its cover thumbnail. onCreateView must run before init, because init uses the views, the layout
 * manager and the groupId set there.
 */
package com.obnomex.swmh.wochenblatters;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.swmh.Advert;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHArchiveDeleteTask;
import com.obnomex.swmh.SWMHFragment;
import com.obnomex.swmh.ZeitraumFragment;
import com.obnomex.swmh.ZeitraumListener;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class WochenblattFragment extends SWMHFragment implements  View.OnClickListener, EvReceiver, ZeitraumListener<PdfDocumentArchived>  {
    public static final String GROUP_ID_BUNDLE_KEY = "group_id_bundle_key";

	protected RecyclerView mGrid;
	protected GridAdapter mAdapter;
	protected GridLayoutManager mGridLayoutManager;
	protected TextView mZeitraumBtn;	
	protected ZeitraumFragment mZeitraumFragment;
	protected EditModeController mEditCtrl;
	/**
	 * The adapter's mItems is set to this same list instance, so splitDocs refills it in place and
	 * the grid only shows the change after notifyDataSetChanged.
	 */
	protected List<PdfDocumentArchived> mPdfDocuments = new ArrayList<PdfDocumentArchived>();
	/**
	 * Rebuilt on every reloadDocs and handed to the period popup each time it opens, so the popup
	 * sees the current documents.
	 */
	protected DateOrderTree<PdfDocumentArchived> mDocTree;
	protected View mStaticAdvertContainer;
	protected View mDynamicAdvertContainer;
	protected ImageView mStaticAdvertImageView;
	protected PublisherAdView mStaticAdView;
	protected PublisherAdView mDynamicAdView;
	protected View mBackBtn;
	/**
	 * Read from the fragment arguments in onCreateView; reloadDocs uses it to find the group whose
	 * documents are listed.
	 */
	private int groupId;

	// Integer.MAX_VALUE selects all dates
	protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
	protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;

	/**
	 * On smartphones the last adapter position fills a whole row. For example, with 3 columns, 7
	 * documents and an advert, the count is 8, so position 7 gets span 3 and positions 0 to 6 get
	 * span 1. It is installed only when the adapter holds an advert, so the last cell is that
	 * advert.
	 */
	protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
	    @Override
	    public int getSpanSize(int pos) {
	    	if(!SWMHApp.get().isSmartphone()){
	    		return 1;
	    	}
	    	
	    	RecyclerView.Adapter ad = mGrid.getAdapter();
	    	int count = ad.getItemCount();
	    	
	    	return pos == count - 1 ? mGridLayoutManager.getSpanCount() : 1;
	    }
	};
	
	protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
	    @Override
	    public int getSpanSize(int pos) {
	    	return 1;
	    }
	};
	
	/**
	 * Decides where the advert goes. When isAdvertDynamic reports true for the item count, the
	 * advert goes inside the grid; otherwise it goes in the separate static container. The span
	 * lookup it installs must match whether the adapter counts an extra advert cell.
	 */
	public void fillGridAdapters(){
		GridAdapter grid = mAdapter;
		grid.mItems = mPdfDocuments;
		
		boolean dynamic = isAdvertDynamic(grid.mItems.size());
		if (dynamic) {
			// With Google ads on a smartphone, the dynamic ad view loads its own request with the
			// custom targeting pair. The grid keeps the plain lookup, so no row is reserved for an
			// advert.
			if(SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
				mStaticAdvertContainer.setVisibility(View.GONE);
				mDynamicAdView.setAdListener(new DynamicAdListener(grid));
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue)).build();
				mDynamicAdView.loadAd(adRequest);
				mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
			} else {
				// The in-house advert becomes the adapter's trailing cell. INVISIBLE hides the
				// static container but keeps its layout space.
				grid.mAdvert = getMainActivity().getCurrAdvert();
				
				if (mStaticAdvertContainer != null) {
					mStaticAdvertContainer.setVisibility(View.INVISIBLE);
				}
				// Without a current advert, the adapter adds no extra cell, so the full-row lookup
				// would stretch the last document instead.
				if(grid.mAdvert == null) {
					mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
				} else {
					mGridLayoutManager.setSpanSizeLookup(mAdvertSpanSizeLookup);
				}
			}
		} else {
			// Here the advert always sits outside the grid. With Google ads, the dynamic container
			// is hidden and the static ad view loads the request.
			if(SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
				mDynamicAdvertContainer.setVisibility(View.GONE);
				mStaticAdView.setAdListener(new StaticAdListener(grid));
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue)).build();
				mStaticAdView.loadAd(adRequest);
			} else {
				// Clearing mAdvert drops the trailing advert cell. The static container shows only
				// when both the container and a current advert exist.
				grid.mAdvert = null;
				Advert advert = getMainActivity().getCurrAdvert();
				if (mStaticAdvertContainer != null && advert != null) {
					mStaticAdvertContainer.setVisibility(View.VISIBLE);
					mStaticAdvertImageView.setImageBitmap(advert.getBitmap());
				}
			}
			mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
		}
		
		grid.notifyDataSetChanged();
		// Setting the adapter again after the notify attaches it on the first call and rebinds
		// every cell with the lookup chosen above.
		mGrid.setAdapter(grid);
	}

	public void init(){
		// reloadDocs must run first, because fillGridAdapters reads mPdfDocuments and its size.
		reloadDocs();
		fillGridAdapters();
	}
	
	@Override
	public void onClick(View aView) {
		if(aView == mZeitraumBtn){
			// The popup is created once and reused, so its position and width are set only on this
			// first click.
			if(mZeitraumFragment == null){
				mZeitraumFragment = new ZeitraumFragment<PdfDocumentArchived>();
				if(SWMHApp.get().isSmartphone()) {
					int posY = getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY);
					mZeitraumFragment.setPositionY(posY);
					mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					// The popup is as wide as the period button plus one side margin.
					int width = mZeitraumBtn.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.librarySideMargin);
					mZeitraumFragment.setWidth(width);
				} else {
					int posX = getResources().getDimensionPixelSize(R.dimen.zeitraumPopupXWochenblatt);
					int posY = getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY);
					mZeitraumFragment.setPosition(posX, posY);
				}
			}
			// setup runs on every click with the current tree and selection, so a reopened popup
			// reflects reloads and the last choice.
			mZeitraumFragment.setup(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
			mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");
		} else if(aView == mBackBtn) {
			getMainActivity().gotoWochenblattOverviewFragment();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.wochenblatt_fragment, container, false);

		mZeitraumBtn = (TextView)root.findViewById(R.id.libZeitraumBtn);
		mZeitraumBtn.setOnClickListener(this);

		mStaticAdvertContainer = root.findViewById(R.id.libStaticAdvertView);
		mDynamicAdvertContainer = root.findViewById(R.id.merkDynamicAdvertView);
		// On smartphones the image is looked up inside the static container; otherwise it is
		// looked up in the whole layout. It may be absent, hence the null check below.
		if(SWMHApp.get().isSmartphone()) {
			mStaticAdvertImageView = (ImageView)mStaticAdvertContainer.findViewById(R.id.advertImageDynamic);
		} else {
			mStaticAdvertImageView = (ImageView)root.findViewById(R.id.advertImageDynamic);
		}
		if (mStaticAdvertImageView != null) {
			mStaticAdvertImageView.setOnClickListener(getMainActivity().getDefaultAdvertClickHandler());
		}
		
		// The ad views are looked up only under the same condition that fillGridAdapters uses
		// before touching them.
		if(SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
			mStaticAdView = (PublisherAdView)mStaticAdvertContainer.findViewById(R.id.publisherAdView);
			mDynamicAdView = (PublisherAdView)mDynamicAdvertContainer.findViewById(R.id.publisherAdView);
		}
		
		mGrid = (RecyclerView)root.findViewById(R.id.libGrid);
		mGrid.setHasFixedSize(true);
		mGrid.setNestedScrollingEnabled(false);
		mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), RecyclerView.VERTICAL, false);
        mGrid.setLayoutManager(mGridLayoutManager);
		// The adapter is not attached here; fillGridAdapters attaches it after the first data
		// load.
		mAdapter = new GridAdapter(R.layout.wochenblatter_item);

		View[] okCancelBtns = {
			root.findViewById(R.id.contentEditCancelBtn),
			root.findViewById(R.id.contentEditConfirmBtn)
		};

		View[] navBtns = {
			root.findViewById(R.id.contentEditBtn),
			root.findViewById(R.id.libZeitraumBtn),
			root.findViewById(R.id.backBtn)
		};

		// The edit button is passed on its own and inside navBtns; the cancel and confirm buttons
		// are passed singly and as a pair.
		mEditCtrl = new EditModeController(getActivity(), root.findViewById(R.id.contentEditBtn), okCancelBtns[0], okCancelBtns[1], okCancelBtns, navBtns, getString(R.string.archiveDeleteConfirmMsg), getText(R.string.libraryDeleteTaskProgressText)){
			@Override
			public void onEditModeStateChanged(boolean active){
				// Rebinding every cell lets onBindViewHolder show or hide the delete marks for the
				// new mode.
				mGrid.getAdapter().notifyDataSetChanged();
			}

			@Override
			public void onDeleteConfirm(HashSet<Object> marked, ProgressDialog progressDialog) {
				// The marked set holds the PdfDocument objects passed to toggleMark from the
				// cells, so each cast holds. An empty set starts no task.
				if (marked.size() > 0) {
					ArrayList<PdfDocument> docs = new ArrayList<>();
					for (Object doc : marked) docs.add((PdfDocument) doc);
					new SWMHArchiveDeleteTask(docs, progressDialog).execute(new Void[]{null});
				}
			}

		};
		
		mBackBtn = root.findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(this);
		// getInt returns 0 if the key is missing from the arguments.
		groupId = getArguments().getInt(GROUP_ID_BUNDLE_KEY);
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The popup is a child dialog, so it is dismissed on pause and when the view is destroyed,
		// which keeps it from staying over a hidden fragment.
		if(mZeitraumFragment != null && mZeitraumFragment.isVisible()){
			mZeitraumFragment.dismiss();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(mZeitraumFragment != null && mZeitraumFragment.isVisible()){
			mZeitraumFragment.dismiss();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		EV.register("evAppInitDone", this);
		EV.register("evArchivDeleteTaskDone", this);
		EV.register("evOldIssuesAutoDeleteTaskDone", this);
		// With no app state yet, the grid stays unfilled until evAppInitDone arrives and uiEvent
		// calls init.
		if(App.get().getState() == null){
			return;
		}
		
		init();
		getMainActivity().updateSelectedMenuBtn();
	}
	
	/**
	 * Each document of the group is mapped to its archived counterpart before the tree is built.
	 * If the stored year and month give no node, the grid falls back to all documents and the
	 * selection resets to Integer.MAX_VALUE. Any Throwable is only printed, so a failed load
	 * leaves the lists as far as they got, and init still calls fillGridAdapters.
	 */
	protected void reloadDocs(){
		try{
			ArchiveModel arch = App.get().archive();
			List<PdfDocumentArchived> allDocs = new ArrayList<>();
			for(PdfDocument doc : App.get().getState().getPdfPlaces().findGroupById(groupId).getDocuments()) {
				allDocs.add(arch.getArchivedDoc(doc));
			}

			mDocTree = new DateOrderTree<PdfDocumentArchived>(allDocs);
			DateOrderTree.DateOrderTreeNode selectedNode = mDocTree.getNode(mZeitraumSelectedYear, mZeitraumSelectedMonth);
			if(selectedNode == null){
				splitDocs(allDocs);
				mZeitraumBtn.setText(getString(R.string.zeitraumAllOption));
				mZeitraumSelectedYear = Integer.MAX_VALUE;
				mZeitraumSelectedMonth = Integer.MAX_VALUE;
			} else {
				// The node's items are cast, with no check, to the archived document type that the
				// tree was built from.
				splitDocs((List<PdfDocumentArchived>) selectedNode.getItems());
				mZeitraumBtn.setText(selectedNode.formatToString(getString(R.string.zeitraumAllOption), false));
			}
		}
		catch(Throwable err){
			err.printStackTrace();
		}
	}
	
	protected void splitDocs(final List<PdfDocumentArchived> fromDocs){
		// The list is refilled in place rather than replaced, to keep the instance shared with the
		// adapter.
		mPdfDocuments.clear();
		for (int i = 0; i < fromDocs.size(); i++) {
			PdfDocumentArchived doc = fromDocs.get(i);
			mPdfDocuments.add(doc);
		}
		
		// The shown order comes only from this comparator, whatever order the caller passed.
		Collections.sort(mPdfDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);
	}
	
	@Override
	public boolean uiEvent(String event, Object payload) {
		// Events that arrive while the fragment is detached are refused before any view is
		// touched.
		if (!isAdded())
			return false;

		if (event.equals("evAppInitDone")) {
			AppState s = (AppState) payload;
			// A null state is reported as handled without loading anything.
			if(s == null) {
				return true;
			}
			
			// Only these two status codes trigger a reload; other states leave the grid as it is.
			if (s.getStatusCode() == 1 || s.getStatusCode() == 2) {
				init();
			}
		} else if (event.equals("evZipDirReady")) {

		} else if (event.equals("evZipDirRemoved")) {

		} else if (event.equals("evArchivDeleteTaskDone") || event.equals("evOldIssuesAutoDeleteTaskDone")) {
			// After a delete task, the tree is rebuilt, so a period that no longer has documents
			// falls back to all.
			reloadDocs();
			fillGridAdapters();
		}
		// Reports true only while the fragment is attached, resumed and visible.
		return isAdded() && isResumed() && isVisible();
	}

	@Override
	public void zeitraumSelect(List<PdfDocumentArchived> docs, String caption, int year, int month){
		mZeitraumBtn.setText(caption);
		mZeitraumSelectedYear = year;
		mZeitraumSelectedMonth = month;
		splitDocs(docs);
		fillGridAdapters();
	}
	
	/**
	 * Holds one grid cell. Document cells track the download status and cover of their document;
	 * advert cells use only mCoverImage and mBoundAdvert.
	 */
	class GridItemHolder extends RecyclerView.ViewHolder implements ThumbListener, EvReceiver, View.OnClickListener {

		protected PdfDocument mDoc;
		protected PdfDocumentArchived mArchivedDoc;
		protected View mItemView;
		protected ImageView mCoverImage;
		protected TextView mNameText;
		protected TextView mDateText;
		protected TextView mProgressText;
		protected ProgressBar mProgressBar;
		protected View mDownloadLayer;
		protected View mDeleteMark;
		protected View mDownloadMark;
		protected View mUpdateMark;
		protected View mMerkMark;
		protected ZipDir mZipDir;
		protected Thumb mThumb;
		protected String mZipDirEventName;
		protected Advert mBoundAdvert;

		public GridItemHolder(View itemView, int viewType) {
			super(itemView);
			
			mItemView = itemView;
            mItemView.setOnClickListener(this);
			
			// viewType is the layout resource id that the adapter's getItemViewType returns.
			if(viewType == R.layout.sm_ads_block) {
				mCoverImage = (ImageView)itemView.findViewById(R.id.advertImageDynamic);
				mCoverImage.setOnClickListener(this);
			} else {
				mCoverImage = (ImageView)itemView.findViewById(R.id.libItemCoverImg);
				mNameText = (TextView)itemView.findViewById(R.id.libItemPdfNameText);
				mDateText = (TextView)itemView.findViewById(R.id.libItemPdfDateText);
				mProgressText = (TextView)itemView.findViewById(R.id.libItemDownloadProgressText);
				mProgressBar = (ProgressBar)itemView.findViewById(R.id.libItemDownloadProgressBar);
				mDownloadLayer = itemView.findViewById(R.id.libItemDownloadLayer);
				mDeleteMark = itemView.findViewById(R.id.libItemDeleteMark);
				mDownloadMark = itemView.findViewById(R.id.libItemDownloadMark);
				mUpdateMark = itemView.findViewById(R.id.libItemUpdateMark);
				mMerkMark = itemView.findViewById(R.id.libItemHasMerkMark);
			}
		}
		

		@Override
		public void onClick(View clickTarget) {
			int type = getItemViewType();
			// Both the cell and its image route clicks to the advert bound in onBindViewHolder.
			if(type == R.layout.sm_ads_block) {
				getMainActivity().handleAdvertClick(mBoundAdvert);
			} else {
				// status 3: downloaded, status 0: not downloaded
				if(mZipDir.getStatus() == 3){
					// In edit mode, a click on a downloaded issue only toggles its delete mark.
					if(mEditCtrl.isEditMode()){
						boolean marked = mEditCtrl.toggleMark(mDoc);
						updateDeleteMark(true, marked);
					}
					else{
						// An updated issue opens the update popup only with network; without it,
						// the old copy opens.
						if (mArchivedDoc != null && mArchivedDoc.isUpdated() && Settings.hasNetwork()){
							issueUpdatePopupShow(mArchivedDoc, mZipDir);
						}
						else{
		                    			getMainActivity().openPdf(mDoc, -1, false);
						}
					}
				}
				else if(mZipDir.getStatus() == 0 && !getMainActivity().noNetwork() && !mEditCtrl.isEditMode()){
					SWMHApp.get().downloadDoc(mDoc);
				}
			}
		}

		@Override
		public boolean thumbAvailable(Thumb th) {
			// After recycling, a callback can still come for the cell's previous thumb, so only
			// the current mThumb may set the image. The fade-in undoes the zero alpha set in
			// onBindViewHolder.
			if(th != mThumb){
				return false;
			}

			Bitmap bmp = th.getBitmap();
			mCoverImage.setImageBitmap(bmp);
			if(bmp != null) {
				mCoverImage.animate().alpha(1);
			}
			return true;
		}

		@Override
		public void thumbError(Thumb th, int errCode) {
			// Unlike thumbAvailable, this clears the image without checking which thumb failed.
			mCoverImage.setImageBitmap(null);
		}
		
		public void updateDeleteMark(boolean editMode, boolean marked){
			// Only downloaded issues can carry a delete mark. Any other cell hides and deactivates
			// it, whatever the edit mode.
			if(mZipDir.getStatus() == 3){
				mDeleteMark.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
				mDeleteMark.setActivated(marked);
			}
			else{
				mDeleteMark.setVisibility(View.INVISIBLE);
				mDeleteMark.setActivated(false);
			}
		}

		@Override
		public boolean uiEvent(String event, Object payload) {
			// The event name is per document and set in onBindViewHolder, so only this cell's
			// document updates it.
			if(event.equals(mZipDirEventName)){
				ZipDir z = (ZipDir)payload;
				updateDownloadState(z);
				return true;
			}

			return false;
		}

		protected void updateDownloadState(ZipDir z) {
			// Storing the latest ZipDir lets onClick and updateDeleteMark decide from the current
			// status. A status outside 0 to 3 leaves the views unchanged.
			mZipDir = z;
			int status = z.getStatus();
			// 3: downloaded, 0: not downloaded, 1 and 2: download in progress
			switch (status) {

				case 3:
					mDownloadLayer.setVisibility(View.INVISIBLE);
					mDownloadMark.setVisibility(View.INVISIBLE);
					if (mArchivedDoc != null && mArchivedDoc.isUpdated()){
						mUpdateMark.setVisibility(View.VISIBLE);
					}
					else{
						mUpdateMark.setVisibility(View.GONE);
					}
					break;

				case 0:
					mDownloadLayer.setVisibility(View.INVISIBLE);
					mDownloadMark.setVisibility(View.VISIBLE);
					mUpdateMark.setVisibility(View.GONE);
					break;

				case 1:
				case 2:

					// With no download task, the progress shows 0 of 1000; otherwise it shows the
					// task's own progress and maximum.
					ZipDownload task = mZipDir.getDownloadTask();
					if (task == null) {
						mProgressText.setText(TextUtils.getPercent(0, 1000));
						mProgressBar.setMax(1000);
						mProgressBar.setProgress(0);
					} else {
						mProgressText.setText(TextUtils.getPercent(task.getProgress(), task.getProgressMax()));
						mProgressBar.setMax(task.getProgressMax());
						mProgressBar.setProgress(task.getProgress());
					}

					mProgressText.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.invalidate();

					mDownloadLayer.setVisibility(View.VISIBLE);
					mDownloadMark.setVisibility(View.INVISIBLE);
					mUpdateMark.setVisibility(View.GONE);
					break;
			}
		}
	}
	
	/**
	 * Serves the documents and, when mAdvert is set, one extra advert cell after the last
	 * document.
	 */
	class GridAdapter extends RecyclerView.Adapter {
		
		protected List<PdfDocumentArchived> mItems;
		protected int mLayoutRes;
		protected Advert mAdvert = null;
		final WochenblattFragment wochenblattFragment = WochenblattFragment.this;

		GridAdapter(int layoutRes){
			mLayoutRes = layoutRes;
			// Stable ids come from the document ids, and the advert cell uses a resource id, so
			// these must not collide.
			this.setHasStableIds(true);
		}

		@Override
		public int getItemCount() {
			// For example, 5 documents with an advert give 6 cells, and position 5 is the advert.
			if(mItems == null) {
				return 0;
			}
			if (mAdvert == null) {
				return mItems.size();
			} else {
				return mItems.size() + 1;
			}
		}
		
		@Override
		public long getItemId(int position) {
			// The advert sits exactly at index mItems.size(), one past the last document.
			if(mAdvert != null && position == mItems.size()) {
				return R.id.libStaticAdvertView;
			} else {
				return mItems.get(position).getId();
			}
		}
		
		@Override
		public int getItemViewType(int position) {
			if(mAdvert != null && position == mItems.size()) {
				return R.layout.sm_ads_block;
			} else {
				return mLayoutRes;
			}
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder h, int position){
			GridItemHolder holder = (GridItemHolder)h;
			if (position < mItems.size()) {
				PdfDocument doc = mItems.get(position);
				if(holder.getItemViewType() != R.layout.sm_ads_block) {
					holder.mDoc = doc;
					if(doc instanceof PdfDocumentArchived) {
						holder.mArchivedDoc = (PdfDocumentArchived)doc;
					} else {
						holder.mArchivedDoc = App.get().archive().getArchivedDoc(holder.mDoc);
					}
					holder.mZipDirEventName = holder.mDoc.getEvQueueZipDirEvent();

					// The holder is registered for its document's status event, then set at once
					// from the current ZipDir, so it does not wait for the next event.
					EV.register(holder.mZipDirEventName, holder);
					holder.updateDownloadState(App.get().getZipDirForDoc(holder.mDoc));
					holder.mItemView.setTag(holder);

					// The thumb is keyed by cover URL and PDF update time, so an updated PDF
					// fetches a fresh cover.
					holder.mThumb = ThumbsManager.get().getThumb(holder.mDoc.getCoverUrl(false), Long.toString(holder.mDoc.getPdfUpdate().getTime()), holder);
					Bitmap bmp = holder.mThumb.getBitmap();
					// The view's alpha, which thumbAvailable fades in; ImageView.setAlpha(int) would
					// instead make every later image of the cell transparent.
					if (bmp == null) {
						holder.mCoverImage.setAlpha(0f);
					} else {
						// A recycled cell may still be transparent from a cover that was pending.
						holder.mCoverImage.setAlpha(1f);
					}
					holder.mCoverImage.setImageBitmap(bmp);

					holder.mNameText.setText(doc.getName());
					// Supplements and brochures show a date range up to their expiry; other
					// documents show the issue date.
					if (SWMHApp.get().isBeilage(doc)){
						holder.mDateText.setText(SWMHApp.get().formatBeilageDate(doc.getReleaseDateFull(), doc.getExpireDate()));
					}
					else if (SWMHApp.get().isProspekte(doc)){
						holder.mDateText.setText(SWMHApp.get().formatBeilageDate(doc.getReleaseDateFull(), doc.getExpireDate()));
					}else {
						holder.mDateText.setText(SWMHApp.get().formatIssueDate(doc.getReleaseDateFull()));
					}

					if (SWMHApp.get().pdfHasMerks(doc.getId())){
						holder.mMerkMark.setVisibility(View.VISIBLE);
					}
					else{
						holder.mMerkMark.setVisibility(View.INVISIBLE);
					}
				}
				
				// The delete mark is refreshed on every bind, which is how notifyDataSetChanged
				// shows edit-mode changes.
				holder.updateDeleteMark(mEditCtrl.isEditMode(), mEditCtrl.isMarked(holder.mDoc));
			} else {
				if(mAdvert != null && holder.getItemViewType() == R.layout.sm_ads_block) {
					// The advert is stored on the holder so a click reports the advert that was
					// shown.
					holder.mBoundAdvert = mAdvert;
					holder.mCoverImage.setImageBitmap(mAdvert.getBitmap());
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The view type is itself the layout id, so it is inflated directly.
			View item = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			return new GridItemHolder(item, viewType);
		}
	}
}
