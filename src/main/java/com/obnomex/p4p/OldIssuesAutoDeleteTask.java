/*
 * Computes a cutoff a configured number of days before App.getTime on a worker thread, asks the
 * subclass which issues fall before it, and deletes those. It then posts an event on the main
 * thread whether or not anything was deleted.
 */
package com.obnomex.p4p;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Deletes downloaded issues older than App.getOldIssuesAutoDeleteDays when the user has switched
 * the auto-delete on; the app chooses which. Posts evOldIssuesAutoDeleteTaskDone when done.
 */
public abstract class OldIssuesAutoDeleteTask extends P4PAsyncTask<Void, Void, Void>
{
	public static final String EV_OLD_ISSUES_AUTO_DELETE_TASK_DONE = "evOldIssuesAutoDeleteTaskDone";

	/**
	 * How many of the older downloaded issues are kept all the same.
	 */
	public static final int MAX_OLD_ISSUES_KEPT = 2;

	/**
	 * The downloaded issues to delete, of those released before checkDate, keeping
	 * maxArchiveFilesDeleted of the older ones.
	 */
	protected abstract List<PdfDocument> getDocsToRemove(Date checkDate, int maxArchiveFilesDeleted);

	@Override
	protected Void doInBackground(Void... voids)
	{
		App app = App.get();
		// When auto-delete is off or no archive is loaded, nothing is deleted, but onPostExecute
		// still posts the done event.
		if(app.oldIssuesAutoDeleteEnabled() && app.archive() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(app.getTime());
			// Example: 30 days back from day 100 of the year gives day 70 at the same time of day;
			// Calendar rolls into the previous year when needed.
			cal.add(Calendar.DAY_OF_YEAR, -app.getOldIssuesAutoDeleteDays());
			List<PdfDocument> docs = getDocsToRemove(cal.getTime(), MAX_OLD_ISSUES_KEPT);
			// A null or empty result from the subclass skips the delete call.
			if(docs != null && !docs.isEmpty()) {
				ArchiveDeleteTask.deleteDocs(docs, false);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		EV.post(EV_OLD_ISSUES_AUTO_DELETE_TASK_DONE, null);
	}
}
