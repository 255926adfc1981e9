/*
 * Base for the result header controllers: it holds the shared animation flags, an optional wait
 * animation and the listener that is told when the result animation ends. Each subclass supplies
 * the header height, its own animation and the slide distance.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

public abstract class ResultController {

    public boolean animRunning = false;
    public boolean animRunned = false;
    public boolean hasCards = false;
    public final int distance;
    protected SaveResultListener saveResultListener;
    WaitAnimController waitAnim;
    final Context context;

    public ResultController(Context context) {
        this.context = context;
        // This call runs inside the superclass constructor before any subclass field is assigned,
        // so overrides can use only context.
        distance = calculateDisTance();
    }

    public boolean isAnimRunning() {
        return animRunning;
    }

    public boolean isAnimRunned() {
        return animRunned;
    }

    public void setSaveResultListener(SaveResultListener saveResultListener) {
        this.saveResultListener = saveResultListener;
    }

    public void startWaitAnim() {
        if (waitAnim != null)
            waitAnim.startWaitAnim();
    }

    public boolean isWaitAnimRunning() {
        return waitAnim != null ? waitAnim.animating : false;
    }

    public abstract void startAdAnimation();

    public abstract int getResultHeadHeight();

    protected abstract int calculateDisTance();

    public static interface SaveResultListener {
        public void onAnimEnd();
    }
}
