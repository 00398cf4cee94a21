// Stand-in for the Google Mobile Ads SDK's AdSize: a width and height in dp; FLUID fills the width
// of its container.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public final class AdSize {
    /**
     * The SDK also defines BANNER and other fixed sizes; only FLUID exists here.
     */
    public static final AdSize FLUID = new AdSize(-3, -4);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        return width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
