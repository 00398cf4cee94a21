/*
 * Orders File objects newest first by last-modified time; the settings argument is ignored.
 */
package com.prirovan.connector.sdk.model;

import java.io.File;
import java.util.Comparator;

class LogFileComparator implements Comparator {

    LogFileComparator(C1LogSettings settings) {

    }

    @Override
    public int compare(Object o1, Object o2) {

        File f1 = (File) o1;
        File f2 = (File) o2;

        // A larger lastModified returns -1, so sorting gives descending time order, and equal
        // times return 0.
        if (f1.lastModified() > f2.lastModified()){
            return -1;
        } else if (f1.lastModified() < f2.lastModified()) {
            return 1;
        } else {
            return 0;
        }
    }
}
