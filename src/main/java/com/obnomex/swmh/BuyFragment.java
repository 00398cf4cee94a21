/*
 * Shows a purchase dialog for one issue, offering its single-purchase product and, for the newest
 * issue only, the subscriptions of its group. setupForDocSet fills the static fields mDocSet,
 * mSelctedDoc and mShowAbos, so it must run before the fragment resumes; these fields are then
 * shared by every instance. Each onResume calls loadData, which shows the cover and texts and asks
 * PayLib for item data for the collected products. payLibItemDataLoaded then drops products the
 * store did not return and adds one row per remaining product. A row click starts the purchase,
 * and payLibPurchaseResult finishes it and closes the dialog; a doc-access event also closes it.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BuyFragment extends SWMHDialogFragment implements View.OnClickListener, ThumbListener, PayLib.PayLibItemDataListener, PayLib.PayLibPurchaseListener, ZipDownloadListener, EvReceiver {
	protected LinearLayout mPurchaseOptionsContainer;
	protected ImageView mCover;
	protected TextView mTitle2, mTitle3, mPeriodText, mSizeText;
	protected View mLoginBtn, mLoginInfo, mCouponBtn, mDismissBtn,mPrivacyBtn,mPreviewBtn;
	protected Thumb mThumb;
	protected static DocSet mDocSet;
	protected static PdfDocument mSelctedDoc;
	protected ZipDownload mPreviewDownload;
	protected ProgressBar mPreviewProgress;
	protected @Nullable View mPreviewBtnContainer;
	protected static boolean mShowAbos;
	
	protected List<BuyItemHolder> mBuyItems=new ArrayList<BuyItemHolder>();
	
	
	/**
	 * Called between purchase rows, so N rows get N-1 spacers.
	 */
	public Space createItemSpace(){
	// 	On phone add vertical space between the buy items, on tablet a zero-width spacer

		Space s=new Space(getMainActivity());
	
		if (SWMHApp.get().isTablet()){
			s.setLayoutParams(new LinearLayout.LayoutParams(0, 1));
		}
		else{
			s.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace)));
		}
		
		return s;
	}
	
	
	public void loadData(){
		mPurchaseOptionsContainer.removeAllViews();
		mBuyItems.clear();
		
		// The issue shown is the set's main document when a set was given, otherwise the selected
		// document; loadData, the row click and the preview code all pick it this way.
		PdfDocument doc=mDocSet==null?mSelctedDoc:mDocSet.getMainDoc();

		// The thumb is keyed by the cover URL and the PDF update time, so a newer PDF asks for a
		// fresh cover; this fragment is the listener for a cover that is still loading.
		mThumb=ThumbsManager.get().getThumb(doc.getCoverUrl(SWMHApp.get().isTablet()), java.lang.Long.toString(doc.getPdfUpdate().getTime()), this);
		Bitmap thumb = mThumb.getBitmap();
		// The cover stays transparent until thumbAvailable fades it in (the view's alpha:
		// ImageView.setAlpha(int) would keep every later cover transparent); a cached one is opaque.
		if(thumb == null){
			mCover.setAlpha(0f);
		} else {
			mCover.setAlpha(1f);
		}
		mCover.setImageBitmap(thumb);
		mTitle2.setText(SWMHApp.get().formatIssueDate(doc.getReleaseDateFull()));
		mTitle3.setText(doc.getName());
		mSizeText.setText(getString(R.string.sizeTextFormat, TextUtils.formatSizeToMB(doc.getPdfSize())));
		
		// Collects the products whose SKUs are sent to PayLib; mBuyItems gets one holder per
		// product in the same order.
		ArrayList<AboProduct> products = new ArrayList<AboProduct>();
		
		
		doc=mDocSet==null?mSelctedDoc:mDocSet.getMainDoc();
		AboProduct sp=doc.getSinglePurchaseProduct();
		

		if(sp!=null){
			products.add(sp);
			mBuyItems.add(new BuyItemHolder(sp));
		}
		
		// Subscriptions are offered only when setupForDocSet found this issue to be the newest
		// main issue.
		if(mShowAbos){
		
		 doc=mDocSet==null?mSelctedDoc:mDocSet.getMainDoc(); 
		
				// subscriptions of the parent group (or the group itself)
				for (AboProduct aboProduct : doc.getGroup().getParentGroupOrSelf().getProductsAvailable()) {
					
					switch(aboProduct.getType()){
						case ABO_7:
						case ABO_14:
						case ABO_30:
						case ABO_90:
						case ABO_365:
						case ABO_UNDEF:
							products.add(aboProduct);
							mBuyItems.add(new BuyItemHolder(aboProduct));
							break;
						// Single and special types are skipped here because the single purchase
						// was already added above from the document itself.
						case SINGLE:
						case SINGLE_TAB:
						case SPECIAL:
							
							break;
						
					}
					
				}
				
		}
			
		
	
		// The reply arrives in payLibItemDataLoaded, where the holders are bound to the returned
		// SKUs.
		PayLib.get().loadItemData(this, AboProduct.getSkus(products),Settings.get().getLocaleForCountryCode());
	}
	
	
	
	/**
	 * One purchase row, tying a product to the store SKU found for it; its view is built lazily
	 * and also listens for clicks.
	 */
	class BuyItemHolder implements View.OnClickListener {
		
		private View itemView;
		private TextView nameText;
		private TextView  priceText;
		private TextView  discountText;
		private View  bestPriceMark;

		
		private AboProduct product;
		private SkuItem sku;
		
		public BuyItemHolder(AboProduct prod){

			product=prod;
		}
		
		/**
		 * Matches the SKU name to the product id ignoring case, and the first match wins; it also
		 * copies the store price into the product, so the row text shows that price. Returns false
		 * when no SKU matches, and the caller then drops this row.
		 */
		public boolean bindSku(List<SkuItem> result)
		{
		
			for (SkuItem skuItem : result) {
				if(skuItem.getName().equalsIgnoreCase(product.getProductId()))
				{
					sku = skuItem;
					product.setPrice(sku.getPrice());
					return true;
				}
			}
			
			
			return false;
		}
		
		public View getItemView(){
			
			
			// The view is inflated once and cached; later calls only rebind the texts and marks.
			if(itemView==null){
				
			
			itemView=LayoutInflater.from(getMainActivity()).inflate(getBuyItemLayout(), mPurchaseOptionsContainer, false);
			
			itemView.setOnClickListener(this);
			nameText= (TextView)itemView.findViewById(R.id.buyItemName);
			priceText=(TextView)itemView.findViewById(R.id.buyItemPrice);
			discountText=(TextView)itemView.findViewById(R.id.buyItemDiscount);
			bestPriceMark=itemView.findViewById(R.id.buyItemBestPriceMark);
			}
			
			nameText.setText(product.getDescription());
			
			
			// The price text is a fixed word followed by the price that bindSku copied from the
			// SKU.
			priceText.setText(new StringBuilder(" f\u00fcr ").append(product.getPrice()).toString());	
			
			// Only the 90-day subscription shows a discount, taken from the "aboDiscount"
			// parameter; when that parameter is missing, the label is hidden.
			if(discountText!=null && product.getType()==AboProduct.TYPE.ABO_90    ){
		
				String aboDiscountString=App.get().getState().getMainJSON().getParameter("aboDiscount");
				if(aboDiscountString!=null)
					discountText.setText(aboDiscountString);
				else
					discountText.setVisibility(View.GONE);
			}
			else {
				discountText.setVisibility(View.GONE);
			}
			
			// When the app enables it, the mark is shown only on the 30-day subscription.
			// INVISIBLE rather than GONE keeps the rows aligned.
			if(bestPriceMark!=null && SWMHApp.get().showBestPriceMarkInBuyWindow() ){
				if(product.getType()==AboProduct.TYPE.ABO_30)
					bestPriceMark.setVisibility(View.VISIBLE);
				else
					bestPriceMark.setVisibility(View.INVISIBLE);
				
			}
			
			
			
			return itemView;
			
			
		}

		@Override
		public void onClick(View v) {
			PdfDocument doc=mDocSet==null?mSelctedDoc:mDocSet.getMainDoc();
			
			// The PurchaseTag carries the product, the issue and the SKU; it comes back as
			// tagObject in payLibPurchaseResult.
			App.get().purchaseWithPayLib(getMainActivity(), BuyFragment.this,product,sku, new PurchaseTag(product, doc,sku));
			
		}
		
		
	};
	/**
	 * Subclasses can override this to use a different row layout.
	 */
	protected int getBuyItemLayout(){
		return R.layout.buy_item_v2;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On tablets the dialog uses a frameless Holo light dialog style.
		if (SWMHApp.get().isTablet()) {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.buy_fragment_v2, container, false);
		mCover = (ImageView) view.findViewById(R.id.buyCoverImageView);
		mTitle2 = (TextView) view.findViewById(R.id.buyDocTitle2);
		mTitle3 = (TextView) view.findViewById(R.id.buyDocTitle3);
		mPeriodText = (TextView) view.findViewById(R.id.buyDocPeriodText);
		mSizeText = (TextView) view.findViewById(R.id.buyDocSizeText);
		
		mPurchaseOptionsContainer=(LinearLayout)view.findViewById(R.id.buyPurchaseOptionsContainer);
		
		mLoginBtn = view.findViewById(R.id.buyPopupLoginBtn);
		// When login options are hidden, tablets keep the button's space (INVISIBLE) while phones
		// collapse it (GONE).
		if (SWMHApp.get().hideLoginOptions()) {
			mLoginBtn.setVisibility(SWMHApp.get().isTablet() ? View.INVISIBLE : View.GONE);
			mLoginInfo = view.findViewById(R.id.buyPopupLoginInfo);
			mLoginInfo.setVisibility(View.INVISIBLE);
		}
		else {
			mLoginBtn.setOnClickListener(this);
		}
		mCouponBtn = view.findViewById(R.id.buyPopupCouponBtn);
		mCouponBtn.setOnClickListener(this);
		
		/*
		 * check if we can show the preview container
		 */
		mPreviewBtnContainer = view.findViewById(R.id.buyPopupPreviewContainer);
		// The preview container is optional in the layout, hence the null check; the app flag
		// decides if it is shown.
		if (mPreviewBtnContainer!=null){
			if (SWMHApp.get().usePreviewIssuesBtnInBuyWindowV2())
				mPreviewBtnContainer.setVisibility(View.VISIBLE);
			else
				mPreviewBtnContainer.setVisibility(View.GONE);
		}
		
		mPreviewBtn = view.findViewById(R.id.buyPopupPreviewBtn);
		mPreviewBtn.setOnClickListener(this);
		mPrivacyBtn= view.findViewById(R.id.buyPopupDatenschutzBtn);
		mPrivacyBtn.setOnClickListener(this);
		mPreviewProgress = (ProgressBar) view.findViewById(R.id.buyPopupPreviewProgress);
		// On tablets the close button is set up by addDismissBtn; on phones it simply calls
		// dismiss.
		if (SWMHApp.get().isTablet()) {
			addDismissBtn(view, R.id.buyPopupCloseBtn);
		}
		else {
			mDismissBtn = view.findViewById(R.id.buyPopupCloseBtn);
			mDismissBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for access changes so uiEvent can close the dialog once the issue becomes
		// readable.
		EV.register("evDocAccessUpdated", this);
		loadData();
		getMainActivity().trackScreen();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getMainActivity().trackScreen();
	}

	@Override
	public void onZipDownloadError(ZipDownload download, int actualPosition) {
		mPreviewBtn.setVisibility(View.VISIBLE);
		mPreviewProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onZipDownloadProgressUpdate(ZipDownload download,int actualProgress, int max) {
		// Only progress of the preview download started in onClick is handled, and zip dirs are
		// compared by reference. Once progress reaches max, the button returns and the preview is
		// opened.
		if (download.getZipDir() == mPreviewDownload.getZipDir()) {
			if (actualProgress < max) {
				mPreviewBtn.setVisibility(View.INVISIBLE);
				mPreviewProgress.setVisibility(View.VISIBLE);
				// The bar's range comes from the download object, not from the max argument.
				mPreviewProgress.setMax(download.getProgressMax());
				mPreviewProgress.setProgress(download.getProgress());
			}
			else {
				mPreviewBtn.setVisibility(View.VISIBLE);
				mPreviewProgress.setVisibility(View.INVISIBLE);
				
				PdfDocument doc=mDocSet==null?mSelctedDoc:mDocSet.getMainDoc();
			
				getMainActivity().openPdf(doc, -1, true);
				
			}	
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == mPreviewBtn) {
			
			PdfDocument doc=mDocSet==null?mSelctedDoc:mDocSet.getMainDoc();
			
			
			ZipDir pd=App.get().getPreviewZipDirForDoc(doc);
			// status 3: preview already downloaded
			if (pd.getStatus() == 3) {
				getMainActivity().openPdf(doc, -1, true);
			}
			else {
				// The button is replaced by the progress bar until onZipDownloadProgressUpdate or
				// onZipDownloadError restores it.
				mPreviewBtn.setVisibility(View.GONE);
				mPreviewProgress.setVisibility(View.VISIBLE);
				mPreviewDownload = pd.download(false);
				mPreviewDownload.setListener(this);
				mPreviewDownload.startDownload();
			}
			return;
		}
		else if(view == mPrivacyBtn){
			getMainActivity().showWebViewDialog("datenschutz");
			return;
		}
		else if (view == mLoginBtn) {
			// On phones the dialog stays open behind the settings screen, while on tablets it is
			// dismissed; the coupon button below behaves the same.
			getMainActivity().showSettingsOnLoginScreen();
			if (SWMHApp.get().isTablet()) {
				dismiss();
			}
			return;
		}
		else if (view == mCouponBtn) {
			getMainActivity().showSettingsOnCouponScreen();
			if (SWMHApp.get().isTablet()) {
				dismiss();
			}
			return;
		}
	}
	
	@Override
	public void payLibItemDataLoaded(List<SkuItem> result) {
		// The reply can arrive after the fragment was detached, and then the views must not be
		// touched.
		if(!isAdded())
			return;
		
		
		Iterator iterator=mBuyItems.iterator();
		
		
		while(iterator.hasNext()){
			
			BuyItemHolder  bi=(BuyItemHolder)iterator.next();
			if(!bi.bindSku(result)){
				// Product not found in the item data, means not available, remove from list
				iterator.remove();
			}
		}
		
		
		
		// add views
		
		mPurchaseOptionsContainer.post(new Runnable() {
			
			@Override
			public void run() {
				try{
			for (int i=0; i< mBuyItems.size();i++) {

				if(i>0)
					mPurchaseOptionsContainer.addView(createItemSpace());

				mPurchaseOptionsContainer.addView(mBuyItems.get(i).getItemView());
			}
			}
			catch(Throwable th){
				// ignored
			}
				
				
			}
		});
		
		
	}
	
	@Override
	public void payLibPurchaseResult(String message, SkuItem item,
			boolean successOrCanceled, Object tagObject) {
		// Nothing happens unless successOrCanceled is true. The tag is the PurchaseTag built in
		// BuyItemHolder.onClick.
		if (successOrCanceled) {
			PurchaseTag tag = (PurchaseTag)tagObject;
			App.get().finalizePurchaseSuccess(tag, item.getTransactionId(), true);
			EV.post("evPayLibPurchaseSuccess", null);
			
			App.get().fireDocAccessUpdated();
			
			// The callback can arrive after the state has been saved, where a plain dismiss would
			// throw.
			dismissAllowingStateLoss();  
		}
	}
	
	public void setupForDocSet(DocSet doc, PdfDocument selectedDoc)
	{
		
		
		mDocSet=doc;
		mSelctedDoc = selectedDoc;
		
		// Reset first, so a set that is not the newest never keeps an earlier true value.
		mShowAbos=false;
	
		
		List<DocSet> ls = SWMHApp.get().getMainDocSets();
		if( (ls != null ) && (ls.size() >0 ))
		{
			// Example: with no set given, the selected document's own date is compared. The result
			// is true only when it equals the release date of the first main doc set.
			Date root = mSelctedDoc.getReleaseDateFull();
			Date given = doc!=null?doc.getMainDoc().getReleaseDateFull():root;
			
			
			if(ls.get(0).getMainDoc().getReleaseDateFull().equals(given))
				mShowAbos=true;
			
		}
	}

	@Override
	public boolean thumbAvailable(Thumb t) {
		// Covers from an earlier loadData no longer match mThumb and are ignored; returning false
		// then reports that they were not used.
		if (isAdded() && t == mThumb) {
			Bitmap thumb = t.getBitmap();
			mCover.setImageBitmap(thumb);
			if(thumb != null){
				// Fades in the cover that loadData left fully transparent.
				mCover.animate().alpha(1f);
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public void thumbError(Thumb t, int statusCode) {
		mCover.setImageBitmap(null);
	}

	@Override
	public boolean uiEvent(String name, Object param) {
		if (!isAdded()) {
			return false;
		}
		if (name.equalsIgnoreCase("evDocAccessUpdated")) {
			// Dismisses only for a set whose main document is now accessible. Any event returns
			// true while the fragment is added.
			if(mDocSet!=null && mDocSet.getMainDoc()!= null && App.get().abo().hasDocAccess(mDocSet.getMainDoc()))
			dismissAllowingStateLoss();
		}
		return true;
	}
}
