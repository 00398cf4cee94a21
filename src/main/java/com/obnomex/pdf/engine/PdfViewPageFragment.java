package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileListener;

/**
 * A pager entry of one or two raw pages, side by side. In cut mode a drag over a page cuts out
 * the dragged rectangle.
 */
public class PdfViewPageFragment extends PageFragment implements PdfTileListener, View.OnTouchListener
{
	/** The height in pixels that pages are drawn at. */
	public static final int RENDER_HEIGHT = 1200;

	protected LinearLayout mLayout;
	protected ImageView[] mPageViews;
	private float mDownX, mDownY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLayout = new LinearLayout(inflater.getContext());
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		PdfViewPage page = getViewPage();
		PdfReaderActivity reader = PdfReaderActivity.get();
		int[] raw = page == null || reader == null ? new int[0] : page.getRawPageIdx();
		mPageViews = new ImageView[raw.length];
		for(int i = 0; i < raw.length; i++) {
			mPageViews[i] = new ImageView(inflater.getContext());
			mPageViews[i].setScaleType(raw.length == 1 ? ImageView.ScaleType.FIT_CENTER : i == 0 ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START);
			mPageViews[i].setTag(raw[i]);
			mPageViews[i].setOnTouchListener(this);
			mLayout.addView(mPageViews[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			if(raw[i] >= 0 && raw[i] < reader.getReadablePageCount()) {
				PdfRawPage p = reader.getAllPdfRawPages()[raw[i]];
				reader.loadTile(new PdfTile(raw[i], this, false), Math.round(RENDER_HEIGHT * p.getWidth() / p.getHeight()), RENDER_HEIGHT);
			}
		}
		return mLayout;
	}

	/**
	 * The view that shows the raw page, or null.
	 */
	public ImageView getPageView(int rawPageIdx)
	{
		for(int i = 0; mPageViews != null && i < mPageViews.length; i++) {
			if((Integer) mPageViews[i].getTag() == rawPageIdx) {
				return mPageViews[i];
			}
		}
		return null;
	}

	@Override
	public void pdfTileReady(PdfTile tile)
	{
		ImageView v = getPageView(tile.getRawPageIdx());
		if(v != null && tile.getBitmap() != null) {
			v.setImageBitmap(tile.getBitmap());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		if(reader == null || reader.getOverlayController() == null || !reader.getOverlayController().isCutModeActive()) {
			return false;
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			Bitmap page = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? tileBitmap((Integer) v.getTag()) : null;
			if(page != null && v.getWidth() > 0 && v.getHeight() > 0) {
				reader.getOverlayController().cutOut(page, cutRect(page, v, mDownX, mDownY, event.getX(), event.getY()),
						new int[]{ (Integer) v.getTag() + 1 });
			}
		}
		return true;
	}

	private Bitmap tileBitmap(int rawPageIdx)
	{
		android.graphics.drawable.Drawable d = getPageView(rawPageIdx).getDrawable();
		return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * The dragged rectangle of the view in the page bitmap's pixels.
	 */
	static Rect cutRect(Bitmap page, View v, float x0, float y0, float x1, float y1)
	{
		float sx = page.getWidth() / (float) v.getWidth();
		float sy = page.getHeight() / (float) v.getHeight();
		Rect r = new Rect(Math.round(Math.min(x0, x1) * sx), Math.round(Math.min(y0, y1) * sy),
				Math.round(Math.max(x0, x1) * sx), Math.round(Math.max(y0, y1) * sy));
		return r.intersect(0, 0, page.getWidth(), page.getHeight()) && !r.isEmpty() ? r : new Rect(0, 0, page.getWidth(), page.getHeight());
	}
}
