/*
 * Lets a ListView that sits at its very top be dragged vertically as one gesture, and reports the
 * direction on release through DragListener. Callers must supply the header and the list through
 * setmHeader and setmListView; without a header, interception is left to LinearLayout.
 * onInterceptTouchEvent claims a move that passes the touch slop in the direction allowed by
 * draggedUp (upward when true, downward when false). After that, onTouchEvent receives the rest of
 * the gesture and compares the release point with the last recorded point. Callers set the two
 * animation flags so that moves are swallowed while their animations run.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 如果ListView滚动到头向某个方向拖
 * 则会产生一个回调
 */
public class PullToScaleLayout extends LinearLayout {
    private View header;
    private ListView listView;
    private float lastX;
    private float lastY;
    private int touchSlop;
    private boolean dragging;
    private DragListener dragListener;
    /**
     * Selects the single drag direction that may be intercepted; the caller sets it through
     * setIsDraggedUp.
     */
    private boolean draggedUp = true;
    private boolean upAniRunning = false;
    private boolean downAniRunning = false;

    public PullToScaleLayout(Context context) {
        super(context);
        initTouchSlop(context);
    }

    public PullToScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public PullToScaleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean ret = true;
        if (header == null) {
            ret = super.onInterceptTouchEvent(e);
        } else {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The start point is recorded only while the list is at its top. Dragging is
                    // reset on every down, so a gesture begun elsewhere is never intercepted.
                    dragging = false;
                    if (isReadyForDrag()) {
                        lastY = e.getY();
                        lastX = e.getX();
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // intercept everything while an animation is running
                    if (isUpAniRuning() || isDownAniRuning()) {
                        // ret is still true here, so the move is claimed.
                        return ret;
                    }
                    if (isReadyForDrag()) {
                        final float thisY = e.getY();
                        final float thisX = e.getX();
                        final float diffX = Math.abs(thisX - lastX);
                        final float diffY = thisY - lastY;
                        // A move against the allowed direction, such as downward while draggedUp
                        // is true, goes to the default handling so the list keeps it.
                        if (!(diffY > 0 && isReadyForDragDown() || diffY < 0 && isReadyForDragUp())) {
                            return super.onInterceptTouchEvent(e);
                        }

                        // The move must exceed the slop and be more vertical than horizontal: with
                        // slop 8, a move of 20 px up and 5 px sideways starts the drag. The start
                        // point moves to here, so the release in onTouchEvent is measured from
                        // where dragging began.
                        if (Math.abs(diffY) > touchSlop && Math.abs(diffY) > diffX) {
                            lastY = thisY;
                            lastX = thisX;
                            dragging = true;
                        }
                    }
                    break;
                }
            }
            // For up, cancel and any other action, dragging keeps its last value.
            ret = dragging;
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        boolean ret = true;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A down reaches this method only when no child took it; returning true keeps the
                // following events of the gesture here.
                if (isReadyForDrag()) {
                    lastY = e.getY();
                    lastX = e.getX();
                    break;
                }
                return super.onTouchEvent(e);
            }
            case MotionEvent.ACTION_UP: {
                if (dragListener != null) {

                    // The direction comes from diffY alone and draggedUp is not consulted: with
                    // lastY 280 and slop 8, a release at 270 gives -10 and calls DragUp, while a
                    // release at 275 goes to the default handling.
                    final float diffY = e.getY() - lastY;
                    if (diffY > 0 && Math.abs(diffY) > touchSlop) {
                        dragListener.DragDown();
                        break;
                    } else if (diffY < 0 && Math.abs(diffY) > touchSlop) {
                        dragListener.DragUp();
                        break;
                    } else {
                        return super.onTouchEvent(e);
                    }
                }
            }
            // An up with no listener also falls through its case to here.
            default:
                ret = super.onTouchEvent(e);
        }

        return ret;
    }

    public void setIsDraggedUp(boolean draggedUp) {
        this.draggedUp = draggedUp;
    }

    public void setmHeader(View view) {
        header = view;
    }

    public void setmListView(ListView mListView) {
        this.listView = mListView;
    }

    public boolean isUpAniRuning() {
        return upAniRunning;
    }

    public void setIsUpAniRuning(boolean isAniRuning) {
        this.upAniRunning = isAniRuning;
    }

    public boolean isDownAniRuning() {
        return downAniRunning;
    }

    public void setIsDownAniRuning(boolean isAniRuning) {
        this.downAniRunning = isAniRuning;
    }

    /**
     * True when the list has children, shows position 0 first and that child is not scrolled above
     * the list's top padding, which means the list is at its top.
     */
    public boolean isReadyForDrag() {
        return header != null && listView != null && listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    public boolean isReadyForDragUp() {
        return header != null && listView != null && listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop() && draggedUp;
    }

    public boolean isReadyForDragDown() {
        return header != null && listView != null && listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop() && !draggedUp;
    }

    public void setOnDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public static interface DragListener {
        public void DragUp();

        public void DragDown();
    }
}
