/*
 * Shows an arbitrary view in its own toast-type window and removes it after a timeout. show posts
 * showRunnable and, when duration is positive, a delayed hideRunnable on one Handler, so adding
 * and removing happen on that Handler's thread in posting order. handleShow records the attached
 * view and copies gravity, offsets and margins into the shared layout params before adding it;
 * handleHide removes it. Subclasses fill view, duration and gravity and may extend init.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public abstract class ToastBase {
    /**
     * Created with the constructing thread's looper, so a ToastBase must be built on a thread that
     * has one.
     */
    private final Handler handler = new Handler();
    /**
     * Toast duration.
     */
    public int duration = 2000;

    /**
     * The view to show.
     */
    public View view;

    /**
     * Position of the view.
     */
    public int gravity = Gravity.TOP;
    /**
     * Horizontal offset.
     */
    private int offsetX;
    /**
     * Vertical offset.
     */
    private int offsetY;

    /**
     * Horizontal margin.
     */
    private float horizontalMargin;

    /**
     * Vertical margin.
     */
    private float verticalMargin;

    /**
     * The view currently added to the window manager, or null; handleShow compares it with view,
     * so showing the same view twice does nothing.
     */
    private View attachedView;

    protected final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    private WindowManager windowManager;

    public ToastBase(Context context){
        init(context);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * assigned.
     */
    protected void init(Context context) {

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");

        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    protected void handleShow() {
        if (attachedView != view) {
            // Any earlier view is removed first, so this instance has at most one attached view.
            handleHide();
            attachedView = view;
            final int gravity = this.gravity;
            params.gravity = gravity;
            // A fill gravity on an axis gives that axis weight 1, so the window stretches across
            // it.
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
                params.horizontalWeight = 1.0f;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
                params.verticalWeight = 1.0f;
            }
            // Offsets and margins are private and never assigned in this class, so they stay 0.
            params.x = offsetX;
            params.y = offsetY;
            params.verticalMargin = verticalMargin;
            params.horizontalMargin = horizontalMargin;
            // A view still attached to some window is detached before being added here.
            if (attachedView.getParent() != null) {
                windowManager.removeView(attachedView);
            }
            try{
                windowManager.addView(attachedView, params);
            }catch (Exception ignored){

            }

        }
    }

    protected final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            handleShow();
        }
    };

    protected final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            handleHide();
        }
    };

    protected void handleHide() {
        if (attachedView != null) {
            // only remove the view if it has actually been added
            if (attachedView.getParent() != null) {
                windowManager.removeView(attachedView);
            }
            attachedView = null;
        }
    }

    public void show(){
        handler.post(showRunnable);
        // A duration of 0 or less leaves the view up until hide is called.
        if (duration > 0) {
            handler.postDelayed(hideRunnable, duration);
        }
    }

    public void hide(){
        handler.post(hideRunnable);
    }
}
