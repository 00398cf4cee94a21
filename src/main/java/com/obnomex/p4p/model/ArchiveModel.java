/*
 * Keeps one JSON entry per issue id, holding the group id, the modification time of the downloaded
 * copy ("update"), the issue's own JSON and a visibility flag. These entries are turned into
 * PdfDocumentArchived objects for the lists. addDocument, removeDocument and setDocsVisibility
 * change memory only. The caller then calls save(), which writes all entries as one JSON object
 * keyed by id into record 1. Archived objects are cached per id and made again when the issue
 * changes or destroyAllCache is called.
 */
package com.obnomex.p4p.model;

import android.content.Context;

import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The issues that the user has downloaded or that are known without the platform's list
 * (historical ones), with the modification time of the downloaded copy and whether they are shown.
 * Kept in an encrypted store.
 */
public class ArchiveModel extends com.obnomex.util.CryptedStorage
{
	private static final int DATA = 1;

	private final Map<Integer, JSONObject> mEntries = new LinkedHashMap<Integer, JSONObject>();
	/**
	 * Made archived objects by issue id; an entry is dropped whenever its issue's archive entry
	 * changes.
	 */
	private final Map<Integer, PdfDocumentArchived> mArchivedCache = new LinkedHashMap<Integer, PdfDocumentArchived>();

	public ArchiveModel(Context ctx, String fileName, byte[] key)
	{
		super(ctx, fileName, key);
		if(load()) {
			try
			{
				JSONObject data = new JSONObject(getString(DATA, "{}"));
				for(Iterator<String> it = data.keys(); it.hasNext(); ) {
					String id = it.next();
					// Keys are decimal issue ids; one unreadable entry throws and empties the
					// whole archive.
					mEntries.put(Integer.valueOf(id), data.getJSONObject(id));
				}
			}
			catch(Exception e)
			{
				mEntries.clear();
			}
		}
	}

	@Override
	public synchronized void save()
	{
		JSONObject data = new JSONObject();
		try
		{
			for(Map.Entry<Integer, JSONObject> e : mEntries.entrySet()) {
				data.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
		setString(DATA, data.toString());
		super.save();
	}

	/**
	 * Adds the issue, or records a new download of it when visible: its current modification time
	 * becomes that of the local copy.
	 */
	public synchronized void addDocument(PdfDocument doc, boolean visible)
	{
		JSONObject e = mEntries.get(doc.getId());
		try
		{
			if(e == null) {
				// A new entry takes the issue's current modification time even when hidden; a
				// known entry takes it only on a visible add, so a hidden re-add keeps the old
				// time.
				e = new JSONObject().put("group", doc.getGroupId()).put("update", doc.getPdfUpdate().getTime());
				mEntries.put(doc.getId(), e);
			}
			else if(visible) {
				e.put("update", doc.getPdfUpdate().getTime());
			}
			// The issue's JSON is always refreshed, but visibility only turns on here: a visible
			// entry stays visible after addDocument(doc, false).
			e.put("doc", doc.toJSON()).put("visible", visible || e.optBoolean("visible"));
		}
		catch(Exception ex)
		{
			throw new IllegalStateException(ex);
		}
		mArchivedCache.remove(doc.getId());
	}

	public synchronized void removeDocument(PdfDocument doc)
	{
		mEntries.remove(doc.getId());
		mArchivedCache.remove(doc.getId());
	}

	public synchronized void removeDocuments(List<PdfDocument> docs)
	{
		for(PdfDocument d : docs) {
			removeDocument(d);
		}
		save();
	}

	public synchronized boolean hasDocument(PdfDocument doc)
	{
		return doc != null && mEntries.containsKey(doc.getId());
	}

	/**
	 * The issue as the loaded places have it, else as it was archived; null when unknown.
	 */
	public synchronized PdfDocument getDocument(int id)
	{
		// An issue from the loaded places wins, so current platform data replaces the archived
		// copy; a rebuilt copy gets its group from the places, or null when the group is not
		// found.
		PdfDocument doc = App.get().getState() != null ? App.get().getState().getPdfPlaces().findDocumentById(id) : null;
		JSONObject e = mEntries.get(id);
		if(doc == null && e != null) {
			PdfGroup group = App.get().getState() != null ? App.get().getState().getPdfPlaces().findGroupById(e.optInt("group")) : null;
			doc = new PdfDocument(e.optJSONObject("doc"), group);
		}
		return doc;
	}

	public synchronized Collection<PdfDocument> getDocuments()
	{
		List<PdfDocument> res = new ArrayList<PdfDocument>();
		// Never adds null, since every id here has an entry to build from.
		for(Integer id : mEntries.keySet()) {
			res.add(getDocument(id));
		}
		return res;
	}

	public synchronized PdfDocumentArchived getArchivedDoc(PdfDocument doc)
	{
		PdfDocumentArchived a = mArchivedCache.get(doc.getId());
		// Made again when the issue's modification time differs from the cached object's; an issue
		// without an entry gets a null copy time.
		if(a == null || a.getPdfUpdate().getTime() != doc.getPdfUpdate().getTime()) {
			JSONObject e = mEntries.get(doc.getId());
			a = new PdfDocumentArchived(doc, e != null ? new Date(e.optLong("update")) : null);
			mArchivedCache.put(doc.getId(), a);
		}
		return a;
	}

	/**
	 * The given issues and the archived ones that they leave out, each once, as archived issues;
	 * with visibleOnly, archived issues that are hidden are left out.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(List<PdfDocument> placesDocs, boolean visibleOnly, AboModel abo)
	{
		// Places issues come first; the set drops repeats by PdfDocument's equality, so an
		// archived issue that is also in the places appears once, in its places position.
		Set<PdfDocument> all = new LinkedHashSet<PdfDocument>(placesDocs);
		all.addAll(getDocuments());
		List<PdfDocumentArchived> res = new ArrayList<PdfDocumentArchived>();
		for(PdfDocument d : all) {
			JSONObject e = mEntries.get(d.getId());
			// Issues without an entry are always kept.
			if(!visibleOnly || e == null || e.optBoolean("visible")) {
				res.add(getArchivedDoc(d));
			}
		}
		return res;
	}

	public synchronized void setDocsVisibility(List<PdfDocument> docs, boolean visible)
	{
		for(PdfDocument d : docs) {
			JSONObject e = mEntries.get(d.getId());
			// Issues not in the archive are skipped; the change is stored only by the next save().
			if(e != null) {
				try
				{
					e.put("visible", visible);
				}
				catch(Exception ex)
				{
					throw new IllegalStateException(ex);
				}
			}
		}
	}

	/**
	 * Drops the archived issue objects made so far; they are made anew from the entries.
	 */
	public synchronized void destroyAllCache()
	{
		mArchivedCache.clear();
	}
}
