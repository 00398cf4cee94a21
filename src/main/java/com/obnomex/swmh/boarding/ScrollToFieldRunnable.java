/*
 * Reads the forgot-password button's bounds when the runnable runs, not when it is made, and asks
 * the fragment's scroll view to show that rectangle.
 */
package com.obnomex.swmh.boarding;

import android.graphics.Rect;

/**
 * Brings the login screen's forgot-password button into view inside the boarding scroll view.
 * Passing true requests an immediate scroll rather than an animated one.
 */
class ScrollToFieldRunnable implements Runnable {
    final LoginFragment fragment;
    ScrollToFieldRunnable(final LoginFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Rect r = new Rect(fragment.mForgotPasswordBtn.getLeft(), fragment.mForgotPasswordBtn.getTop(), fragment.mForgotPasswordBtn.getRight(), fragment.mForgotPasswordBtn.getBottom());
        fragment.mBoardingScrollView.requestChildRectangleOnScreen(fragment.mForgotPasswordBtn, r, true);
    }
}
