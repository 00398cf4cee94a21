/*
 * Holds one advert's image, link and group id, and shows the image in an ImageView once it
 * arrives. The four-argument constructor asks ThumbsManager for the thumb and registers this
 * advert as its listener. thumbAvailable then stores the bitmap and, if a view is already bound,
 * posts the update to it; thumbError asks for the thumb again after a delay. The view is held
 * weakly and tagged with the advert, so a reused view is only updated for the advert it now shows.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obnomex.util.gui.UITask;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.lang.ref.WeakReference;

public class Advert implements ThumbListener
{
	private Bitmap bitmap;
	private Thumb thumb;
	private WeakReference<ImageView> imageViewRef;
	/**
	 * thumbError counts this down before each retry: the first two errors retry (3→2, 2→1), the
	 * third (1→0) stops.
	 */
	private int retriesLeft = 3;

	private String url;

	private String thumbSection;
	private String thumbName;
	private int pdfGroupId;

	public Advert()
	{
		if (SWMHApp.get().isTablet())
		{
			bitmap = BitmapFactory.decodeResource(SWMHApp.get().getResources(), SWMHApp.get().isPortrait() ? R.drawable.test_ad_tablet_pm : R.drawable.test_ad_tablet_ls);
		}
		else
		{
			bitmap = BitmapFactory.decodeResource(SWMHApp.get().getResources(), R.drawable.test_ad_smartphone);
		}

		url = "http://google.de";
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public int getPdfGroupId()
	{
		return pdfGroupId;
	}

	public String getUrl()
	{
		return url;
	}

	public void loadImageToView(ImageView imageView)
	{
		// The tag records which advert owns the view now; the posted update in thumbAvailable
		// checks it.
		imageView.setTag(this);

		// Only an empty view is made transparent to fade in, so a view still showing an image is
		// not blanked.
		if (imageView.getDrawable() == null)
		{
			imageView.setAlpha(0.0f);
		}

		imageViewRef = new WeakReference<>(imageView);

		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			imageView.animate().alpha(1.0f);
		}
	}

	//Implementation ThumbListener
	@Override
	public boolean thumbAvailable(Thumb thumb)
	{
		// Returns true only for the thumb this advert requested; any other thumb is reported as
		// not handled.
		if (this.thumb == thumb)
		{
			bitmap = thumb.getBitmap();
			// No view yet when the thumb comes before loadImageToView; the bitmap is kept for it.
			final ImageView imageView = imageViewRef == null ? null : imageViewRef.get();

			if (imageView != null)
			{
				imageView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A view given to another advert since keeps that advert's image.
						if (imageView.getTag() != Advert.this)
							return;
						imageView.setImageBitmap(bitmap);
						imageView.animate().alpha(1.0f);
					}
				});
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void thumbError(Thumb thumb, int errorCode)
	{
		try
		{

			if (--retriesLeft > 0)
			{
				//try again in 2 seconds
				SWMHApp.get().getCurrActivity().runOnUIThreadDelayed(new UITask()
				{
					@Override
					protected void doTask()
					{
						try
						{
							// Replacing the stored thumb makes later thumbAvailable calls match
							// the retried request.
							Advert.this.thumb = ThumbsManager.get().getThumb(thumbSection, thumbName, Advert.this);
						}
						catch (Throwable e)
						{
						}
					}
				}, 2000);
			}
		}
		catch (Throwable e)
		{
		}
	}

	public Advert(String url, String thumbSection, String thumbName, int pdfGroupId)
	{
		super();
		this.url = url;
		this.thumbSection = thumbSection;
		this.thumbName = thumbName;
		thumb = ThumbsManager.get().getThumb(thumbSection, thumbName, this);
		// The bitmap takes whatever the thumb holds now; a later thumbAvailable replaces it.
		bitmap = thumb.getBitmap();
		this.pdfGroupId = pdfGroupId;
	}
}
