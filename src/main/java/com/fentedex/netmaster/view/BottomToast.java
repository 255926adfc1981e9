/*
 * Shows one shared banner window at the top of the screen that slides down, stays for five seconds
 * and slides back up. newInstance creates the single instance from an Application and connects a
 * main-looper Handler to it. show posts message 1 after 500 ms; handleMessage then adds the view,
 * slides it in and schedules message 0, which calls dismiss. dismiss slides the layout back, and
 * only the end of that animation removes the window and clears the showing flag. A tap on the
 * layout dismisses early.
 */
package com.fentedex.netmaster.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.manager.DisplayUtils;

public class BottomToast implements Handler.Callback{
    private static BottomToast instance;

    /**
     * Milliseconds between the slide-in starting and the automatic dismiss message 0.
     */
    private long displayTime = 5000;
    private static Context context;
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private View view;
    private LinearLayout layout;
    /**
     * True from the moment the view is handed to the window manager until the slide-out animation
     * ends; it blocks a second add and a second removal.
     */
    boolean showing = false;
    /**
     * Static and rebuilt by each constructor call, so messages go to the callback of the most
     * recently created instance.
     */
    private static Handler handler;

    private BottomToast(Context context){
        BottomToast.context = context;
        windowManager = (WindowManager) BottomToast.context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(BottomToast.context);
        view = inflater.inflate(R.layout.layout_custom_toast, null, false);
        layout = (LinearLayout) view.findViewById(R.id.toast_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A full-width, content-height window pinned to the top that never takes focus, so key
        // input stays with whatever is underneath; TYPE_TOAST is chosen from KitKat on and
        // TYPE_PHONE before it.
        params = new WindowManager.LayoutParams();
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Bound to the main looper so handleMessage, addView and the animators run on the UI
        // thread whatever thread calls show.
        handler = new Handler(BottomToast.context.getMainLooper(),this);
    }

    public static BottomToast newInstance(Application application) {
        // Builds the instance only when none exists yet; later calls return the existing one and
        // ignore the argument.
        if (instance == null) {
            synchronized (BottomToast.class) {
                if (instance == null || context == null
                        || context instanceof Activity && ((Activity) context).isFinishing()) {
                    instance = new BottomToast(application);
                }
            }
        }
        return instance;
    }

    public BottomToast show(){
        // Schedules message 1 after a fixed 500 ms delay; the show itself happens in
        // handleMessage. Returns the shared instance for chaining.
        handler.sendEmptyMessageDelayed(1, 500);
        return instance;
    }

    public void dismiss() {
        if(view!=null && showing){
            slideOut();
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 shows the view and message 0 hides it; other codes do nothing, and false is
        // returned in every case.
        switch (msg.what){
            case 0:
                dismiss();
                break;
            case 1:
            if(view!=null && params!=null && !showing){
                // Nothing is shown while the stored context is a finishing Activity.
                if(context!=null && context instanceof Activity && ((Activity) context).isFinishing()){
                }else{
                    showing = true;
                    try{
                        // Window failures are swallowed, and the slide-in and timed dismiss still
                        // run.
                        windowManager.addView(view, params);
                    }catch (Exception ignored){

                    }
                    view.setVisibility(View.VISIBLE);
                    slideIn();
                    handler.sendEmptyMessageDelayed(0,displayTime);
                }
            }
            break;
        }
        return false;
    }

    private void slideIn() {
        // Moves the layout from its resting place down by 72 dp over 500 ms; slideOut plays the
        // same move in reverse.
        ObjectAnimator anim = ObjectAnimator.ofFloat(layout, "translationY", 0, DisplayUtils.dp2Px(72));
        anim.setDuration(500);
        anim.start();
    }

    private void slideOut() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(layout, "translationY", DisplayUtils.dp2Px(72), 0);
        anim.setDuration(500);
        anim.start();
        anim.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // The check keeps a second end callback from removing a view that is already
                // removed.
                if(view!=null && showing){
                    try{
                        view.setVisibility(View.GONE);
                        windowManager.removeViewImmediate(view);
                    }catch (Exception ignored){

                    }
                    showing = false;
                }
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {

            }
        });

    }
}
