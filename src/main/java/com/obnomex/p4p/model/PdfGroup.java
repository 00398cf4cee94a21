/*
 * Builds a tree of groups from JSON. Each group parses its products, then its issues (sorted
 * newest first), then its subgroups, recursively, with itself as their parent. Issues keep a
 * reference to their group and subgroups to their parent, so lookups can climb one level for the
 * parent's id or trial product. Lists are handed out live, and adding to getDocuments() after
 * construction does not sort it again.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A pdf place (an edition) with its issues and its subgroups (supplements, brochures).
 */
public class PdfGroup
{
	/**
	 * The platform's properties of a group.
	 */
	public static class Properties
	{
		/**
		 * This is never null: a missing properties object becomes an empty one, so the getters
		 * return null rather than failing.
		 */
		private final JSONObject mJson;

		Properties(JSONObject json)
		{
			mJson = json != null ? json : new JSONObject();
		}

		public String getExternalAboId()
		{
			return mJson.optString("external_abo_id", null);
		}

		public String getPrintAboCountry()
		{
			return mJson.optString("print_abo_country", null);
		}
	}

	private final int mGroupId;
	private final String mName;
	private final String mShortName;
	private final String mFullName;
	/**
	 * Null for a top-level group.
	 */
	private final PdfGroup mParent;
	private final Properties mProperties;
	private final List<PdfDocument> mDocuments = new ArrayList<PdfDocument>();
	private final List<PdfGroup> mSubGroups = new ArrayList<PdfGroup>();
	private final List<AboProduct> mProducts = new ArrayList<AboProduct>();

	public PdfGroup(JSONObject json, PdfGroup parent)
	{
		mGroupId = json.optInt("id");
		mName = json.optString("name", "");
		mShortName = json.optString("short_name", null);
		mFullName = json.optString("full_name", null);
		mParent = parent;
		mProperties = new Properties(json.optJSONObject("properties"));
		JSONArray products = json.optJSONArray("products");
		for(int i = 0; products != null && i < products.length(); i++) {
			mProducts.add(new AboProduct(products.optJSONObject(i)));
		}
		JSONArray docs = json.optJSONArray("documents");
		for(int i = 0; docs != null && i < docs.length(); i++) {
			// Issues are built before subgroups and are passed this group, so each issue takes
			// this group's id.
			mDocuments.add(new PdfDocument(docs.optJSONObject(i), this));
		}
		// The list is sorted only here; issues added later keep the place where they were
		// inserted.
		Collections.sort(mDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);
		JSONArray subs = json.optJSONArray("subgroups");
		// Each subgroup gets this group as its parent, and its own subgroups are built the same
		// way, one level further down.
		for(int i = 0; subs != null && i < subs.length(); i++) {
			mSubGroups.add(new PdfGroup(subs.optJSONObject(i), this));
		}
	}

	public int getGroupId()
	{
		return mGroupId;
	}

	public String getName()
	{
		return mName;
	}

	public String getShortName()
	{
		return mShortName;
	}

	public String getFullName()
	{
		return mFullName;
	}

	public Properties getProperties()
	{
		return mProperties;
	}

	/**
	 * The issues, newest first. The list is the group's own: historical issues are added to it.
	 */
	public List<PdfDocument> getDocuments()
	{
		return mDocuments;
	}

	public PdfDocument getLatestDoc()
	{
		// Scans the whole list rather than taking index 0, so it still finds the newest issue
		// after unsorted additions. On equal dates the first one wins, and an empty list gives
		// null.
		PdfDocument latest = null;
		for(PdfDocument d : mDocuments) {
			if(latest == null || d.getReleaseDateFull().after(latest.getReleaseDateFull())) {
				latest = d;
			}
		}
		return latest;
	}

	public PdfDocument getDocumentByDate(Date date)
	{
		for(PdfDocument d : mDocuments) {
			// Returns the first issue in list order that was released on the same day, so when two
			// issues share a day, the one listed earlier is returned.
			if(DateUtils.isSameDay(d.getReleaseDateFull(), date)) {
				return d;
			}
		}
		return null;
	}

	public PdfDocument getDocumentById(int id)
	{
		for(PdfDocument d : mDocuments) {
			if(d.getId() == id) {
				return d;
			}
		}
		return null;
	}

	public List<PdfGroup> getSubGroups()
	{
		return mSubGroups;
	}

	public PdfGroup getParentGroupOrSelf()
	{
		// Climbs one level only: a subgroup of a subgroup returns its direct parent, not the top
		// group.
		return mParent != null ? mParent : this;
	}

	public int getParentGroupIdOrSelfId()
	{
		return getParentGroupOrSelf().getGroupId();
	}

	public List<AboProduct> getProductsAvailable()
	{
		return mProducts;
	}

	/**
	 * The trial subscription product of this group, or of its parent when it has none and
	 * orParent is true.
	 */
	public AboProduct getProbeAboProduct(boolean orParent)
	{
		for(AboProduct p : mProducts) {
			// Returns the first SPECIAL product in JSON order.
			if(p.getType() == AboProduct.TYPE.SPECIAL) {
				return p;
			}
		}
		// Passes false so the search never goes above the parent.
		return orParent && mParent != null ? mParent.getProbeAboProduct(false) : null;
	}
}
