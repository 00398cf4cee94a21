/*
 * Records the purchases, period subscriptions and local grants that decide whether an issue may be
 * read, and answers access questions from them. Purchases and subscriptions are JSON arrays and
 * local grants a set of issue ids. After every change, all three are written together as one JSON
 * string under record 1 of the encrypted store. Temporary filters and the ExternalAbo registry
 * live only in memory. hasDocAccess and getDocAccessProductsExcludingFilter combine the separate
 * checks; each check takes the object's lock by itself, and the filters are consulted outside it.
 */
package com.obnomex.p4p.model;

import android.content.Context;

import com.obnomex.util.CryptedStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Who may read which issue: purchased issues, subscriptions of a group for a period (print
 * subscriptions among them), issues downloaded with a temporary access, and the temporary access
 * filters that the app registers. Kept in an encrypted store.
 */
public class AboModel extends CryptedStorage
{
	/**
	 * Record id of the JSON; ExternalAbo keeps its own records in the same store at RECORD_ID_BASE
	 * plus its type id.
	 */
	private static final int DATA = 1;

	private JSONArray mPurchases = new JSONArray();
	private JSONArray mAbos = new JSONArray();
	private final Set<Integer> mLocalAccess = new LinkedHashSet<Integer>();
	/**
	 * Not written by store(), so these filters last only as long as this object.
	 */
	private final List<DocAccessFilter> mTmpFilters = new ArrayList<DocAccessFilter>();

	public AboModel(Context ctx, String fileName, byte[] key)
	{
		super(ctx, fileName, key);
		// When load() fails or the JSON cannot be parsed, everything stays empty; a missing key
		// keeps its empty default.
		if(load()) {
			try
			{
				JSONObject data = new JSONObject(getString(DATA, "{}"));
				mPurchases = data.optJSONArray("purchases") != null ? data.optJSONArray("purchases") : mPurchases;
				mAbos = data.optJSONArray("abos") != null ? data.optJSONArray("abos") : mAbos;
				JSONArray local = data.optJSONArray("local");
				for(int i = 0; local != null && i < local.length(); i++) {
					mLocalAccess.add(local.optInt(i));
				}
			}
			catch(Exception e)
			{
				// an unreadable store starts empty
			}
		}
	}

