/*
 * Base dialog fragment that gives subclasses the main activity, the app's main doc sets and a
 * shared slide animation (accelerate-decelerate, 600 ms), and lets callers place and size the
 * dialog window. The setters only record values. onResume applies whichever values were set to the
 * dialog's window each time the fragment resumes, so they take effect on the next resume after
 * they are called.
 */
package com.obnomex.swmh;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;

import java.util.List;

public class SWMHDialogFragment extends P4PDialogFragment {

    // Integer.MIN_VALUE marks a value that was not set
    private int positionX = Integer.MIN_VALUE;
    private int positionY = Integer.MIN_VALUE;
    private int gravity = Integer.MIN_VALUE;
    private int width = Integer.MIN_VALUE;
    private int height = Integer.MIN_VALUE;

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public List<DocSet> getMainDocs() {
        return SWMHApp.get().getMainDocSets();
    }

    public Interpolator getViewSlideAnimInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

    public int getViewSlideAnimTimeMillis() {
        return 600;
    }

    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 drops the frame and keeps the default theme; a subclass can
        // call setStyle again after super.onCreate to pick another theme.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // This runs on every resume, so a dialog meant to be non-cancelable has to turn it off
            // again after calling super.onResume.
            dialog.setCanceledOnTouchOutside(true);
            // When all five values are still unset, the window attributes are not touched at all.
            if (positionX != Integer.MIN_VALUE || positionY != Integer.MIN_VALUE || gravity != Integer.MIN_VALUE
                    || width != Integer.MIN_VALUE || height != Integer.MIN_VALUE) {
                Window w = getDialog().getWindow();
                if (gravity != Integer.MIN_VALUE) {
                    w.setGravity(gravity);
                } else if (positionX != Integer.MIN_VALUE || positionY != Integer.MIN_VALUE) {
                    // A position without an explicit gravity is taken as offsets from the top-left
                    // corner. A size alone keeps the default placement.
                    w.setGravity(Gravity.LEFT | Gravity.TOP);
                }
                WindowManager.LayoutParams wl = w.getAttributes();
                // Each attribute is overwritten only when its value was set. For example, after
                // setPosition(10, 20) the gravity becomes TOP|LEFT, x=10 and y=20, and width and
                // height keep the window's current values.
                wl.x = positionX == Integer.MIN_VALUE ? wl.x : positionX;
                wl.y = positionY == Integer.MIN_VALUE ? wl.y : positionY;
                wl.width = width == Integer.MIN_VALUE ? wl.width : width;
                wl.height = height == Integer.MIN_VALUE ? wl.height : height;
                w.setAttributes(wl);
            }
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPosition(int x, int y, int gravity) {
        positionX = x;
        positionY = y;
        this.gravity = gravity;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * This resets gravity to unset, which clears an earlier setGravity call, so onResume falls
     * back to top-left placement.
     */
    public void setPosition(int x, int y) {
        setPosition(x, y, Integer.MIN_VALUE);
    }
}
