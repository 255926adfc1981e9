/*
 * Animates one view onto another view's on-screen spot by translating and scaling it.
 * prepareValues must run first: it records the view's laid-out screen position and the target's
 * position, and sets the pivot. After that, a driver calls setEvaluator with a progress fraction
 * and, if it wants, setTransScale. targetX and targetY are public, so callers can read where the
 * view will end up.
 */
package com.fentedex.netmaster.utils;

import android.view.View;

/**
 * Moves a view onto the place of a target view (usually an invisible stand-in in the final
 * layout), optionally scaling it on the way.
 */
public class ResultViewAnimator {
    private View view;
    private View target;
    private float startX, startY;
    public float targetX, targetY;

    public ResultViewAnimator(View view, View target) {
        this.view = view;
        this.target = target;
    }

    /**
     * Reads both views' positions on screen. Call it once the layout has been done and before the
     * first setEvaluator.
     */
    public void prepareValues() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // getLocationOnScreen includes the current translation, so subtracting it gives the
        // laid-out position even if the view was already moved. For example, screen x 150 with
        // translationX 50 gives startX 100.
        startX = location[0] - view.getTranslationX();
        startY = location[1] - view.getTranslationY();
        target.getLocationOnScreen(location);
        targetX = location[0];
        targetY = location[1];
        // Scaling from the top-left corner keeps that corner on the path to the target's.
        view.setPivotX(0);
        view.setPivotY(0);
    }

    /**
     * Fraction 0 leaves the view where it was laid out, 1 puts its top-left corner on the
     * target's.
     */
    public void setEvaluator(float fraction) {
        // The translation is linear in fraction. For startX 100 and targetX 300, a fraction of 0.5
        // gives translationX 100, so the view sits at screen x 200.
        view.setTranslationX((targetX - startX) * fraction);
        view.setTranslationY((targetY - startY) * fraction);
    }

    public void setTransScale(float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