	/**
	 * Writes the whole state each time, so callers change the fields first and then call this; any
	 * failure surfaces as an IllegalStateException.
	 */
	private synchronized void store()
	{
		try
		{
			JSONObject data = new JSONObject();
			data.put("purchases", mPurchases);
			data.put("abos", mAbos);
			data.put("local", new JSONArray(mLocalAccess));
			setString(DATA, data.toString());
			save();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public synchronized void addPurchase(int docId, String productId, String transactionId)
	{
		try
		{
			mPurchases.put(new JSONObject().put("doc", docId).put("product", productId).put("tx", transactionId));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
		store();
	}

	/**
	 * A subscription of a group (its subgroups included) for the issues released from from to to.
	 */
	public synchronized void addAbo(int groupId, String productId, Date from, Date to, boolean printAbo, String transactionId)
	{
		try
		{
			mAbos.put(new JSONObject().put("group", groupId).put("product", productId).put("from", from.getTime())
					.put("to", to.getTime()).put("print", printAbo).put("tx", transactionId));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
		store();
	}

	public synchronized boolean hasTransaction(String transactionId)
	{
		for(JSONArray list : new JSONArray[]{ mPurchases, mAbos }) {
			for(int i = 0; i < list.length(); i++) {
				// A null id never matches; an entry without "tx" reads as null and is passed over.
				if(transactionId != null && transactionId.equals(list.optJSONObject(i).optString("tx", null))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasDocAccess(PdfDocument doc)
	{
		if(doc == null) {
			return false;
		}
		Date date = doc.getReleaseDateFull();
		// Checks purchase, subscription, print subscription, local grant and temporary filters in
		// turn, stopping at the first that grants access.
		return hasPurchasedDoc(doc) || hasValidAbo(doc.getGroup(), date) || hasValidPrintAbo(doc.getGroup(), date)
				|| hasLocalDocAccess(doc) || hasTmpDocAccess(doc);
	}

	public synchronized boolean hasPurchasedDoc(PdfDocument doc)
	{
		for(int i = 0; i < mPurchases.length(); i++) {
			if(mPurchases.optJSONObject(i).optInt("doc") == doc.getId()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasValidAbo(PdfGroup group, Date date)
	{
		return !validAboProducts(group, date, false).isEmpty();
	}

	public boolean hasValidPrintAbo(PdfGroup group, Date date)
	{
		return !validAboProducts(group, date, true).isEmpty();
	}

	private synchronized List<String> validAboProducts(PdfGroup group, Date date, boolean printAbo)
	{
		List<String> res = new ArrayList<String>();
		if(group == null || date == null) {
			return res;
		}
		for(int i = 0; i < mAbos.length(); i++) {
			JSONObject abo = mAbos.optJSONObject(i);
			int gid = abo.optInt("group");
			// An abo matches its group directly or through the group's parent id. The period is
			// inclusive at both ends: with from 1000 and to 2000 ms, a release at 2000 ms is
			// covered but one at 2001 ms is not.
			if(abo.optBoolean("print") == printAbo && (gid == group.getGroupId() || gid == group.getParentGroupIdOrSelfId())
					&& abo.optLong("from") <= date.getTime() && date.getTime() <= abo.optLong("to")) {
				res.add(abo.optString("product"));
			}
		}
		return res;
	}

	public synchronized boolean hasLocalDocAccess(PdfDocument doc)
	{
		return mLocalAccess.contains(doc.getId());
	}

	public boolean hasTmpDocAccess(PdfDocument doc)
	{
		for(DocAccessFilter f : tmpFilters()) {
			if(f.hasDocAccess(doc)) {
				return true;
			}
		}
		return false;
	}

	private synchronized List<DocAccessFilter> tmpFilters()
	{
		// Copies the filters under the lock and adds the ExternalAbo registry, so callers run the
		// filters' own checks without holding the lock.
		List<DocAccessFilter> filters = new ArrayList<DocAccessFilter>(mTmpFilters);
		filters.addAll(ExternalAbo.getValidAbos());
		return filters;
	}

	public synchronized void addTmpDocAccess(DocAccessFilter filter)
	{
		// Uses the filter's equals, so a filter added twice is held once; nothing here is stored.
		if(!mTmpFilters.contains(filter)) {
			mTmpFilters.add(filter);
		}
	}

	/**
	 * The products that give access to the issue: its purchases, the subscriptions that cover it and
	 * the temporary filters' products, leaving out those of the given filter.
	 */
	public String[] getDocAccessProductsExcludingFilter(PdfDocument doc, DocAccessFilter excluded)
	{
		List<String> res = new ArrayList<String>();
		synchronized(this) {
			for(int i = 0; i < mPurchases.length(); i++) {
				if(mPurchases.optJSONObject(i).optInt("doc") == doc.getId()) {
					res.add(mPurchases.optJSONObject(i).optString("product"));
				}
			}
		}
		// The lock is released before these calls, which take it again themselves; a product found
		// by several sources appears once per source.
		res.addAll(validAboProducts(doc.getGroup(), doc.getReleaseDateFull(), false));
		res.addAll(validAboProducts(doc.getGroup(), doc.getReleaseDateFull(), true));
		for(DocAccessFilter f : tmpFilters()) {
			// Compares by reference, so only that very filter object is left out.
			if(f != excluded && f.hasDocAccess(doc)) {
				for(String p : f.getDocAccessProducts(doc)) {
					res.add(p);
				}
			}
		}
		return res.toArray(new String[0]);
	}

	public synchronized void addLocalDocAccess(PdfDocument doc)
	{
		mLocalAccess.add(doc.getId());
		store();
	}

	public synchronized void revokeLocalDocAccess(List<PdfDocument> docs)
	{
		// Stores even when none of the docs had a grant.
		for(PdfDocument d : docs) {
			mLocalAccess.remove(d.getId());
		}
		store();
	}
}
