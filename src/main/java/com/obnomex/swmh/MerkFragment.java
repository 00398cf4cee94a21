/*
 * Shows the user's saved bookmarks in a grid. They come from two places: cloud bookmarks, and
 * article bookmarks whose document zip has status 3. A toggle splits them into a Zeitungen list
 * and a Beilagen list, with a Prospekte list that has its own switch. When resumed, the fragment
 * registers for bookmark events and calls init. reloadContent builds MerkItems, sorts them newest
 * first, groups them in a DateOrderTree and applies the stored year/month range, and split
 * distributes them over the three lists. A fill method then hands the current list to its adapter,
 * whose setItems also decides where advertising appears. Event handlers and the range popup
 * re-split and refill only the list whose header switch is activated.
 */
package com.obnomex.swmh;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleBookmark;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.MerkzettelManager;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click listener for the header views, as receiver for bookmark events, and as the
 * listener the range popup calls back with the items of the chosen period.
 */
public class MerkFragment extends SWMHFragment implements View.OnClickListener, EvReceiver, ZeitraumListener<MerkFragment.MerkItem> {
	
	protected TextView mSwitchZeitungen;
	protected TextView mSwitchBeilagen;
    protected TextView mSwitchProspekte;
	
	protected TextView mZeitraumBtn;

    protected View mStaticAdvertContainer;
    protected View mDynamicAdvertContainer;

    protected TextView mStaticAdvertText;
    protected TextView mDynamicAdvertText;
    protected ImageView mStaticAdvertImageView;
    protected PublisherAdView mStaticAdView;
    protected PublisherAdView mDynamicAdView;
	
	protected RecyclerView mGrid;
	protected GridLayoutManager mGridLayoutManager;
	
	protected MerkAdapter mZeitungenAdapter;
    protected MerkAdapter mBeilagenAdapter;
    protected MerkAdapter mProspekteAdapter;
	
	
	/**
	 * The fragment owns these lists and split clears and refills them in place; the adapters keep
	 * a reference to the same list object, so every change is followed by a fill call that
	 * notifies the adapter.
	 */
	protected List<MerkFragment.MerkItem> mZeitungen = new ArrayList<>();
	protected List<MerkFragment.MerkItem> mBeilagen = new ArrayList<>();
    protected List<MerkFragment.MerkItem> mProspekte = new ArrayList<>();

    /**
     * Rebuilt on every reloadContent from all collected items, not only the filtered ones, and
     * handed to the range popup so it can offer each year and month that has bookmarks.
     */
    protected DateOrderTree<MerkFragment.MerkItem> mDocTree;
	
	protected ZeitraumFragment mZeitraumFragment;
	/**
	 * Start at Integer.MAX_VALUE, the same pair reloadContent restores whenever the tree has no
	 * node for the stored year and month, at which point all items are shown and the button gets
	 * the all-option label.
	 */
	protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
    protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;
	
	/**
	 * Created in onCreateView; the adapter and view holders ask it for edit mode and for the mark
	 * of each item, so it must exist before the first bind.
	 */
	protected EditModeController mEditCtrl;
	
