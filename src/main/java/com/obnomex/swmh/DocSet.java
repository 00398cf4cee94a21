/*
 * Groups a main archived issue with its supplements (Beilage) and brochures (Prospekte), both
 * looked up from the app when the set is created. getMainDoc refreshes the stored document from
 * the archive on every call. The date methods return 0 for every set.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public class DocSet implements DateOrdered {
	protected PdfDocumentArchived mMainDoc;
	protected List<PdfDocumentArchived> mBeilageDocs, mProspekteDocs;
	
	public DocSet(PdfDocumentArchived mainDoc) {
		mMainDoc = mainDoc;
		mBeilageDocs = SWMHApp.get().getBeilageForDoc(mMainDoc);
		mProspekteDocs = SWMHApp.get().getProspekteForDoc(mMainDoc);
	}
	
	public int getBeilageCount() {
		return mBeilageDocs.size();
	}
	
	public List<PdfDocumentArchived> getBeilageList()
	{
		return mBeilageDocs;
	}
	
	
	public PdfDocumentArchived getMainDoc() {
		// Replaces the stored document with the archive's current copy, so later calls start from
		// that copy.
		return mMainDoc = App.get().archive().getArchivedDoc(mMainDoc);
	}
	
	public int getProspekteCount() {
		return mProspekteDocs.size();
	}
	
	
	public List<PdfDocumentArchived> getProspekteList()
	{
		return mProspekteDocs;
	}
	
	public boolean hasSupplements()
	{
		return getBeilageCount() > 0 || getProspekteCount() > 0;
	}
	

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getYear() {
		return 0;
	}

	@Override
	public int getMonth() {
		return 0;
	}

	@Override
	public int getOrderIdx() {
		return 0;
	}
}
