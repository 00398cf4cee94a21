/*
 * Adds the update time of the downloaded copy to an issue, so isUpdated can compare it with the
 * platform's current pdf update time; for DateOrdered it orders by release day and uses the issue
 * id as its order index.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.Date;

/**
 * An issue as the archive knows it: with the platform's modification time of the copy that was
 * downloaded.
 */
public class PdfDocumentArchived extends PdfDocument implements DateOrdered
{
	private final Date mDownloadedPdfUpdate;

	public PdfDocumentArchived(PdfDocument doc, Date downloadedPdfUpdate)
	{
		super(doc);
		mDownloadedPdfUpdate = downloadedPdfUpdate;
	}

	/**
	 * True when the platform has changed the issue since its copy was downloaded.
	 */
	public boolean isUpdated()
	{
		// With no recorded download time the issue never counts as updated, and equal times also
		// give false, because after() is strict.
		return mDownloadedPdfUpdate != null && getPdfUpdate().after(mDownloadedPdfUpdate);
	}

	@Override
	public long getTime()
	{
		return getReleaseDateFull().getTime();
	}

	@Override
	public int getOrderIdx()
	{
		return getId();
	}
}
