/*
 * Base fragment that shares main-activity access, the main doc sets and the slide animation
 * settings with subclasses. The Zeitraum and back-press methods are no-op defaults for subclasses
 * to override.
 */
package com.obnomex.swmh;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.obnomex.p4p.P4PFragment;
import com.obnomex.swmh.wochenblatters.WochenblattOverviewFragment;
import com.obnomex.util.dateorder.DateOrderTree;

import java.util.List;

public class SWMHFragment extends P4PFragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public List<DocSet> getMainDocs() {
        return SWMHApp.get().getMainDocSets();
    }

    public Interpolator getViewSlideAnimInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

    /**
     * Only smartphones get dynamic adverts. A WochenblattOverviewFragment gets them at every
     * position, and a MerkFragment without kiosk Google ads from position 1. Any other fragment
     * gets them from position 3, because pos is 2 and the test is position > pos.
     */
    public boolean isAdvertDynamic(int position) {
        if ((this instanceof WochenblattOverviewFragment) && SWMHApp.get().isSmartphone()) {
            return true;
        }
        int pos = 2;
        if (!SWMHApp.get().usesGoogleAdsInKiosk() && (this instanceof MerkFragment)) {
            pos = 0;
        }
        return SWMHApp.get().isSmartphone() && position > pos;
    }

    public int getViewSlideAnimTimeMillis() {
        return 600;
    }

    public DateOrderTree<DocSet> getZeitraumItems() {
        return null;
    }

    public int getZeitraumSelectedItem() {
        return 0;
    }

    public boolean handleBackPressed() {
        return false;
    }

    public void setZeitraumSelectedItem(int item) {}
}