    @Override
    public void onClick(View v) {
        // The popup is created once and then reused; its position and width are set only at
        // creation, but setup runs on every click so it always sees the latest tree and selection.
        if (v == mZeitraumBtn) {
            if (mZeitraumFragment == null) {
                mZeitraumFragment = new ZeitraumFragment<>();

                if (SWMHApp.get().isSmartphone()) {
                    mZeitraumFragment.setPositionY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                    mZeitraumFragment.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    // Width is the side margin plus the measured width of the range button, which
                    // is already laid out because it was just clicked.
                    mZeitraumFragment.setWidth(getResources().getDimensionPixelSize(R.dimen.librarySideMargin) + mZeitraumBtn.getMeasuredWidth());
                } else {
                    mZeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX), getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                }
            }

            mZeitraumFragment.setup(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
            mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");

        } else if (v == mSwitchZeitungen) {
            fillWithZeitungen();
        } else if (v == mSwitchBeilagen) {
            fillWithBeilagen();
        } else if (v == mSwitchProspekte) {
            fillWithProspekte();
        }
    }
	
	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.merk_fragment, container, false);

        // Every lookup below assumes the merk_fragment layout; the Prospekte switch gets no click
        // listener and is hidden, so the Prospekte list is reached only through code paths that
        // find that switch activated.
        mZeitraumBtn = (TextView)view.findViewById(R.id.merkZeitraumBtn);
		mZeitraumBtn.setOnClickListener(this);

        mSwitchZeitungen = (TextView)view.findViewById(R.id.merkTopBtnZeitungen);
        mSwitchZeitungen.setOnClickListener(this);
		mSwitchBeilagen = (TextView)view.findViewById(R.id.merkTopBtnBeilagen);
        mSwitchBeilagen.setOnClickListener(this);
        mSwitchProspekte = (TextView)view.findViewById(R.id.merkTopBtnProspekte);
        mSwitchProspekte.setVisibility(View.GONE);

        mStaticAdvertContainer = view.findViewById(R.id.merkStaticAdvertView);
        mDynamicAdvertContainer = view.findViewById(R.id.merkDynamicAdvertView);

        // On smartphones the advert image is searched only inside the static advert container,
        // elsewhere in the whole layout; either lookup may yield null, which the following check
        // allows for.
        if (SWMHApp.get().isSmartphone()) {
            mStaticAdvertImageView = (ImageView) mStaticAdvertContainer.findViewById(R.id.advertImageDynamic);
        } else {
            mStaticAdvertImageView = (ImageView) view.findViewById(R.id.advertImageDynamic);
        }

        if (mStaticAdvertImageView != null) {
            mStaticAdvertImageView.setOnClickListener(getMainActivity().getDefaultAdvertClickHandler());
        }

        // The Google ad views and their labels are bound only when both flags hold; otherwise they
        // stay null, and setItems touches them only under the same pair of conditions.
        if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {

            mStaticAdView = (PublisherAdView) mStaticAdvertContainer.findViewById(R.id.publisherAdView);
            mStaticAdvertText = (TextView) mStaticAdvertContainer.findViewById(R.id.anzeigeText);

            mDynamicAdView = (PublisherAdView) mDynamicAdvertContainer.findViewById(R.id.publisherAdView);
            mDynamicAdvertText = (TextView) mDynamicAdvertContainer.findViewById(R.id.anzeigeText);
        }

        mGrid = (RecyclerView)view.findViewById(R.id.merkGrid);
        mGrid.setHasFixedSize(true);
        mGrid.setNestedScrollingEnabled(false);

		// Column count comes from a resource, and the advert span lookup below uses getSpanCount
		// so that the advert cell can take a whole row.
		mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), RecyclerView.VERTICAL, false);
		mGrid.setLayoutManager(mGridLayoutManager);

		// Three adapters with the same item layout, so each tab keeps its own list and advert
		// state and switching tabs only swaps the adapter.
		mZeitungenAdapter = new MerkFragment.MerkAdapter(R.layout.merk_zeitung_item);
		mBeilagenAdapter = new MerkFragment.MerkAdapter(R.layout.merk_zeitung_item);
        mProspekteAdapter = new MerkFragment.MerkAdapter(R.layout.merk_zeitung_item);
		
		View[] cancelBtns = {
			view.findViewById(R.id.contentEditCancelBtn),
			view.findViewById(R.id.contentEditConfirmBtn)
		};

		View[] hideButtons = {
			view.findViewById(R.id.contentEditBtn),
			view.findViewById(R.id.merkTabCtrlLayout),
            view.findViewById(R.id.merkZeitraumBtn)
		};

		// The controller gets the edit button, the cancel and confirm buttons, and the views
		// listed in hideButtons, plus the confirm message and the progress text for deleting.
		mEditCtrl = new EditModeController(getActivity(), view.findViewById(R.id.contentEditBtn), cancelBtns[0], cancelBtns[1], cancelBtns, hideButtons, getString(R.string.pinboardDeleteConfirmMsg), getText(R.string.libraryDeleteTaskProgressText)) {

			@Override
			public void onDeleteConfirm(HashSet<Object> marksSet, final ProgressDialog progressDialog) {

				// delete the marked bookmarks in the background
				if (marksSet.size() > 0) {

					// The marks are copied into a fresh list before the thread starts, so the
					// background loop works on its own collection rather than the controller's
					// set.
					final ArrayList<MerkItem> items = new ArrayList<>();

					// A HashSet<Object> iterator can't be cast straight to Iterator<MerkItem>;
					// going through Iterator<?> makes the unchecked cast compile.
					final Iterator<MerkItem> it = (Iterator<MerkItem>)(Iterator<?>)marksSet.iterator();

					while(it.hasNext()) {
						MerkItem i = it.next();
						items.add(i);
					}

					new Thread(){
						@Override
						public void run() {
							// Each item holds only one of the two bookmark kinds, so exactly one
							// of these branches applies: cloud bookmarks delete themselves, and
							// article bookmarks are removed through MerkzettelManager by their
							// article.
							for (MerkItem b : items) {
								if (b.cloudBookmark != null) {
									b.cloudBookmark.delete();
								}
                                if (b.bookmark != null) {
                                    MerkzettelManager.get().removeMerkzettel(b.bookmark.getArticle());
                                }
							}
							// Saving comes before posting the event, so the reload triggered by
							// evBookmarksUpdated in uiEvent reads the managers after the deletions
							// and the deleted items leave the grid.
							CloudManager.get().saveLocal();
                            EV.post("evBookmarksUpdated", null);
						}
					}.start();
				}
			}

			@Override
			public void onEditModeStateChanged(boolean editMode) {
				// Rebinding every cell makes onBindViewHolder show or hide each delete mark for
				// the new mode.
				mGrid.getAdapter().notifyDataSetChanged();
			}
		};

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // A popup still showing would otherwise remain attached after the fragment's view is gone.
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
	        mZeitraumFragment.dismiss();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // The same dismissal on pause, so the popup is not shown again over a stale tree when the
        // fragment returns.
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // The four event names must match those posted elsewhere, including the one this fragment
        // posts after deleting; init runs on every resume, so bookmarks changed while the fragment
        // was hidden appear.
        EV.register("cloudBookmarkContentUpdated", this);
        EV.register("evCloudManagerSync", this);
        EV.register("EvArticlesUpdated", this);
        EV.register("evBookmarksUpdated", this);
        init();

        getMainActivity().updateSelectedMenuBtn();
        getMainActivity().trackScreen();
    }
	
	/**
	 * reloadContent must run first so the lists are filled before fillWithZeitungen binds; the
	 * Zeitungen tab is shown after every resume, whatever tab was active before.
	 */
	public void init () {
		reloadContent();
		fillWithZeitungen();
	}
	
	public void fillWithZeitungen () {
		// Tab state lives only in the activated flag of these header views, which the is...Screen
		// checks read later.
		getMainActivity().activateHeaderBtn(mSwitchZeitungen);
		getMainActivity().deactivateHeaderBtn(mSwitchBeilagen);
        getMainActivity().deactivateHeaderBtn(mSwitchProspekte);
		
		// Sorting uses MerkItem.compareTo, newest timestamp first; setItems also redecides the
		// advert placement before the grid swaps to this adapter.
		Collections.sort(mZeitungen);
		mZeitungenAdapter.setItems(mZeitungen);
		mGrid.setAdapter(mZeitungenAdapter);
	}
	
	public void fillWithBeilagen () {
		getMainActivity().activateHeaderBtn(mSwitchBeilagen);
		getMainActivity().deactivateHeaderBtn(mSwitchZeitungen);
        getMainActivity().deactivateHeaderBtn(mSwitchProspekte);

		// Beilagen may also hold Prospekte and Wochenblatt documents, depending on how split
		// sorted them.
		Collections.sort(mBeilagen);
		mBeilagenAdapter.setItems(mBeilagen);
		mGrid.setAdapter(mBeilagenAdapter);
	}
	
	public void fillWithProspekte () {
        getMainActivity().activateHeaderBtn(mSwitchProspekte);
        getMainActivity().deactivateHeaderBtn(mSwitchBeilagen);
        getMainActivity().deactivateHeaderBtn(mSwitchZeitungen);

        // Same steps for the Prospekte list, reached only when its switch is activated.
        Collections.sort(mProspekte);
        mProspekteAdapter.setItems(mProspekte);
        mGrid.setAdapter(mProspekteAdapter);
    }
	
	/**
	 * uiEvent and zeitraumSelect use these checks to refill only the visible list.
	 */
	public boolean isZeitungenScreen () {
		return mSwitchZeitungen.isActivated();
	}
	
	public boolean isBeilagenScreen () {
		return mSwitchBeilagen.isActivated();
	}
	
	public boolean isProspekteScreen () {
        return mSwitchProspekte.isActivated();
    }

    /**
     * Used when the app's own advert is the extra last cell: on smartphones that last position
     * spans all columns, so with 3 columns and 5 items plus the advert, position 5 returns 3 and
     * positions 0 to 4 return 1. On other devices every cell keeps one column.
     */
    protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {

            if (SWMHApp.get().isSmartphone() == false || position != mGrid.getAdapter().getItemCount() - 1) {
                return 1;
            }

            return mGridLayoutManager.getSpanCount();
        }
    };

    /**
     * Used whenever no advert cell is in the grid, so every cell takes one column.
     */
    protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    class MerkAdapter extends RecyclerView.Adapter {

		/**
		 * The list is the fragment's own list, not a copy; when advert is not null one extra cell
		 * follows the last item.
		 */
		protected List<MerkItem> items;
		protected int layoutRes;
		protected Advert advert = null;

		MerkAdapter(int layoutRes) {
			this.layoutRes = layoutRes;
			// Stable ids come from getItemId: item timestamps, plus a fixed id for the advert
			// cell.
			setHasStableIds(true);
		}

		public void setItems(List<MerkItem> items) {
			this.items = items;

            // isAdvertDynamic decides, from the item count, between an advert inside the grid area
            // (dynamic) and one in the fixed static container.
            if (isAdvertDynamic(items.size())) {
                if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {
                    // In the Google path the static container is hidden and the dynamic ad view
                    // loads instead; a new listener and request are set on every setItems call, so
                    // each tab switch or refresh requests a fresh ad.
                    mStaticAdvertContainer.setVisibility(View.GONE);

                    mDynamicAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int error) {

                            // A failed load hides the ad view, its container and the label
                            // together, so no empty frame is left.
                            mDynamicAdView.setVisibility(View.GONE);
                            mDynamicAdvertContainer.setVisibility(View.GONE);

                            if (mDynamicAdvertText != null) {
                                mDynamicAdvertText.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {

                            mDynamicAdView.setVisibility(View.VISIBLE);
                            mDynamicAdvertContainer.setVisibility(View.VISIBLE);

                            if (mDynamicAdvertText != null) {
                                mDynamicAdvertText.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
                            .build();

                    mDynamicAdView.loadAd(adRequest);

                    // The Google ad sits outside the grid, so no cell needs a wider span.
                    mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
                } else {
                    // The field set here is what getItemCount and getItemViewType check, so a null
                    // current advert means no extra cell and no wide span.
                    advert = getMainActivity().getCurrAdvert();

                    if (mStaticAdvertContainer != null) {
                        // INVISIBLE hides the static advert but still reserves its space, unlike
                        // GONE.
                        mStaticAdvertContainer.setVisibility(View.INVISIBLE);
                    }

                    if (advert == null) {
                        mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
                    } else {
                        mGridLayoutManager.setSpanSizeLookup(mAdvertSpanSizeLookup);
                    }
                }
            } else {
                if (SWMHApp.get().usesGoogleAdsInKiosk() && SWMHApp.get().isSmartphone()) {

                    // Static case with Google ads: the dynamic container is hidden and the static
                    // ad view is loaded, with the same show-on-load, hide-on-failure handling.
                    mDynamicAdvertContainer.setVisibility(View.GONE);

                    mStaticAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int error) {

                            mStaticAdView.setVisibility(View.GONE);
                            mStaticAdvertContainer.setVisibility(View.GONE);

                            if (mStaticAdvertText != null) {
                                mStaticAdvertText.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {

                            mStaticAdView.setVisibility(View.VISIBLE);
                            mStaticAdvertContainer.setVisibility(View.VISIBLE);

                            if (mStaticAdvertText != null) {
                                mStaticAdvertText.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
                            .build();

                    mStaticAdView.loadAd(adRequest);
                } else {
                    // Clearing the field keeps the grid without an extra cell; the local variable
                    // below shadows it and only fills the static image.
                    advert = null;

                    Advert advert = getMainActivity().getCurrAdvert();

                    if (mStaticAdvertContainer != null && advert != null) {
                        mStaticAdvertContainer.setVisibility(View.VISIBLE);

                        mStaticAdvertImageView.setImageBitmap(advert.getBitmap());
                    }
                }

                // The static advert is outside the grid, so every grid cell takes one column.
                mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
            }

			// Needed after every call, because the item count can change by one with the advert
			// decision.
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// items is null only until the first setItems call.
			if (items == null) {
				return 0;
			}

			if (advert != null) {
				return items.size() + 1;
			}

			return items.size();
		}

		@Override
		public long getItemId(int position) {
			if (advert != null && position == items.size()) {
				// Only the advert cell, one position past the last item, gets this constant id.
				return 2131493094L; // fixed id for the advert item
			}

			// Bookmark cells use their timestamp as id, the same value the sort orders by.
			return items.get(position).getTimestamp();
		}

		@Override
		public int getItemViewType(int position) {

			if (advert != null && position == items.size()) {
				// The view type is the layout resource itself, so onCreateViewHolder can inflate
				// viewType directly.
				return R.layout.sm_ads_block;
			}

			return layoutRes;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			// Both bookmark and advert cells are created as MerkItemViewHolder, so the cast always
			// holds.
			MerkItemViewHolder itemHolder = (MerkItemViewHolder) holder;

			if (position < items.size()) {
				itemHolder.bind(items.get(position));

				// Edit state is applied on every bind, so a recycled holder never keeps the mark
				// of the item it showed before.
				boolean editMode = mEditCtrl.isEditMode();
				boolean isChecked = mEditCtrl.isMarked(itemHolder.item);

				itemHolder.deleteMark.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
				itemHolder.deleteMark.setActivated(isChecked);

			} else if (advert != null && holder.getItemViewType() == R.layout.sm_ads_block) { //only extra item is advert
				// The holder keeps the advert so its click handler can pass it on.
				itemHolder.advert = advert;

				itemHolder.coverImage.setImageBitmap(advert.getBitmap());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false);

			// The holder receives the view type to choose which child views to look up.
			return new MerkItemViewHolder(view, viewType);
		}
	}

	// Wraps either a cloud bookmark or an article bookmark (Merkzettel)
	class MerkItem implements Comparable, DateOrdered {
		/**
		 * Each constructor sets only one of the two bookmark fields; every accessor tries
		 * cloudBookmark first, then bookmark, then falls back to 0, null or the epoch date.
		 */
		CloudBookmark cloudBookmark;
        ArticleBookmark bookmark;

        /**
         * Filled lazily by getGroup and then reused.
         */
        PdfGroup group;
		Article article;

		/**
		 * Only av_bookmark cloud bookmarks get an Article, built from the bookmark's article and
		 * document ids and checked through ArticleManager; for every other type article stays
		 * null.
		 */
		public MerkItem(CloudBookmark bookmark) {
			this.cloudBookmark = bookmark;

			// Load Article if is av bookmark
			if (cloudBookmark.getType().equals("text_article")) {
				// text article: nothing to load
			} else if (cloudBookmark.getType().equals("av_bookmark")) {
				article = new Article(cloudBookmark.getArticleId(), cloudBookmark.getPdfDocumentId(), -1);
				ArticleManager.get().isArticleValid(article, true);
			}

		}

        /**
         * Article bookmarks always carry their article, and isAvBookmark is always true for them.
         */
        public MerkItem(ArticleBookmark bookmark) {
            this.bookmark = bookmark;
            article = bookmark.getArticle();
        }

        public PdfDocument getDocument() {
            if (cloudBookmark != null) {
                return cloudBookmark.getPdfDocument();
            }
            if (bookmark != null) {
                return bookmark.getPdfDocument();
            }

            return null;
        }

        /**
         * The lookup runs until it gives a non-null group; any Throwable is swallowed and leaves
         * null, which callers such as split and bind pass on to the isBeilage and isProspekte
         * checks.
         */
        public PdfGroup getGroup() {
            if (group == null) {
                try {
                    if (cloudBookmark != null) {
                        group = App.get().getState().getPdfPlaces().findGroupById(cloudBookmark.getPdfGroupId());
                    }
                    if (bookmark != null) {
                        group = App.get().getState().getPdfPlaces().findGroupById(bookmark.getGroupId());
                    }
                } catch (Throwable e) { /*IGNORE*/ }

            }
            return group;
        }

        public Date getReleaseDate() {
            if (cloudBookmark != null) {
                return cloudBookmark.getPdfReleaseDate();
            }

            if (bookmark != null) {
                return bookmark.getReleaseDate();
            }
            // Without a bookmark the epoch date is returned instead of null.
            return new Date(0);
        }

		@Override
		public int compareTo(Object another) {
			// Orders by descending timestamp: with this at 100 and another at 200, comp is 100 and
			// 1 is returned, so this sorts after the newer item. Comparing the sign of the long
			// avoids truncating a large difference to int.
			long comp = ((MerkItem)another).getTimestamp() - this.getTimestamp();

			if (comp < 0) {
				return -1;
			} else if (comp > 0) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Also used as the stable id of the cell in MerkAdapter.
		 */
		public long getTimestamp() {
            if (cloudBookmark != null) {
                return cloudBookmark.getTimestamp();
            }
            if (bookmark != null) {
                return bookmark.getTimestamp();
            }
            return 0;
		}

        /**
         * Article bookmarks always count as AV; cloud bookmarks only when their type is
         * av_bookmark, so text and image ones return false.
         */
        public boolean isAvBookmark() {
            if (bookmark != null) {
                return true;
            } else if (cloudBookmark != null && cloudBookmark.getType().equals("av_bookmark")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * These DateOrdered methods feed DateOrderTree, which groups the items by year and month
         * for the range popup.
         */
        @Override
        public int getMonth() {
            if (cloudBookmark != null) {
                return cloudBookmark.getMonth();
            }
            if (bookmark != null) {
                return bookmark.getMonth();
            }
            return 0;
        }

        @Override
        public int getOrderIdx() {
            if (cloudBookmark != null) {
                return cloudBookmark.getOrderIdx();
            }
            if (bookmark != null) {
                return bookmark.getOrderIdx();
            }
            return 0;
        }

        @Override
        public long getTime() {
            if (cloudBookmark != null) {
                return cloudBookmark.getTime();
            }
            if (bookmark != null) {
                return bookmark.getTime();
            }
            return 0;
        }

        @Override
        public int getYear() {
            if (cloudBookmark != null) {
                return cloudBookmark.getYear();
            }
            if (bookmark != null) {
                return bookmark.getYear();
            }
            return 0;
        }
    }

	/**
	 * Also receives events, so it can follow the zip download it started for an image bookmark and
	 * open the document when it completes.
	 */
	class MerkItemViewHolder extends RecyclerView.ViewHolder implements EvReceiver, View.OnClickListener {

		protected ImageView coverImage;
		protected TextView nameText;
		protected TextView dateText;
		protected TextView siteText;
		protected TextView articleText;
		protected View deleteMark;
		protected View downloadLayer;
		protected TextView downloadProgressText;
        protected ProgressBar downloadProgressBar;

		protected MerkItem item;
		protected View itemView;
        protected ZipDir zipDir;
        protected Advert advert;

		/**
		 * The whole cell handles clicks; advert cells look up only the cover image, so the other
		 * views stay null and bind returns early for them.
		 */
		public MerkItemViewHolder(View v, int viewType) {
			super(v);

			this.itemView = v;
			v.setOnClickListener(this);

            if (viewType == R.layout.sm_ads_block) {
                coverImage = (ImageView) v.findViewById(R.id.advertImageDynamic);
                coverImage.setOnClickListener(this);
            } else {
                coverImage = (ImageView) v.findViewById(R.id.merkItemCoverImg);
                nameText = (TextView) v.findViewById(R.id.merkItemPdfNameText);
                dateText = (TextView) v.findViewById(R.id.merkItemPdfDateText);
                deleteMark = v.findViewById(R.id.merkItemDeleteMark);
                siteText = (TextView) v.findViewById(R.id.merkItemSiteText);
                articleText = (TextView) v.findViewById(R.id.merkItemArticleText);
                downloadLayer = v.findViewById(R.id.merkItemDownloadLayer);
                downloadProgressText = (TextView) v.findViewById(R.id.merkItemDownloadProgressText);
                downloadProgressBar = (ProgressBar) v.findViewById(R.id.merkItemDownloadProgressBar);
            }
		}

        /**
         * Statuses 0 and 3 hide the progress overlay, 1 and 2 show it, and any other status leaves
         * it as it was. Without a download task the bar shows 0 of 1000; with a task at 250 of
         * 1000 the text and bar both show 250 of 1000.
         */
        private void updateDownloadState(ZipDir zipDir) {
            if (zipDir == null) {
                return;
            }

            switch (zipDir.getStatus()) {
                case 0: // not downloaded
                case 3: // downloaded and ready
                    break;
                case 1:
                case 2: // download in progress
                    ZipDownload task = zipDir.getDownloadTask();

                    if (task == null) {
                        downloadProgressText.setText(TextUtils.getPercent(0, 1000));
                    } else {
                        downloadProgressText.setText(TextUtils.getPercent(task.getProgress(), task.getProgressMax()));
                    }

                    downloadProgressBar.setMax(task != null ? task.getProgressMax() : 1000);
                    downloadProgressBar.setProgress(task == null ? 0 : task.getProgress());
                    downloadLayer.setVisibility(View.VISIBLE);
                    return;
                default:
                    return;
            }
            downloadLayer.setVisibility(View.GONE);
        }

		@Override
		public void onClick(View v) {

			// Advert cells forward their advert and skip all bookmark handling.
			if (getItemViewType() == R.layout.sm_ads_block) {
				getMainActivity().handleAdvertClick(advert);
				return;
			}

			// In edit mode a click toggles the item's mark instead of opening it, and the mark
			// view is updated directly without a rebind.
			if (mEditCtrl.isEditMode()) {
				boolean checked = mEditCtrl.toggleMark(item);

				deleteMark.setVisibility(View.VISIBLE);
				deleteMark.setActivated(checked);
				return;
			}

			// Image bookmarks need their full document zip. Without access the click is ignored.
			// At status 0 the holder registers for that zip's events and starts the download, and
			// uiEvent later opens the PDF. At status 3 it opens at once. Statuses 1 and 2 do
			// nothing while the download runs.
			if (item.cloudBookmark != null && item.cloudBookmark.isImageBased()) {
                PdfDocument doc = item.cloudBookmark.getPdfDocument();

                if (App.get().abo().hasDocAccess(doc) == false) {
                    return;
                }

                zipDir = App.get().getZipDirForDoc(doc);

                if (zipDir.getStatus() == 0) {
                    EV.register(zipDir.getEvQueueZipDirEvent(), this);
                    SWMHApp.get().downloadDoc(doc);
                } else if (zipDir.getStatus() == 3) {
                    getMainActivity().openPdf(item.cloudBookmark);
                }

            } else if (item.isAvBookmark()) {

                // An AV bookmark opens only once its article content has been loaded; until then
                // the click is ignored.
                if (item.article.getContent() == null) {
                    return;
                }

                PdfAVActivity.showArticle(getMainActivity(), item.article);
            }
		}

		/**
		 * Here zipDir becomes the preview zip of the document, while onClick replaces it with the
		 * full zip; uiEvent compares events against whichever is stored at the time.
		 */
		public void bind (MerkItem item) {
            if (getItemViewType() == R.layout.sm_ads_block) {
                return;
            }
            this.item = item;
            PdfDocument doc = item.getDocument();

            if (doc != null) {
                zipDir = App.get().getPreviewZipDirForDoc(doc);
                updateDownloadState(zipDir);
            }

			// Beilage and Prospekte documents show a range from release to expiry date when the
			// document is known; everything else shows the issue date of the bookmark.
			if (SWMHApp.get().isBeilage(item.getGroup())) {
                if (doc == null) {
                    dateText.setText(SWMHApp.get().formatIssueDate(item.getReleaseDate()));
                } else {
                    dateText.setText(SWMHApp.get().formatBeilageDate(doc.getReleaseDateFull(), doc.getExpireDate()));
                }
			} else if (SWMHApp.get().isProspekte(item.getGroup())) {
                if (doc == null) {
                    dateText.setText(SWMHApp.get().formatIssueDate(item.getReleaseDate()));
                } else {
                    dateText.setText(SWMHApp.get().formatBeilageDate(doc.getReleaseDateFull(), doc.getExpireDate()));
                }
            } else {
				dateText.setText(SWMHApp.get().formatIssueDate(item.getReleaseDate()));
			}
			
			// -1 keeps the page label hidden unless a page is found; an AV item with a null title
			// keeps it.
			int pageNo = -1;
			
			if (item.isAvBookmark()) {
                // Av Bookmark
				articleText.setVisibility(View.VISIBLE);

                if (item.article.getTitle() != null) {
                    articleText.setText(Html.fromHtml(item.article.getTitle().trim()), TextView.BufferType.SPANNABLE);
                    pageNo = item.article.getPage();
                }
            } else {
                // text or image bookmark
				articleText.setVisibility(View.INVISIBLE);

				// Items that aren't AV are always cloud bookmarks, because article bookmarks
				// always count as AV, so cloudBookmark is non-null here.
				File img = item.cloudBookmark.getDataFile();
				// If the stored snapshot is missing or empty, the document cover thumbnail is
				// loaded instead, when the document is known; else the cover stays empty.
				if ((img == null || !img.exists() || img.length() == 0) && doc != null) {
                    ThumbsManager.get().loadImage(
                            getActivity(),
                            item.cloudBookmark.getPdfDocument().getCoverUrl(false),
                            item.cloudBookmark.getPdfDocument().getCoverVersion(),
                            coverImage);
				} else {
					item.cloudBookmark.loadImageToView(coverImage);
				}
				
				pageNo = item.cloudBookmark.getRawPageNo();
			}
			
			// The name falls back from document to group to an empty string.
			nameText.setText((item.getDocument() != null) ? item.getDocument().getName() : (item.getGroup() != null)  ? item.getGroup().getName() : "");
			
			if (pageNo < 0) {
				siteText.setVisibility(View.INVISIBLE);
			} else {
				siteText.setText(getString(R.string.pdf_singlePageFormat, pageNo));
				siteText.setVisibility(View.VISIBLE);
			}
		}

        @Override
        public boolean uiEvent(String event, Object data) {
            // Events arriving after the fragment is detached are ignored.
            if (!isAdded()) {
                return false;
            }

            // An event for the stored zip updates the progress and opens the PDF once status 3 is
            // reached. Any other event reloads all bookmarks and refills the Zeitungen or Beilagen
            // list, whichever is active.
            if (zipDir != null && event.equals(zipDir.getEvQueueZipDirEvent())) {
                ZipDir eventZipDir = (ZipDir) data;

                updateDownloadState(eventZipDir);

                if (eventZipDir.getStatus() == 3) {
                    getMainActivity().openPdf(item.cloudBookmark);
                }
            } else {
                reloadContent();
                if (isZeitungenScreen()) {
                    fillWithZeitungen();
                }

                if (isBeilagenScreen()) {
                    fillWithBeilagen();
                }
            }

            return true;
		}
    }


    /**
     * Errors during the rebuild are only printed, and the lists keep whatever split last put in
     * them.
     */
    public void reloadContent () {
		try {
			// Records
			ArrayList<MerkItem> source = new ArrayList<>();

            // Bookmarks
            List<CloudBookmark> bookmarks = CloudBookmarksManager.get().getAllBookmarks(false);

            for (int i=0; i < bookmarks.size(); i++) {
                // Every cloud bookmark is listed, whatever its type or download state.
                source.add(new MerkItem(bookmarks.get(i)));
            }

            // Merkzettel
            List<Bookmark> merkzettel = MerkzettelManager.get().getAllBookmarks();

            for (int i=0; i < merkzettel.size(); i++) {
                Bookmark bookmark = merkzettel.get(i);
                PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(bookmark.getIssueId());

                // Add only if doc was downloaded
                if (doc != null) {

                    // Article bookmarks are listed only when their document is known and its zip
                    // has status 3.
                    ZipDir zipDir = App.get().getZipDirForDoc(doc);

                    // Page bookmarks of the reader are kept by the same manager and are not listed here.
                    if (zipDir.getStatus() == 3 && bookmark instanceof ArticleBookmark) {
                        source.add(new MerkItem((ArticleBookmark) bookmark));
                    }
                }
            }

            // Sorting before building the tree keeps each node's items newest first.
            Collections.sort(source);
            mDocTree = new DateOrderTree<>(source);

            // If the stored year and month no longer match a node, for example after the last
            // bookmark of that month was deleted, the filter falls back to all items and resets
            // the selection.
            DateOrderTree.DateOrderTreeNode selectedNode = mDocTree.getNode(mZeitraumSelectedYear, mZeitraumSelectedMonth);

            if (selectedNode == null) {
                split(source);
                mZeitraumBtn.setText(getString(R.string.zeitraumAllOption));

                mZeitraumSelectedYear = Integer.MAX_VALUE;
                mZeitraumSelectedMonth = Integer.MAX_VALUE;
            } else {
                // The node's items come back untyped, so the raw List cast feeds them to split.
                split((List) selectedNode.getItems());
                mZeitraumBtn.setText(selectedNode.formatToString(getString(R.string.zeitraumAllOption), false));
            }

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The lists are cleared first so repeated calls don't duplicate items; one item can land in
	 * two lists, since Prospekte may also be copied into Beilagen.
	 */
	protected void split(List<MerkItem> source) {

        mZeitungen.clear();
        mBeilagen.clear();
        mProspekte.clear();

        for (int i=0; i < source.size(); i++) {
            MerkItem bookmark = source.get(i);
            // Put doc into beilage if group matches
            if (SWMHApp.get().isBeilage(bookmark.getGroup())) {
                mBeilagen.add(bookmark);
            } else if (SWMHApp.get().isProspekte(bookmark.getGroup())) {
                mProspekte.add(bookmark);

                if (SWMHApp.get().showProspekteInBookmarksAsBeilagen()) {
                    mBeilagen.add(bookmark);
                }
            } else {
                // Items outside Beilage and Prospekte groups still go to Beilagen when their
                // document is a Wochenblatt or Wochenblatt Prospekte document.
                if (SWMHApp.get().isWochenblatt(bookmark.getDocument()) || SWMHApp.get().isWochenblattProspekte(bookmark.getDocument())) {
                    mBeilagen.add(bookmark);
                } else {
                    mZeitungen.add(bookmark);
                }
            }
        }
    }

	/**
	 * Only evBookmarksUpdated rebuilds the lists from the managers; the other three events re-sort
	 * and rebind the active list, which also redraws it and redecides the advert placement.
	 */
	@Override
	public boolean uiEvent(String event, Object data) {
		if (!isAdded()) {
			return false;
		}

		if (event.equals("evBookmarksUpdated")) {
			reloadContent();

			if (isZeitungenScreen()) {
				fillWithZeitungen();
			}
			if (isBeilagenScreen()) {
				fillWithBeilagen();
			}

            if (isProspekteScreen()) {
                fillWithProspekte();
            }
        } else if (event.equals("cloudBookmarkContentUpdated") || event.equals("EvArticlesUpdated") || event.equals("evCloudManagerSync")) {
			if (isZeitungenScreen()) {
				fillWithZeitungen();
			}
			if (isBeilagenScreen()) {
				fillWithBeilagen();
			}

            if (isProspekteScreen()) {
                fillWithProspekte();
            }
		}

		return true;
	}

	@Override
	public void zeitraumSelect(List<MerkFragment.MerkItem> items, String selectedText, int selectedYear, int selectedMonth) {
		mZeitraumBtn.setText(selectedText);

		mZeitraumSelectedYear = selectedYear;
        mZeitraumSelectedMonth = selectedMonth;

		split(items);

		if (isZeitungenScreen()) {
			fillWithZeitungen();
		}
		if (isBeilagenScreen()) {
			fillWithBeilagen();
		}

        if (isProspekteScreen()) {
            fillWithProspekte();
        }
	}
}
