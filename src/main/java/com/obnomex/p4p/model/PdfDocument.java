/*
 * Wraps one issue's JSON object. The constructor reads the id, group id, dates and products once,
 * and the getters read the other fields (name, size, cover and zip URLs) from the same object on
 * each call. Timestamps arrive as Unix seconds and are multiplied by 1000, and the release date is
 * cut to local midnight so issues compare by day. Issues sort newest first through
 * RELEASE_DATE_COMPARATOR. Equality and hash use only the id, so objects built from different JSON
 * of the same issue are equal.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One issue of a pdf place, read from the platform's places JSON.
 */
public class PdfDocument
{
	/**
	 * Newest first: index 0 of a sorted list is the latest issue.
	 */
	public static final Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>()
	{
		@Override
		public int compare(PdfDocument a, PdfDocument b)
		{
			// The arguments are reversed (b before a), which gives descending order: releases on
			// the 3rd and the 5th sort as 5th, then 3rd. The release date is never null, because
			// dayOf always returns a Date.
			return b.getReleaseDateFull().compareTo(a.getReleaseDateFull());
		}
	};

	/**
	 * A zip URL that ends so holds the first page only; the other pages come from the PPD templates.
	 */
	public static final String PPD_FIRST_PAGE_SUFFIX = "/ppd/1";

	/**
	 * The issue's source JSON is kept whole, and toJSON hands out this same object, so changes
	 * made to it show through the getters that read it.
	 */
	protected final JSONObject mJson;
	protected final PdfGroup mGroup;
	protected final int mId;
	protected final int mGroupId;
	protected final Date mReleaseDate;
	protected final Date mExpireDate;
	protected final Date mPdfUpdate;
	protected final List<AboProduct> mProducts = new ArrayList<AboProduct>();

	public PdfDocument(JSONObject json, PdfGroup group)
	{
		mJson = json;
		mGroup = group;
		mId = json.optInt("id");
		// The group's id wins over the JSON's groupId; without a group, a missing groupId gives 0.
		mGroupId = group != null ? group.getGroupId() : json.optInt("groupId");
		// A missing release_date_full_ts gives 0 seconds, which becomes the local midnight of the
		// day holding Unix time 0.
		mReleaseDate = dayOf(json.optLong("release_date_full_ts"));
		// This is null only when the key is absent; has() tests presence, so an explicit 0 still
		// yields a Date at Unix time 0.
		mExpireDate = json.has("expire_date_ts") ? new Date(json.optLong("expire_date_ts") * 1000L) : null;
		// Without pdf_update_ts this falls back to the release timestamp, not rounded, so the
		// update time is the exact release instant rather than midnight.
		mPdfUpdate = new Date(json.optLong("pdf_update_ts", json.optLong("release_date_full_ts")) * 1000L);
		JSONArray products = json.optJSONArray("products");
		// A missing products array leaves the list empty.
		for(int i = 0; products != null && i < products.length(); i++) {
			mProducts.add(new AboProduct(products.optJSONObject(i)));
		}
	}

	/**
	 * Rebuilds from the other issue's JSON and group rather than copying fields, so every value is
	 * parsed again and the products are new AboProduct objects.
	 */
	protected PdfDocument(PdfDocument doc)
	{
		this(doc.mJson, doc.mGroup);
	}

	/**
	 * Cuts a Unix-seconds time to 00:00:00.000 of its day in the device's default time zone; for
	 * example, 1700000000 becomes the local midnight of the day that holds that instant.
	 */
	private static Date dayOf(long unixSec)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(unixSec * 1000L);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public JSONObject toJSON()
	{
		return mJson;
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		// Uses the issue's own name, else the group's name, else an empty string.
		return mJson.optString("name", mGroup != null ? mGroup.getName() : "");
	}

	public PdfGroup getGroup()
	{
		return mGroup;
	}

	public int getGroupId()
	{
		return mGroupId;
	}

	public Date getReleaseDateFull()
	{
		return mReleaseDate;
	}

	public Date getExpireDate()
	{
		return mExpireDate;
	}

	public Date getPdfUpdate()
	{
		return mPdfUpdate;
	}

	public long getPdfSize()
	{
		return mJson.optLong("pdf_size");
	}

	public String getCoverUrl(boolean portraitOrLarge)
	{
		// Returns null when the chosen key is absent.
		return mJson.optString(portraitOrLarge ? "cover_large" : "cover", null);
	}

	public String getCoverVersion()
	{
		// Returns the update time in milliseconds as text, so this value changes whenever
		// pdf_update_ts changes.
		return String.valueOf(mPdfUpdate.getTime());
	}

	public String getZipUrl()
	{
		return mJson.optString("zip", null);
	}

	public String getPreviewZipUrl()
	{
		return mJson.optString("preview_zip", null);
	}

	public String getPdfZipPPDUrlTemplate()
	{
		return mJson.optString("ppd_template", null);
	}

	public String getPdfAkamaiZipPPDUrlTemplate()
	{
		return mJson.optString("ppd_cdn_template", null);
	}

	public static boolean isPPDUrlFirstPageUrl(String zipUrl)
	{
		// Only a URL ending exactly in PPD_FIRST_PAGE_SUFFIX counts; null gives false.
		return zipUrl != null && zipUrl.endsWith(PPD_FIRST_PAGE_SUFFIX);
	}

	public List<AboProduct> getProducts()
	{
		// Returns the live list, not a copy.
		return mProducts;
	}

	public boolean hasFreeIssueProduct()
	{
		for(AboProduct p : mProducts) {
			if(p.isFree()) {
				return true;
			}
		}
		return false;
	}

	public AboProduct getSinglePurchaseProduct()
	{
		for(AboProduct p : mProducts) {
			// Returns the first product of either single-sale type, in JSON order, or null when
			// there is none.
			if(p.getType() == AboProduct.TYPE.SINGLE || p.getType() == AboProduct.TYPE.SINGLE_TAB) {
				return p;
			}
		}
		return null;
	}

	public String getEvQueueZipDirEvent()
	{
		// Goes through the app's zip folder for this issue, so App.get() must already be set up.
		return App.get().getZipDirForDoc(this).getEvQueueZipDirEvent();
	}

	@Override
	public boolean equals(Object o)
	{
		// Identity is by id only, matching hashCode, so maps and list lookups treat reparsed
		// copies and PdfDocumentArchived objects as the same issue.
		return o instanceof PdfDocument && ((PdfDocument) o).mId == mId;
	}

	@Override
	public int hashCode()
	{
		return mId;
	}

	@Override
	public String toString()
	{
		return "PdfDocument " + mId + " " + getName();
	}
}
