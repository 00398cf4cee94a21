/*
 * Chooses archived issues to delete automatically, working on a copy of the archive list sorted by
 * release date, so removals here do not change the archive.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SWMHOldIssuesAutoDeleteTask extends OldIssuesAutoDeleteTask{

    @Override
    protected List<PdfDocument> getDocsToRemove(Date checkDate, int maxArchiveFilesDeleted) {
        Date dateInThePast = checkDate;
        List<PdfDocument> docs = new ArrayList<>(App.get().archive().getDocuments());
        Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
        Iterator<PdfDocument> it = docs.iterator();
        // Documents not released before checkDate are dropped. Each qualifying issue (not a
        // prospekt or beilage, older than the current cutoff, zip status non-zero) uses one unit
        // of the budget and moves the cutoff down to its own date. The loop stops when the budget
        // reaches zero.
        while (it.hasNext() && maxArchiveFilesDeleted > 0) {
            PdfDocument doc = it.next();
            if (!checkDate.after(doc.getReleaseDateFull())) {
                it.remove();
            } else if (!SWMHApp.get().isProspekte(doc) && !SWMHApp.get().isBeilage(doc)
                    && doc.getReleaseDateFull().before(dateInThePast)
                    && App.get().getZipDirForDoc(doc).getStatus() != 0) {
                maxArchiveFilesDeleted--;
                it.remove();
                dateInThePast = doc.getReleaseDateFull();
            }
        }
        // A remaining document is kept only if it has no Merks and is older than the final cutoff.
        Iterator<PdfDocument> it2 = docs.iterator();
        while (it2.hasNext()) {
            PdfDocument doc = it2.next();
            if (SWMHApp.get().pdfHasMerks(doc.getId()) || !doc.getReleaseDateFull().before(dateInThePast)) {
                it2.remove();
            }
        }

        return docs;
    }
}
