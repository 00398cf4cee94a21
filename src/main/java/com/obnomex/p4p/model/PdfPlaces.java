/*
 * Parses the top-level groups and flattens the whole tree into id maps for groups and issues, in
 * JSON order. A second map holds issues added later for lookup only, and id searches try the
 * parsed issues first before falling back to these. A duplicate id overwrites the earlier entry in
 * its map.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All pdf places of the platform: the groups, their subgroups and their issues.
 */
public class PdfPlaces
{
	private final List<PdfGroup> mGroups = new ArrayList<PdfGroup>();
	private final Map<Integer, PdfGroup> mGroupsById = new LinkedHashMap<Integer, PdfGroup>();
	private final Map<Integer, PdfDocument> mDocsById = new LinkedHashMap<Integer, PdfDocument>();
	/**
	 * Holds issues outside the parsed tree; it is filled only by addDocumentForLookup.
	 */
	private final Map<Integer, PdfDocument> mLookupDocs = new LinkedHashMap<Integer, PdfDocument>();

	public PdfPlaces(JSONObject json)
	{
		JSONArray groups = json.optJSONArray("groups");
		for(int i = 0; groups != null && i < groups.length(); i++) {
			PdfGroup g = new PdfGroup(groups.optJSONObject(i), null);
			mGroups.add(g);
			index(g);
		}
	}

	/**
	 * Works depth-first: the group, then its issues, then each subgroup. A later entry whose id is
	 * already present replaces the value but keeps the map's first insertion position.
	 */
	private void index(PdfGroup g)
	{
		mGroupsById.put(g.getGroupId(), g);
		for(PdfDocument d : g.getDocuments()) {
			mDocsById.put(d.getId(), d);
		}
		for(PdfGroup sg : g.getSubGroups()) {
			index(sg);
		}
	}

	public List<PdfGroup> getGroups()
	{
		return mGroups;
	}

	public Collection<PdfDocument> getAllDocs()
	{
		// A live view of the parsed issues only; lookup issues are not included.
		return mDocsById.values();
	}

	public PdfDocument findDocumentById(int id)
	{
		PdfDocument d = mDocsById.get(id);
		return d != null ? d : mLookupDocs.get(id);
	}

	public PdfGroup findGroupById(int id)
	{
		return mGroupsById.get(id);
	}

	public PdfGroup findGroupByShortname(String shortName)
	{
		// Searches subgroups too, ignoring case; the first match in map order wins.
		for(PdfGroup g : mGroupsById.values()) {
			if(g.getShortName() != null && g.getShortName().equalsIgnoreCase(shortName)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Every issue of every group and subgroup, historical ones included, released on the day of date.
	 */
	public List<PdfDocument> findDocumentsByDate(Date date)
	{
		// Keyed by id, so an issue that is in both maps appears once, at the parsed map's position
		// but holding the lookup map's object, which is put second.
		Map<Integer, PdfDocument> res = new LinkedHashMap<Integer, PdfDocument>();
		for(Map<Integer, PdfDocument> docs : java.util.Arrays.asList(mDocsById, mLookupDocs)) {
			for(PdfDocument d : docs.values()) {
				if(DateUtils.isSameDay(d.getReleaseDateFull(), date)) {
					res.put(d.getId(), d);
				}
			}
		}
		return new ArrayList<PdfDocument>(res.values());
	}

	public void addDocumentForLookup(PdfDocument doc)
	{
		// Replaces an earlier lookup issue with the same id.
		mLookupDocs.put(doc.getId(), doc);
	}
}
