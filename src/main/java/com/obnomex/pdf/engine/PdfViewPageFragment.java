/*
 * Draws one pager entry as a horizontal row of ImageViews, one per raw page, each tagged with its
 * raw index. onCreateView asks the reader's loadTile for every readable page. pdfTileReady later
 * puts each bitmap into the view whose tag matches. Touches are read against that bitmap: the
 * inverted image matrix maps screen points into bitmap pixels. These go to the overlay's cut-out
 * or, scaled to page points, to the article lookup in the issue's media.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileListener;

import org.json.JSONObject;

import java.util.List;

/**
 * A pager entry of one or two raw pages, side by side. In cut mode a drag over a page cuts out
 * the dragged rectangle; else a tap on an article of the page opens it.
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
			// In a spread the left page hugs its right edge and the right page its left edge, so
			// the two meet in the middle.
			mPageViews[i].setScaleType(raw.length == 1 ? ImageView.ScaleType.FIT_CENTER : i == 0 ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START);
			mPageViews[i].setTag(raw[i]);
			mPageViews[i].setOnTouchListener(this);
			mLayout.addView(mPageViews[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			// Raw indices outside the readable range, such as pages hidden by the preview, get no
			// tile and stay blank.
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

	/**
	 * In cut mode a drag cuts out its rectangle; else a tap on an article opens it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		if(reader == null || reader.getOverlayController() == null) {
			return false;
		}
		// Returning true from the down event is what makes the up event arrive.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			int raw = (Integer) v.getTag();
			Bitmap page = tileBitmap(raw);
			// Nothing happens until the page's bitmap is shown.
			if(page == null) {
				return true;
			}
			float[] from = { mDownX, mDownY, event.getX(), event.getY() };
			Matrix toBitmap = new Matrix();
			((ImageView) v).getImageMatrix().invert(toBitmap);
			// Both the down and up points are now in bitmap pixels.
			toBitmap.mapPoints(from);
			if(reader.getOverlayController().isCutModeActive()) {
				Rect r = new Rect(Math.round(Math.min(from[0], from[2])), Math.round(Math.min(from[1], from[3])),
						Math.round(Math.max(from[0], from[2])), Math.round(Math.max(from[1], from[3])));
				// intersect clips the rectangle to the bitmap and is false when they don't
				// overlap, so a drag outside the page cuts nothing. The page number passed is raw
				// + 1.
				if(r.intersect(0, 0, page.getWidth(), page.getHeight())) {
					reader.getOverlayController().cutOut(page, r, new int[]{ raw + 1 });
				}
			}
			else {
				// Only the up point counts. Pixels become page points by the size ratio: x 424 on
				// an 848-pixel bitmap of a 595-point page is 297.5.
				PdfMedia.PdfMediaItem article = articleAt(reader, raw, from[2] * reader.getAllPdfRawPages()[raw].getWidth() / page.getWidth(),
						from[3] * reader.getAllPdfRawPages()[raw].getHeight() / page.getHeight());
				if(article != null) {
					reader.showArticle(article);
				}
			}
		}
		return true;
	}

	/**
	 * The article whose area holds the point (in page points), or null.
	 */
	private static PdfMedia.PdfMediaItem articleAt(PdfReaderActivity reader, int raw, float x, float y)
	{
		List<PdfMedia.PdfMediaItem> items = reader.getPdfMedia().getMediaForPage(raw);
		for(int i = 0; items != null && i < items.size(); i++) {
			JSONObject a = items.get(i).getItemJsonObject();
			// The left and top edges count, the right and bottom ones don't, and the first match
			// wins. optDouble gives NaN for a missing key, so such an article never matches.
			if(x >= a.optDouble("x") && x < a.optDouble("x") + a.optDouble("width") && y >= a.optDouble("y")
					&& y < a.optDouble("y") + a.optDouble("height")) {
				return items.get(i);
			}
		}
		return null;
	}

	private Bitmap tileBitmap(int rawPageIdx)
	{
		Drawable d = getPageView(rawPageIdx).getDrawable();
		// Null before pdfTileReady has set a bitmap.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}
}
