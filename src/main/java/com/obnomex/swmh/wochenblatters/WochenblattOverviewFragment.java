/*
 * Shows two grids in an archive overview: one with the latest document of each Wochenblatt group,
 * and one with every document of the Prospekte group, plus an advert shown either in a separate
 * container or as an extra grid cell. On resume the fragment registers for app events and, once
 * app state exists, reloads both lists from the archive and hands them to two OverviewAdapter
 * instances; delete-task events repeat that reload. setItems on each adapter decides where the
 * advert goes, using Google ads or the activity's current advert, and sets the matching span
 * lookup. Each ItemViewHolder follows its document's zip-dir event to show download progress and
 * marks. Clicks open, download, navigate or mark for deletion, depending on document kind, edit
 * mode and zip-dir status.
 */
package com.obnomex.swmh.wochenblatters;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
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
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.Advert;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHArchiveDeleteTask;
import com.obnomex.swmh.SWMHFragment;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WochenblattOverviewFragment extends SWMHFragment implements EvReceiver {
	protected RecyclerView mGrid;
	protected RecyclerView mGridProspekte;
	protected GridLayoutManager mGridLayoutManager;
	protected GridLayoutManager mGridProspekteLayoutManager;
	protected OverviewAdapter mWochenblattAdapter;
	protected OverviewAdapter mProspekteAdapter;

	protected EditModeController mEditCtrl;

	protected View mStaticAdvertContainer, mDynamicAdvertContainer;
	protected ImageView mStaticAdvertImageView;
	protected PublisherAdView mStaticAdView, mDynamicAdView;

	/**
	 * The adapters keep these same list instances, because setItems stores the reference.
	 * reloadDocs therefore refills them in place rather than replacing them.
	 */
	protected List<PdfDocumentArchived> mWochenblatters = new ArrayList<>();
	protected List<PdfDocumentArchived> mProspekte = new ArrayList<>();

	/**
	 * On smartphones the last position of the Prospekte grid spans the full row. That position is
	 * the advert cell appended by getItemCount. For example, with 3 columns and 5 documents plus
	 * an advert, position 5 gets span 3. The lookup reads mGridProspekte, so it is only set on
	 * that grid's layout manager.
	 */
	protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			if (SWMHApp.get().isSmartphone() && position == mGridProspekte.getAdapter().getItemCount() - 1)
				return mGridProspekteLayoutManager.getSpanCount();
			return 1;
		}
	};
	/**
	 * Every cell takes one column. This is used whenever no advert cell is appended.
	 */
	protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	};

	// documents of the group whose zip dir has status 3 (ready)
	List<PdfDocument> getDownloadedDocs(PdfGroup group) {
		// An empty group yields an empty list. Each document costs one getZipDirForDoc lookup.
		List<PdfDocument> docs = new ArrayList<>();

		for (PdfDocument doc : group.getDocuments()) {
			if (App.get().getZipDirForDoc(doc).getStatus() == 3)
				docs.add(doc);
		}

		return docs;
	}

	/**
	 * Uses the same status-3 test as getDownloadedDocs but stops at the first match.
	 * updateEditMark uses it to decide whether a Wochenblatt entry can be marked for deletion.
	 */
	boolean hasDownloadedDocs(PdfGroup group) {
		for (PdfDocument doc : group.getDocuments()) {
			if (App.get().getZipDirForDoc(doc).getStatus() == 3)
				return true;
		}

		return false;
	}

	public void init() {
		// The lists must be filled before the adapters bind them. reloadDocs swallows all errors,
		// so the adapters get whatever the lists hold by then.
		reloadDocs();
		setWochenblattAdapters();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.wochenblatt_overview_fragment, container, false);

		mStaticAdvertContainer = result.findViewById(R.id.libStaticAdvertView);
		mDynamicAdvertContainer = result.findViewById(R.id.merkDynamicAdvertView);

		// On smartphones the image view is searched inside the static container, otherwise
		// anywhere in the layout. It may be null, which the code below guards against.
		if (SWMHApp.get().isSmartphone()) {
			mStaticAdvertImageView = (ImageView) mStaticAdvertContainer.findViewById(R.id.advertImageDynamic);
		} else {
			mStaticAdvertImageView = (ImageView) result.findViewById(R.id.advertImageDynamic);
		}

		if (mStaticAdvertImageView != null)
			mStaticAdvertImageView.setOnClickListener(getMainActivity().getDefaultAdvertClickHandler());

		// The ad views are looked up only under this condition, and setItems touches them only
		// under the same condition.
		if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
			mStaticAdView = (PublisherAdView) mStaticAdvertContainer.findViewById(R.id.publisherAdView);
			mDynamicAdView = (PublisherAdView) mDynamicAdvertContainer.findViewById(R.id.publisherAdView);
		}

		mGrid = (RecyclerView) result.findViewById(R.id.wochenblattOverviewGrid);
		mGrid.setHasFixedSize(true);
		mGrid.setNestedScrollingEnabled(false);
		// Both grids read the column count from the same integer resource.
		mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
		mGrid.setLayoutManager(mGridLayoutManager);

		mGridProspekte = (RecyclerView) result.findViewById(R.id.wochenblattProspekteGrid);
		mGridProspekte.setHasFixedSize(true);
		mGridProspekte.setNestedScrollingEnabled(false);
		mGridProspekteLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
		mGridProspekte.setLayoutManager(mGridProspekteLayoutManager);

		mWochenblattAdapter = new OverviewAdapter(R.layout.wochenblatter_item);
		mProspekteAdapter = new OverviewAdapter(R.layout.wochenblatter_item);
		// This flag makes the adapter use the Prospekte layout manager and allows the appended
		// advert cell.
		mProspekteAdapter.prospekte = true;

		View[] secondaryEditBtns = {
				result.findViewById(R.id.contentEditCancelBtn),
				result.findViewById(R.id.contentEditConfirmBtn)
		};
		View[] primaryEditBtns = {
				result.findViewById(R.id.contentEditBtn)
		};

		mEditCtrl = new EditModeController(getActivity(),
				result.findViewById(R.id.contentEditBtn),
				secondaryEditBtns[0],
				secondaryEditBtns[1],
				secondaryEditBtns,
				primaryEditBtns,
				getString(R.string.archiveDeleteConfirmMsg),
				getText(R.string.libraryDeleteTaskProgressText)
		) {
			@Override
			public void onDeleteConfirm(HashSet<Object> marked, ProgressDialog progress) {
				if (marked.size() > 0) {
					List<PdfDocument> docs = new ArrayList<>();

					for (PdfDocument object : (HashSet<PdfDocument>) (HashSet) marked) {
						if (SWMHApp.get().isWochenblatt(object))
							docs.addAll(getDownloadedDocs(object.getGroup()));
						else
							docs.add(object);
					}

					new SWMHArchiveDeleteTask(docs, progress).execute((Void)null);
				}
			}

			@Override
			public void onEditModeStateChanged(boolean editMode) {
				// Rebinding runs updateEditMark in every visible holder, so delete marks appear or
				// vanish with the new mode.
				mGrid.getAdapter().notifyDataSetChanged();
				mGridProspekte.getAdapter().notifyDataSetChanged();
			}
		};

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The fragment registers on every resume. If there is no app state yet, loading waits for
		// the evAppInitDone event in uiEvent.
		EV.register("evAppInitDone", this);
		EV.register("evArchivDeleteTaskDone", this);
		EV.register("evOldIssuesAutoDeleteTaskDone", this);

		if (App.get().getState() == null)
			return;

		init();
		getMainActivity().updateSelectedMenuBtn();
	}

	protected void reloadDocs() {
		try {
			// Each Wochenblatt group contributes only its latest document, as an archived
			// document. If there are no groups, the Wochenblatt list ends up empty.
			ArchiveModel archive = App.get().archive();
			List<PdfGroup> wochenblattGroups = SWMHApp.get().getWochenblattGroups();
			List<PdfDocumentArchived> wochenblatter = new ArrayList<>();

			if (wochenblattGroups != null) {
				for (PdfGroup group : wochenblattGroups)
					wochenblatter.add(archive.getArchivedDoc(group.getLatestDoc()));
			}

			// The list is cleared and refilled in place so the adapter's reference stays valid.
			mWochenblatters.clear();
			mWochenblatters.addAll(wochenblatter);

			PdfGroup prospekteGroup = SWMHApp.get().getWochenblattProspekteGroup();

			// If there is no Prospekte group, mProspekte keeps its previous contents.
			if (prospekteGroup != null) {
				mProspekte.clear();

				for (PdfDocument doc : prospekteGroup.getDocuments()) {
					mProspekte.add(archive.getArchivedDoc(doc));
				}
			}
		} catch (Throwable e) {
			// An exception mid-loop leaves the lists only partly refilled.
			e.printStackTrace();
		}
	}

	public void setWochenblattAdapters() {
		// setItems re-decides advert placement and notifies. Setting the adapter again attaches it
		// to a grid created in onCreateView.
		mWochenblattAdapter.setItems(mWochenblatters);
		mGrid.setAdapter(mWochenblattAdapter);
		mProspekteAdapter.setItems(mProspekte);
		mGridProspekte.setAdapter(mProspekteAdapter);
	}

	@Override
	public boolean uiEvent(String evName, Object evData) {
		// A fragment that is not attached ignores every event.
		if (!isAdded())
			return false;

		if (evName.equals("evAppInitDone")) {
			AppState state = (AppState)evData;

			if (state == null)
				return true;

			// Only status codes 1 and 2 trigger loading; any other code leaves the grids as they
			// are.
			if (state.getStatusCode() == 1 || state.getStatusCode() == 2)
				init();
		} else if (!evName.equals("evZipDirReady") && !evName.equals("evZipDirRemoved")) {
			if (evName.equals("evArchivDeleteTaskDone") || evName.equals("evOldIssuesAutoDeleteTaskDone")) {
				reloadDocs();
				setWochenblattAdapters();
			}
		}

		return isResumed() && isVisible();
	}

	/**
	 * Binds one grid of documents. For the Prospekte grid it can add one trailing advert cell,
	 * whose view type and item id are both the sm_ads_block layout id.
	 */
	class OverviewAdapter extends RecyclerView.Adapter {
		protected int layoutId;
		protected List<PdfDocumentArchived> items;
		/**
		 * Set only on the non-Google path when isAdvertDynamic holds; it stays as it was on the
		 * Google path. When non-null and prospekte is true, it adds the trailing advert cell.
		 */
		protected Advert advert = null;
		boolean prospekte = false;

		OverviewAdapter(int layoutId) {
			super();
			this.layoutId = layoutId;
			// Document cells use the document id as a stable id, so rebinding after
			// notifyDataSetChanged can keep their views.
			setHasStableIds(true);
		}

		public void setItems(List<PdfDocumentArchived> items) {
			this.items = items;

			// isAdvertDynamic, given the item count, chooses between putting the advert in the
			// grid area (dynamic) and in the static container.
			if (isAdvertDynamic(items.size())) {
				if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
					mStaticAdvertContainer.setVisibility(View.GONE);
					// The listener is set before loadAd. The dynamic container becomes visible
					// only after an ad loads, and it is hidden again on failure.
					mDynamicAdView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							mDynamicAdView.setVisibility(View.GONE);
							mDynamicAdvertContainer.setVisibility(View.GONE);
						}

						@Override
						public void onAdLoaded() {
							mDynamicAdView.setVisibility(View.VISIBLE);
							mDynamicAdvertContainer.setVisibility(View.VISIBLE);
						}
					});

					PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
							.addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
							.build();
					mDynamicAdView.loadAd(adRequest);
					// On the Google path the dynamic ad lives in its own container, not in the
					// grid, so every cell keeps span 1.
					if (prospekte) {
						mGridProspekteLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
					} else {
						mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
					}
				} else {
					// The static container is made INVISIBLE, so it keeps its layout space while
					// the advert moves toward the grid.
					advert = getMainActivity().getCurrAdvert();
					if (mStaticAdvertContainer != null) mStaticAdvertContainer.setVisibility(View.INVISIBLE);
					// The Prospekte grid gets the full-width last cell only when an advert exists,
					// matching the extra position from getItemCount.
					if (prospekte) {
						if (advert == null) {
							mGridProspekteLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
						} else {
							mGridProspekteLayoutManager.setSpanSizeLookup(mAdvertSpanSizeLookup);
						}
					} else {
						if (advert == null) {
							mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
						} else {
							mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
						}
					}
				}
			} else {
				if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
					mDynamicAdvertContainer.setVisibility(View.GONE);
					mStaticAdView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							mStaticAdView.setVisibility(View.GONE);
							mStaticAdvertContainer.setVisibility(View.GONE);
						}

						@Override
						public void onAdLoaded() {
							mStaticAdView.setVisibility(View.VISIBLE);
							mStaticAdvertContainer.setVisibility(View.VISIBLE);
						}
					});

					PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
							.addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
							.build();
					mStaticAdView.loadAd(adRequest);
				} else {
					// Clearing the field removes the advert cell from getItemCount. The local
					// advert then fills the static container if there is one.
					advert = null;
					Advert advert = getMainActivity().getCurrAdvert();

					if (mStaticAdvertContainer != null && advert != null) {
						mStaticAdvertContainer.setVisibility(View.VISIBLE);
						mStaticAdvertImageView.setImageBitmap(advert.getBitmap());
					}
				}

				if (prospekte) {
					mGridProspekteLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
				} else {
					mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
				}
			}

			// Needed because items, advert and the span lookup may all have changed.
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			if (items == null) return 0;
			// For example, 4 Prospekte documents with an advert give 5 positions, and position 4
			// is the advert cell.
			if (advert != null && prospekte) return items.size() + 1;
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			if (prospekte && advert != null && position == items.size()) return R.layout.sm_ads_block;
			return items.get(position).getId();
		}

		@Override
		public int getItemViewType(int position) {
			// The view type is a layout resource id, which onCreateViewHolder inflates directly.
			if (prospekte && advert != null && position == items.size()) return R.layout.sm_ads_block;
			return layoutId;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ItemViewHolder holder_;
			PdfDocument pdfDoc;
			holder_ = (ItemViewHolder) holder;

			// Positions below items.size() are documents. Only the appended advert position lies
			// beyond them.
			if (position < items.size()) {
				pdfDoc = items.get(position);

				if (holder_.getItemViewType() != R.layout.sm_ads_block) {
					holder_.pdfDoc = pdfDoc;

					if(pdfDoc instanceof PdfDocumentArchived) {
						holder_.archivedDoc = (PdfDocumentArchived) pdfDoc;
					} else {
						holder_.archivedDoc = App.get().archive().getArchivedDoc(holder_.pdfDoc);
					}

					// The holder then receives this document's zip-dir updates through its
					// uiEvent.
					holder_.zipDirEventName = holder_.pdfDoc.getEvQueueZipDirEvent();
					EV.register(holder_.zipDirEventName, holder_);
					holder_.zipDir = App.get().getZipDirForDoc(holder_.pdfDoc);
					holder_.applyZipDir(holder_.zipDir);
					holder_.itemView.setTag(holder_);
					// The thumbnail is keyed by cover URL and PDF update time, so a newer PDF
					// update asks for a fresh cover. The holder is its listener.
					holder_.thumb = ThumbsManager.get().getThumb(pdfDoc.getCoverUrl(false), Long.toString(pdfDoc.getPdfUpdate().getTime()), holder_);
					Bitmap bmp = holder_.thumb.getBitmap();

					// A missing cover starts fully transparent, and thumbAvailable fades it in
					// once the bitmap arrives. A cached cover is shown opaque, also in a recycled
					// holder left transparent by its earlier cover.
					if (bmp == null)
						holder_.coverImage.setAlpha(0f);
					else
						holder_.coverImage.setAlpha(1f);

					holder_.coverImage.setImageBitmap(bmp);
					holder_.nameText.setText(pdfDoc.getName());
					holder_.dateText.setText(SWMHApp.get().formatIssueDate(pdfDoc.getReleaseDateFull()));

					if (SWMHApp.get().pdfHasMerks(pdfDoc.getId())) {
						holder_.merkMark.setVisibility( View.VISIBLE);
					} else {
						holder_.merkMark.setVisibility(View.INVISIBLE);
					}

					// Non-Prospekte entries hide the date, download mark and merk mark, overriding
					// the merk visibility set just above.
					if (!SWMHApp.get().isWochenblattProspekte(holder_.pdfDoc)) {
						holder_.dateText.setVisibility(View.INVISIBLE);
						holder_.downloadMark.setVisibility(View.INVISIBLE);
						holder_.merkMark.setVisibility(View.INVISIBLE);
					}
				}

				// This runs for every document cell, so delete marks follow edit mode after each
				// rebind.
				holder_.updateEditMark(mEditCtrl.isEditMode(), mEditCtrl.isMarked(holder_.pdfDoc));
			} else if (advert != null && holder_.getItemViewType() == R.layout.sm_ads_block) {
				// Storing the advert lets onClick pass it to handleAdvertClick.
				holder_.advert = advert;
				holder_.coverImage.setImageBitmap(advert.getBitmap());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			return new ItemViewHolder(row, viewType);
		}
	}

	class ItemViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EvReceiver, View.OnClickListener {
		protected String zipDirEventName;
		protected ZipDir zipDir;
		protected PdfDocument pdfDoc;
		protected PdfDocumentArchived archivedDoc;
		protected Advert advert;
		protected View itemView;
		protected Thumb thumb;
		protected ImageView coverImage;
		protected TextView nameText, dateText, progressText;
		protected ProgressBar progressBar;
		protected View downloadLayer, deleteMark, downloadMark, updateMark, merkMark;

		public ItemViewHolder(View view, int layoutId) {
			super(view);
			itemView = view;
			view.setOnClickListener(this);

			// The advert layout has only a cover image, so the other view fields stay null.
			// Document-specific methods are used only for document cells.
			if (layoutId == R.layout.sm_ads_block) {
				coverImage = view.findViewById(R.id.advertImageDynamic);
				coverImage.setOnClickListener(this);
			} else {
				coverImage = view.findViewById(R.id.libItemCoverImg);
				nameText = view.findViewById(R.id.libItemPdfNameText);
				dateText = view.findViewById(R.id.libItemPdfDateText);
				progressText = view.findViewById(R.id.libItemDownloadProgressText);
				progressBar = view.findViewById(R.id.libItemDownloadProgressBar);
				downloadLayer = view.findViewById(R.id.libItemDownloadLayer);
				deleteMark = view.findViewById(R.id.libItemDeleteMark);
				downloadMark = view.findViewById(R.id.libItemDownloadMark);
				updateMark = view.findViewById(R.id.libItemUpdateMark);
				merkMark = view.findViewById(R.id.libItemHasMerkMark);
			}
		}

		@Override
		public void onClick(View v) {
			if (getItemViewType() == R.layout.sm_ads_block) {
				getMainActivity().handleAdvertClick(advert);
			} else if (SWMHApp.get().isWochenblatt(pdfDoc)) {
				if (mEditCtrl.isEditMode()) {
					boolean yes = mEditCtrl.toggleMark(pdfDoc);
					updateEditMark(true, yes);
				} else {
					getMainActivity().gotoWochenblattFragment(pdfDoc.getGroupId());
				}
			} else if (zipDir.getStatus() == 3) {
				if (mEditCtrl.isEditMode()) {
					boolean yes = mEditCtrl.toggleMark(pdfDoc);
					updateEditMark(true, yes);
				} else {
					if (archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
						issueUpdatePopupShow(archivedDoc, zipDir);
					} else {
						getMainActivity().openPdf(pdfDoc, -1, false);
					}
				}
			} else if (zipDir.getStatus() == 0) {
				if (!getMainActivity().noNetwork() && !mEditCtrl.isEditMode()) {
					SWMHApp.get().downloadDoc(pdfDoc);
				}
			}
		}

		@Override
		public boolean thumbAvailable(Thumb thumb) {
			// Ignores a thumb that arrives after the holder was rebound to another document.
			if (thumb != this.thumb)
				return false;

			Bitmap bitmap = thumb.getBitmap();
			coverImage.setImageBitmap(bitmap);

			// Fades the cover in from the alpha 0 set in onBindViewHolder.
			if (bitmap != null)
				coverImage.animate().alpha(1f);
			return true;
		}

		@Override
		public void thumbError(Thumb thumb, int errorCode) {
			coverImage.setImageBitmap(null);
		}

		/**
		 * activated is the edit mode and yes is whether the document is marked. A Wochenblatt
		 * entry shows the mark only if its group has a status-3 document; any other document shows
		 * it only at status 3.
		 */
		public void updateEditMark(boolean activated, boolean yes) {
			if (SWMHApp.get().isWochenblatt(pdfDoc)) {
				if (hasDownloadedDocs(pdfDoc.getGroup())) {
					deleteMark.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
					deleteMark.setActivated(yes);
				} else {
					deleteMark.setVisibility(View.INVISIBLE);
					deleteMark.setActivated(false);
				}
			} else if (zipDir.getStatus() == 3) {
				deleteMark.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
				deleteMark.setActivated(yes);
			} else {
				deleteMark.setVisibility(View.INVISIBLE);
				deleteMark.setActivated(false);
			}
		}

		@Override
		public boolean uiEvent(String evName, Object evData) {
			// Only this holder's own document event is taken. Its ZipDir is stored for onClick and
			// updateEditMark.
			if (evName.equals(zipDirEventName)) {
				zipDir = (ZipDir) evData;
				applyZipDir(zipDir);
				return true;
			}

			return false;
		}

		protected void applyZipDir(ZipDir zipDir) {
			// A Wochenblatt entry stands for a group, so it never shows download state, and its
			// zipDir field is not changed here.
			if (SWMHApp.get().isWochenblatt(pdfDoc)) {
				downloadLayer.setVisibility(View.INVISIBLE);
				updateMark.setVisibility(View.GONE);
				return;
			}

			this.zipDir = zipDir;

			switch (zipDir.getStatus()) {
				case 0:
					downloadLayer.setVisibility(View.INVISIBLE);
					downloadMark.setVisibility(View.VISIBLE);
					updateMark.setVisibility(View.GONE);
					break;
				case 1:
				case 2:
					ZipDownload download = this.zipDir.getDownloadTask();

					if (download == null) {
						// With no download task yet, the bar shows 0 of 1000.
						progressText.setText(TextUtils.getPercent(0, 1000));
						progressBar.setMax(1000);
						progressBar.setProgress(0);
					} else {
						progressText.setText(TextUtils.getPercent(download.getProgress(), download.getProgressMax()));
						progressBar.setMax(download.getProgressMax());
						progressBar.setProgress(download.getProgress());
					}

					progressText.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.invalidate();
					downloadLayer.setVisibility(View.VISIBLE);
					downloadMark.setVisibility(View.INVISIBLE);
					updateMark.setVisibility(View.GONE);
					break;
				case 3:
					downloadLayer.setVisibility(View.INVISIBLE);
					downloadMark.setVisibility(View.INVISIBLE);

					// A ready document shows the update mark when the archive marks it as updated.
					if (archivedDoc != null && archivedDoc.isUpdated())
						updateMark.setVisibility(View.VISIBLE);
					else
						updateMark.setVisibility(View.GONE);
					break;
			}
		}
	}
}
