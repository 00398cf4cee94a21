/*
 * Shows archived documents in a grid with three tabs (Zeitungen, Beilagen, Prospekte), optionally
 * narrowed to a year and month chosen in a ZeitraumFragment popup, with an advert shown either as
 * an extra grid cell or in a separate container. reloadDocs builds a DateOrderTree from the
 * archived documents, and splitDocs sorts the selected period's items into three lists. A fillWith
 * method then hands one list to its DocumentAdapter and activates the matching header button; that
 * activated state is later read back to decide which tab to refill after deletes or a new period.
 * Each cell is a DocumentViewHolder that listens for its document's zip events and cover
 * thumbnail, and its clicks open, download or mark documents through the shared
 * EditModeController.
 */
package com.obnomex.swmh;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfPlaces;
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
import java.util.Iterator;
import java.util.List;

/**
 * Acts as click handler for its header buttons, as event receiver for app init and delete-task
 * events, and as the target the period popup reports its selection to.
 */
public class LibraryFragment extends SWMHFragment implements OnClickListener,EvReceiver,ZeitraumListener<PdfDocumentArchived>
{
	protected RecyclerView mGrid;
	protected DocumentAdapter mBeilagenAdapter; //for list of beilagen
	protected DocumentAdapter mZeitungenAdapter; //for list of zeitungen
	protected DocumentAdapter mProspekteAdapter;
	protected TextView mZeitraumBtn;
	
	protected TextView mSwitchBeilagen;
	protected TextView mSwitchZeitungen;
	protected TextView mSwitchProspekte;
	
	protected ImageView mStaticAdvertImageView;
	
	protected PublisherAdView mStaticAdView;
	protected TextView mStaticAdvertText;
	protected View mStaticAdvertContainer;
	
	protected PublisherAdView mDynamicAdView;
	protected TextView mDynamicAdvertText;
	protected View mDynamicAdvertContainer;
	
	protected List<PdfDocumentArchived> mZeitungen=new ArrayList<>();
	protected List<PdfDocumentArchived> mBeilagen=new ArrayList<>();
	protected List<PdfDocumentArchived> mProspekte=new ArrayList<>();
	
	protected ZeitraumFragment mZeitraumFragment;
	
	protected DateOrderTree<PdfDocumentArchived> mDocTree;
	protected EditModeController mEditCtrl;
	
	protected GridLayoutManager mGridLayoutManager;
	
	/**
	 * Together with the month, this is the last chosen period; reloadDocs writes Integer.MAX_VALUE
	 * into both when the tree has no node for them, and both are passed to the popup and to
	 * getNode on every reload.
	 */
	protected int mZeitraumSelectedYear=Integer.MAX_VALUE;
	protected int mZeitraumSelectedMonth=Integer.MAX_VALUE;
	
	public LibraryFragment()
	{
	
	}
	
	/**
	 * The activated header button is the only record of the current tab, which isBeilagenScreen,
	 * isZeitungenScreen and the refresh paths read back.
	 */
	public void fillWithBeilagen()
	{
		getMainActivity().activateHeaderBtn(mSwitchBeilagen);
		getMainActivity().deactivateHeaderBtn(mSwitchZeitungen);
		getMainActivity().deactivateHeaderBtn(mSwitchProspekte);
		
		// setDocuments runs before setAdapter because it also picks the advert mode and the grid's
		// span lookup for this list.
		mBeilagenAdapter.setDocuments(mBeilagen);
		mGrid.setAdapter(mBeilagenAdapter);
	}
	
	public void fillWithProspekte()
	{
		getMainActivity().activateHeaderBtn(mSwitchProspekte);
		getMainActivity().deactivateHeaderBtn(mSwitchZeitungen);
		getMainActivity().deactivateHeaderBtn(mSwitchBeilagen);
		
		mProspekteAdapter.setDocuments(mProspekte);
		mGrid.setAdapter(mProspekteAdapter);
	}
	
	public void fillWithZeitungen()
	{
		getMainActivity().deactivateHeaderBtn(mSwitchBeilagen);
		getMainActivity().deactivateHeaderBtn(mSwitchProspekte);
		getMainActivity().activateHeaderBtn(mSwitchZeitungen);
		
		mZeitungenAdapter.setDocuments(mZeitungen);
		mGrid.setAdapter(mZeitungenAdapter);
	}
	
	/**
	 * Every call resets the view to the Zeitungen tab, so resuming always starts there.
	 */
	public void init()
	{
		reloadDocs();
		fillWithZeitungen();
	}
	
	public boolean isBeilagenScreen()
	{
		return mSwitchBeilagen.isActivated();
	}
	
	public boolean isZeitungenScreen()
	{
		return mSwitchZeitungen.isActivated();
	}
	
	/**
	 * The period popup is created once and reused; setup is called on every click so it gets the
	 * current tree and selection after any reload.
	 */
	@Override public void onClick(View btn)
	{
		if (btn == mZeitraumBtn)
		{
			if (mZeitraumFragment == null)
			{
				mZeitraumFragment = new ZeitraumFragment<>();
				if (SWMHApp.get().isSmartphone())
				{
					mZeitraumFragment.setPositionY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
					mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					// On smartphones the popup is as wide as the button plus the side margin, e.g.
					// a 300 px button and a 16 px margin give 316 px.
					mZeitraumFragment.setWidth(mZeitraumBtn.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.librarySideMargin));
				}
				else
					mZeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX),getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
			}
			mZeitraumFragment.setup(mDocTree,this,mZeitraumSelectedYear,mZeitraumSelectedMonth);
			mZeitraumFragment.show(getChildFragmentManager(),"zeitraum");
		}
		else if (btn == mSwitchZeitungen)
			fillWithZeitungen();
		else if (btn == mSwitchBeilagen)
			fillWithBeilagen();
		else if (btn == mSwitchProspekte)
			fillWithProspekte();
	}
	
	/**
	 * Ad views are looked up only for Google ads on smartphones; otherwise they stay null, and
	 * setDocuments touches them only under that same condition.
	 */
	@Nullable @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		
		View view = inflater.inflate(R.layout.library_fragment,container,false);
		mZeitraumBtn = view.findViewById(R.id.libZeitraumBtn);
		mZeitraumBtn.setOnClickListener(this);
		mSwitchZeitungen = view.findViewById(R.id.libTopBtnZeitungen);
		mSwitchZeitungen.setOnClickListener(this);
		mSwitchBeilagen = view.findViewById(R.id.libTopBtnBeilagen);
		mSwitchBeilagen.setOnClickListener(this);
		mSwitchProspekte = view.findViewById(R.id.libTopBtnProspekte);
		mSwitchProspekte.setOnClickListener(this);
		if (!SWMHApp.get().showProspekteInLibrary())
			mSwitchProspekte.setVisibility(View.GONE);
		mStaticAdvertContainer = view.findViewById(R.id.libStaticAdvertView);
		mDynamicAdvertContainer = view.findViewById(R.id.merkDynamicAdvertView);
		// On smartphones the advert image sits inside the static container; elsewhere it is
		// searched in the whole layout and may be missing, hence the null check below.
		if (SWMHApp.get().isSmartphone())
			mStaticAdvertImageView = mStaticAdvertContainer.findViewById(R.id.advertImageDynamic);
		else
			mStaticAdvertImageView = view.findViewById(R.id.advertImageDynamic);
		if (mStaticAdvertImageView != null)
			mStaticAdvertImageView.setOnClickListener(getMainActivity().getDefaultAdvertClickHandler());
		if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone())
		{
			mStaticAdView = mStaticAdvertContainer.findViewById(R.id.publisherAdView);
			mStaticAdvertText = mStaticAdvertContainer.findViewById(R.id.anzeigeText);
			mDynamicAdView = mDynamicAdvertContainer.findViewById(R.id.publisherAdView);
			mDynamicAdvertText = mDynamicAdvertContainer.findViewById(R.id.anzeigeText);
		}
		
		mGrid = view.findViewById(R.id.libGrid);
		mGrid.setHasFixedSize(true);
		mGrid.setNestedScrollingEnabled(false);
		
		mGridLayoutManager = new GridLayoutManager(getMainActivity(),getResources().getInteger(R.integer.gridColumnCount),GridLayoutManager.VERTICAL,false);
		mGrid.setLayoutManager(mGridLayoutManager);
		
		// The layout id passed here doubles as the cell view type; Prospekte reuse the Beilage
		// cell layout.
		mZeitungenAdapter = new DocumentAdapter(R.layout.library_zeitung_item);
		mBeilagenAdapter = new DocumentAdapter(R.layout.library_beilage_item);
		mProspekteAdapter = new DocumentAdapter(R.layout.library_beilage_item);
		
		final View abort = view.findViewById(R.id.contentEditCancelBtn);
		final View confirm = view.findViewById(R.id.contentEditConfirmBtn);
		final View edit = view.findViewById(R.id.contentEditBtn);
		
		mEditCtrl = new EditModeController(getActivity(),edit,abort,confirm,
											new View[] { abort, confirm },
											new View[] { edit, view.findViewById(R.id.libTabCtrlLayout), view.findViewById(R.id.libZeitraumBtn) },
											getString(R.string.archiveDeleteConfirmMsg),getText(R.string.libraryDeleteTaskProgressText))
		{
			@Override public void onDeleteConfirm(final HashSet<Object> docs,final ProgressDialog pd)
			{
				// An empty selection starts no delete task.
				if (docs.size() > 0)
				{
					final ArrayList<PdfDocument> pdfDocs = new ArrayList<>();
					// Marked objects are the documents passed to toggleMark by the cells, so the
					// set is cast through a wildcard to a set of PdfDocument.
					for (final PdfDocument doc : (HashSet<PdfDocument>)(HashSet<?>)docs)
						pdfDocs.add(doc);
					// The grid is refreshed afterwards by uiEvent on evArchivDeleteTaskDone, which
					// reloads and refills the active tab.
					new SWMHArchiveDeleteTask(pdfDocs,pd).execute((Void)null); //null wegen GenericParams
				}
			}
			
			@Override public void onEditModeStateChanged(final boolean isStart)
			{
				// Rebinding every cell lets onBindViewHolder show or hide the delete marks through
				// setDeleteMarkState.
				mGrid.getAdapter().notifyDataSetChanged();
			}
			
		};
		
		return view;
	}
	
	@Override public void onDestroyView()
	{
		super.onDestroyView();
		// The popup is dismissed so it does not stay open over a destroyed view.
		if (mZeitraumFragment != null && mZeitraumFragment.isVisible())
			mZeitraumFragment.dismiss();
	}
	
	@Override public void onPause()
	{
		super.onPause();
		if (mZeitraumFragment != null && mZeitraumFragment.isVisible())
			mZeitraumFragment.dismiss();
	}
	
	@Override public void onResume()
	{
		super.onResume();
		EV.register("evAppInitDone",this);
		EV.register("evArchivDeleteTaskDone",this);
		EV.register("evOldIssuesAutoDeleteTaskDone",this);
		// Without an app state the grid waits; uiEvent calls init once evAppInitDone arrives with
		// status 1 or 2.
		if (App.get().getState() == null)
			return;
		init();
		getMainActivity().updateSelectedMenuBtn();
		getMainActivity().trackScreen();
	}
	
	/**
	 * Filters all known documents down to archived ones, merges them with the subscription data,
	 * rebuilds the tree and re-applies the saved period, falling back to all documents when that
	 * period has no node. Any exception is printed and swallowed, leaving the lists from the last
	 * split in place.
	 */
	protected void reloadDocs()
	{
		try
		{
			final ArchiveModel archive = App.get().archive();
			final PdfPlaces tb = App.get().getState().getPdfPlaces();
			final AboModel abo = App.get().abo();
			// A copy is filtered so removing entries does not change the collection held by
			// PdfPlaces.
			final ArrayList<PdfDocument> all = new ArrayList<>(tb.getAllDocs());
			
			// keep only documents present in the archive
			Iterator<PdfDocument> it = all.iterator();
			while (it.hasNext())
			{
				final PdfDocument doc = it.next();
				if (!archive.hasDocument(doc))
					it.remove();
			}
			
			final List<PdfDocumentArchived> merged = archive.getDocumentsMerged(all,true,abo);

			mDocTree = new DateOrderTree<>(merged);
			final DateOrderTree.DateOrderTreeNode node = mDocTree.getNode(mZeitraumSelectedYear,mZeitraumSelectedMonth);
			if (node == null)
			{
				// The fallback shows all merged documents and resets the saved period with the
				// matching all-option label.
				splitDocs(merged);
				mZeitraumBtn.setText(getString(R.string.zeitraumAllOption));
				mZeitraumSelectedYear = Integer.MAX_VALUE;
				mZeitraumSelectedMonth = Integer.MAX_VALUE;
			}
			else
			{
				splitDocs(node.getItems());
				mZeitraumBtn.setText(node.formatToString(getString(R.string.zeitraumAllOption),false));
			}
		}
		catch (final Throwable t)
		{ t.printStackTrace(); }
	}
	
	/**
	 * Clears and refills the same three list objects the adapters already reference, so callers
	 * must refill the active tab afterwards to notify the grid.
	 */
	protected void splitDocs(final List<PdfDocumentArchived> docs)
	{
		mZeitungen.clear();
		mBeilagen.clear();
		mProspekte.clear();
		
		for (int i = 0; i < docs.size(); i++)
		{
			final PdfDocumentArchived doc = docs.get(i);
			// Beilage is checked first, so a document matching both tests lands in Beilagen;
			// Prospekte are dropped entirely when the library hides that tab.
			if (SWMHApp.get().isBeilage(doc))
				mBeilagen.add(doc);
			else if (SWMHApp.get().isProspekte(doc))
			{
				if (SWMHApp.get().showProspekteInLibrary())
					mProspekte.add(doc);
			}
			else
				mZeitungen.add(doc);
		}
		// Each list is ordered by PdfDocument.RELEASE_DATE_COMPARATOR, so cell order follows that
		// comparator.
		Collections.sort(mZeitungen,PdfDocument.RELEASE_DATE_COMPARATOR);
		Collections.sort(mBeilagen,PdfDocument.RELEASE_DATE_COMPARATOR);
		Collections.sort(mProspekte,PdfDocument.RELEASE_DATE_COMPARATOR);
	}
	
	@Override
	public boolean uiEvent(final String ev, final Object params)
	{
		// Events reaching a fragment not attached to an activity are ignored and reported as
		// unhandled.
		if (!isAdded()) return false;
		if (ev.equals("evAppInitDone"))
		{
			final AppState state = (AppState) params;
			if (state == null) return true;
			// Only status codes 1 and 2 load the grid; other codes leave it as it is.
			if (state.getStatusCode() == 1 || state.getStatusCode() == 2)
				init();
		}
		else if (ev.equals("evZipDirReady") || ev.equals("evZipDirRemoved"))
		{
			// nothing to do, items update themselves
		}
		else if (ev.equals("evArchivDeleteTaskDone") || ev.equals("evOldIssuesAutoDeleteTaskDone"))
		{
			// After a delete the tree is rebuilt and whichever tab's button is activated is
			// refilled with the new lists.
			reloadDocs();
			if (isZeitungenScreen())
				fillWithZeitungen();
			if (isBeilagenScreen())
				fillWithBeilagen();
			if (mSwitchProspekte.isActivated())
				fillWithProspekte();
		}
		// Reports the event as handled only while the fragment is resumed and visible.
		return isResumed() && isVisible();
	}
	
	/**
	 * Stores the chosen period so the next reloadDocs and the next popup reuse it, then re-splits
	 * the popup's documents into the active tab.
	 */
	@Override
	public void zeitraumSelect(final List<PdfDocumentArchived> docs, final String shownText, final int yearSelected, final int monthSelected)
	{
		mZeitraumBtn.setText(shownText);
		mZeitraumSelectedYear = yearSelected;
		mZeitraumSelectedMonth = monthSelected;
		
		splitDocs(docs);
		if (isZeitungenScreen())
			fillWithZeitungen();
		if (isBeilagenScreen())
			fillWithBeilagen();
		if (mSwitchProspekte.isActivated())
			fillWithProspekte();
	}

	/**
	 * One adapter per tab; documents shows the given list, and when advert is set one extra cell
	 * holding it follows the last document.
	 */
	class DocumentAdapter extends RecyclerView.Adapter<DocumentViewHolder>
	{
		protected List<PdfDocumentArchived> documents;
		protected Advert advert = null;
		protected int viewType;
		
		DocumentAdapter(int viewType)
		{
			this.viewType = viewType;
			// Stable ids come from getItemId: the document id, or the advert layout id for the
			// advert cell.
			this.setHasStableIds(true);
		}
		
		/**
		 * Depending on isAdvertDynamic for the list size, the advert goes either into the grid
		 * area or into the static container. With Google ads on smartphones a separate ad view is
		 * loaded and shown only once it loads; otherwise the activity's current advert is used.
		 */
		public void setDocuments(List<PdfDocumentArchived> documents)
		{
			this.documents = documents;
			if (isAdvertDynamic(documents.size()))
			{
				if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone())
				{
					mStaticAdvertContainer.setVisibility(View.GONE);
					mDynamicAdView.setAdListener(new AdListener()
					{
						@Override public void onAdFailedToLoad(int errcode)
						{
							mDynamicAdView.setVisibility(View.GONE);
							mDynamicAdvertContainer.setVisibility(View.GONE);
							if (mDynamicAdvertText != null)
								mDynamicAdvertText.setVisibility(View.GONE);
						}
						
						@Override public void onAdLoaded()
						{
							mDynamicAdView.setVisibility(View.VISIBLE);
							mDynamicAdvertContainer.setVisibility(View.VISIBLE);
							if (mDynamicAdvertText != null)
								mDynamicAdvertText.setVisibility(View.VISIBLE);
						}
					});
					
					PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(getString(R.string.adsCustomTargetingKey),getString(R.string.adsCustomTargetingValue)).build();
					mDynamicAdView.loadAd(adRequest);
					// Ad views outside the grid need no full-width cell, so every cell takes one
					// column.
					mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
				}
				else
				{
					// The current advert becomes an extra grid cell, and the static container is
					// hidden so the advert is not shown twice.
					advert = getMainActivity().getCurrAdvert();
					if (mStaticAdvertContainer != null)
						mStaticAdvertContainer.setVisibility(View.INVISIBLE);
					if (advert == null)
						mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
					else
						mGridLayoutManager.setSpanSizeLookup(mAdvertSpanSizeLookup);
				}
			}
			else
			{
				if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone())
				{
					mDynamicAdvertContainer.setVisibility(View.GONE);
					mStaticAdView.setAdListener(new AdListener()
					{
						@Override public void onAdFailedToLoad(int errcode)
						{
							mStaticAdView.setVisibility(View.GONE);
							mStaticAdvertContainer.setVisibility(View.GONE);
							if (mStaticAdvertText != null)
								mStaticAdvertText.setVisibility(View.GONE);
						}
						
						@Override public void onAdLoaded()
						{
							mStaticAdView.setVisibility(View.VISIBLE);
							mStaticAdvertContainer.setVisibility(View.VISIBLE);
							if (mStaticAdvertText != null)
								mStaticAdvertText.setVisibility(View.VISIBLE);
						}
					});
					PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(getString(R.string.adsCustomTargetingKey),getString(R.string.adsCustomTargetingValue)).build();
					mStaticAdView.loadAd(adRequest);
				}
				else
				{
					// Clearing the field removes the advert cell from the grid; the local variable
					// of the same name only feeds the static container.
					advert = null;
					Advert advert = getMainActivity().getCurrAdvert();
					if (mStaticAdvertContainer != null && advert != null)
					{
						mStaticAdvertContainer.setVisibility(View.VISIBLE);
						mStaticAdvertImageView.setImageBitmap(advert.getBitmap());
					}
				}
				mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
			}

			// Called after both the list and the advert choice change, so counts, types and spans
			// are recomputed together.
			notifyDataSetChanged();
		}
		
		/**
		 * With an advert, e.g. 7 documents give 8 cells and position 7 is the advert.
		 */
		@Override
		public int getItemCount()
		{
			if (documents == null) return 0;
			if (advert == null) return documents.size();
			else return documents.size() + 1;
		}
		
		/**
		 * The advert cell sits at position documents.size() and uses its layout id as item id.
		 */
		@Override public long getItemId(int pos)
		{
			// Advert
			if (advert != null && pos == documents.size())
				return (long) R.layout.sm_ads_block;
			else
				return (long) documents.get(pos).getId();
		}
		
		/**
		 * The returned layout id is inflated directly by onCreateViewHolder.
		 */
		@Override public int getItemViewType(int pos)
		{
			// Advert
			if (advert != null && pos == documents.size())
				return R.layout.sm_ads_block;
			else
				return viewType;
		}
		
		/**
		 * Positions below the list size bind a document; the last position binds the advert when
		 * one is set.
		 */
		@Override
		public void onBindViewHolder(final DocumentViewHolder libItem, final int position)
		{
			
			final DocumentViewHolder holder = libItem;
			if (position < documents.size())
			{
				PdfDocument doc = documents.get(position);
				if (holder.getItemViewType() != R.layout.sm_ads_block)
				{
					holder.document = doc;
					if (doc instanceof PdfDocumentArchived)
						holder.archivedDoc = (PdfDocumentArchived) doc;
					else
						holder.archivedDoc = App.get().archive().getArchivedDoc(holder.document);

					// The event name is kept so the holder's uiEvent reacts only to this
					// document's zip events; the holder registers for it again on each bind.
					holder.eventName = holder.document.getEvQueueZipDirEvent();
					EV.register(holder.eventName, holder);
					holder.zipDir = App.get().getZipDirForDoc(holder.document);
					holder.updateDownloadState(holder.zipDir);

					holder.itemView.setTag(holder);
					// The holder is the thumb listener, and the PDF update time is passed as a
					// string alongside the cover URL.
					holder.thumb = ThumbsManager.get().getThumb(holder.document.getCoverUrl(false), Long.toString(holder.document.getPdfUpdate().getTime()),holder);
					
					Bitmap cover = holder.thumb.getBitmap();
					// A missing cover starts fully transparent; thumbAvailable fades it in once
					// the bitmap arrives. A cached cover is shown opaque, also in a recycled holder
					// left transparent by its earlier cover.
					if (cover == null)
						holder.coverImage.setAlpha(0f);
					else
						holder.coverImage.setAlpha(1f);
					holder.coverImage.setImageBitmap(cover);
					holder.nameText.setText(doc.getName());
					// Beilagen and Prospekte show a release-to-expiry date, Zeitungen only the
					// issue date.
					if (SWMHApp.get().isBeilage(doc))
						holder.dateText.setText(SWMHApp.get().formatBeilageDate(doc.getReleaseDateFull(), doc.getExpireDate()));
					else if (SWMHApp.get().isProspekte(doc))
						holder.dateText.setText(SWMHApp.get().formatBeilageDate(doc.getReleaseDateFull(), doc.getExpireDate()));
					else
						holder.dateText.setText(SWMHApp.get().formatIssueDate(doc.getReleaseDateFull()));
					if (SWMHApp.get().pdfHasMerks(doc.getId()))
						holder.hasMerkMark.setVisibility(View.VISIBLE);
					else
						holder.hasMerkMark.setVisibility(View.INVISIBLE);
				}
				// Delete marks are refreshed on every bind so edit mode changes reach recycled
				// cells.
				holder.setDeleteMarkState(mEditCtrl.isEditMode(),mEditCtrl.isMarked(holder.document));
			}
			else
			{
				if (advert != null && holder.getItemViewType() == R.layout.sm_ads_block)
				{
					holder.advert = advert;
					holder.coverImage.setImageBitmap(advert.getBitmap());
				}
			}
		}
		
		@Override
		public DocumentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			// viewType is a layout resource id, as returned by getItemViewType.
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType,parent,false);
			return new DocumentViewHolder(view, viewType);
		}
	}

	/**
	 * Serves both document cells and the advert cell; the advert cell only finds coverImage, so
	 * all document views stay null for it.
	 */
	class DocumentViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EvReceiver, OnClickListener
	{
		protected ImageView coverImage;
		protected TextView nameText;
		protected TextView dateText;
		protected TextView downloadProgressText;
		protected ProgressBar downloadProgressBar;
		protected View downloadLayer;
		protected View deleteMark;
		protected View downloadMark;
		protected View updateMark;
		protected View itemView;
		protected View hasMerkMark;

		protected Thumb thumb;
		
		protected PdfDocument document;
		protected PdfDocumentArchived archivedDoc;
		
		protected ZipDir zipDir;
		protected String eventName;

		protected Advert advert;
		
		public DocumentViewHolder(final View itemView,int viewType)
		{
			super(itemView);

			this.itemView = itemView;
			itemView.setOnClickListener(this);

			if (viewType == R.layout.sm_ads_block)
			{
				this.coverImage = itemView.findViewById(R.id.advertImageDynamic);
				coverImage.setOnClickListener(this);
			}
			else
			{
				this.coverImage = itemView.findViewById(R.id.libItemCoverImg);
				this.nameText = itemView.findViewById(R.id.libItemPdfNameText);

				this.dateText = itemView.findViewById(R.id.libItemPdfDateText);
				this.downloadProgressText = itemView.findViewById(R.id.libItemDownloadProgressText);
				this.downloadProgressBar = itemView.findViewById(R.id.libItemDownloadProgressBar);
				this.downloadLayer = itemView.findViewById(R.id.libItemDownloadLayer);
				this.deleteMark = itemView.findViewById(R.id.libItemDeleteMark);
				this.downloadMark = itemView.findViewById(R.id.libItemDownloadMark);
				this.updateMark = itemView.findViewById(R.id.libItemUpdateMark);
				this.hasMerkMark = itemView.findViewById(R.id.libItemHasMerkMark);
			}
		}
		
		@Override public void onClick(View view)
		{
			if (getItemViewType() ==  R.layout.sm_ads_block)
			{
				getMainActivity().handleAdvertClick(advert);
			}
			else
			{
				// 3: downloaded and available
				if (zipDir.getStatus() == 3)
				{
					// In edit mode a click toggles the document's mark and shows the result; only
					// downloaded documents reach this branch.
					if (mEditCtrl.isEditMode())
						setDeleteMarkState(true,mEditCtrl.toggleMark(document));
					else
					{
						// An updated archived document shows the update popup instead of opening,
						// but only while a network is available.
						if (archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork())
							issueUpdatePopupShow(archivedDoc, zipDir);
						else
							getMainActivity().openPdf(document,-1,false);
					}
				}
				// 0: not downloaded
				else if (zipDir.getStatus() == 0)
				{
					// Statuses 1 and 2 (downloading) fall through both branches, so clicks on them
					// do nothing.
					if (!getMainActivity().noNetwork())
						SWMHApp.get().downloadDoc(document);
				}
			}
		}
		
		@Override
		public boolean thumbAvailable(final Thumb thumb)
		{
			// A holder rebound to another document holds a different thumb, so a late result for
			// the old cover is rejected.
			if (thumb != this.thumb) return false;
			Bitmap bitmap = thumb.getBitmap();
			this.coverImage.setImageBitmap(bitmap);
			// The fade starts from the zero alpha set in onBindViewHolder when the cover was
			// missing.
			if (bitmap != null)
				this.coverImage.animate().alpha(1f);
			return true;
		}
		
		@Override public void thumbError(final Thumb thumb, final int errMsg)
		{
			this.coverImage.setImageBitmap(null);
		}
		
		/**
		 * Delete marks appear only on downloaded cells (status 3) in edit mode; every other cell
		 * is unmarked and hidden.
		 */
		public void setDeleteMarkState(final boolean isEditMode, final boolean isMarked)
		{
			if (zipDir.getStatus() == 3)
			{
				this.deleteMark.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
				this.deleteMark.setActivated(isMarked);
			}
			else
			{
				this.deleteMark.setVisibility(View.INVISIBLE);
				this.deleteMark.setActivated(false);
			}
		}

		@Override
		public boolean uiEvent(final String ev, final Object params)
		{
			if (ev.equals(eventName))
			{
				// params for this document's event is the updated ZipDir.
				updateDownloadState((ZipDir)params);
				return true;
			}
			return false;
		}
		
		protected void updateDownloadState(final ZipDir params)
		{
			// Replacing zipDir keeps clicks and delete marks on the latest status; statuses other
			// than 0 to 3 change no views.
			this.zipDir = params;
			switch (zipDir.getStatus())
			{
				case 3: // available
					this.downloadLayer.setVisibility(View.INVISIBLE);
					downloadMark.setVisibility(View.INVISIBLE);
					if (archivedDoc != null && archivedDoc.isUpdated())
						updateMark.setVisibility(View.VISIBLE);
					else
						updateMark.setVisibility(View.GONE);
					break;
				case 0: // not downloaded
					this.downloadLayer.setVisibility(View.INVISIBLE);
					downloadMark.setVisibility(View.VISIBLE);
					updateMark.setVisibility(View.GONE);
					break;
				case 1: // downloading
				case 2:
					// Without a task, progress is shown as 0 of 1000; with one, e.g. 250 of 1000,
					// the bar gets max 1000 and progress 250 and the text comes from
					// TextUtils.getPercent(250,1000).
					final ZipDownload task = zipDir.getDownloadTask();
					if (task == null)
					{
						this.downloadProgressText.setText(TextUtils.getPercent(0,1000));
						this.downloadProgressBar.setMax(1000);
						this.downloadProgressBar.setProgress(0);
					}
					else
					{
						this.downloadProgressText.setText(TextUtils.getPercent(task.getProgress(),task.getProgressMax()));
						this.downloadProgressBar.setMax(task.getProgressMax());
						this.downloadProgressBar.setProgress(task.getProgress());
					}
					this.downloadProgressText.setVisibility(View.VISIBLE);
					this.downloadProgressBar.setVisibility(View.VISIBLE);
					downloadProgressBar.invalidate();
					this.downloadLayer.setVisibility(View.VISIBLE);
					downloadMark.setVisibility(View.INVISIBLE);
					updateMark.setVisibility(View.GONE);
					break;
			}
		}
	}
	
	/**
	 * On smartphones the last cell, the advert, spans every column; e.g. with 3 columns, 10
	 * documents and an advert, position 10 spans 3. On tablets every cell takes one column.
	 */
	protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup()
	{
		@Override public int getSpanSize(int i)
		{
			if (SWMHApp.get().isSmartphone() && i == mGrid.getAdapter().getItemCount() - 1)
				return mGridLayoutManager.getSpanCount();
			return 1;
		}
	};

	/**
	 * Every cell takes one column, used when no advert cell is in the grid.
	 */
	protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup()
	{
		@Override public int getSpanSize(int i)
		{
			return 1;
		}
	};
}
