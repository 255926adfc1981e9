/*
 * Runs a one-shot wait animation on a result screen and tells the activity when it is done.
 * startWaitAnim hides the bars and starts the hook view, first letting the optional ad animator
 * finish. When the hook animation ends, the first bar slides in, and each finished bar animation
 * makes that bar visible and fades in the next. One second after the last bar, the activity is
 * marked successful and notified unless it is finishing.
 */
package com.fentedex.netmaster.utils;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.fentedex.netmaster.activity.SaveResultFullActivity;
import com.fentedex.netmaster.view.AnimHookView;

public class WaitAnimController implements AnimHookView.AnimHookListener {
    SaveResultFullActivity activity;
    private AnimHookView hookView;
    private Handler handler = new Handler();
    private View animViews [];
    private int viewCount;
    private WifiResultController adAnimator;
    /**
     * Set on the first start and never cleared, so a controller runs its sequence only once.
     */
    private boolean waitStarted = false;
    
    public boolean animating = false;



    /**
     * Index of the bar currently animating; reset to 0 by onHookAnimEnd and advanced by each
     * finished animation.
     */
    int animIndex = 0;
    Animation.AnimationListener animListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The bar is made visible at the end so it stays shown once its animation stops; the
            // same listener then chains to the next bar with a 400 ms fade-in.
            animViews[animIndex].setVisibility(View.VISIBLE);
            animIndex ++ ;
            if (animIndex < viewCount) {
                Animation anim2 = new AlphaAnimation(0,1);
                anim2.setDuration(400);

                
                anim2.setAnimationListener(animListener);
                
                animViews[animIndex].startAnimation(anim2);
            } else {
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        finishWaitAnim();
                    }
                }, 1000);
                
            }
        }
    };
    
    public WaitAnimController(SaveResultFullActivity act, AnimHookView hook, View [] bars, WifiResultController adAnimator) {
        // The success flag is cleared here and set again only by finishWaitAnim.
        act.firewallOpenSuccess = false;
        this.activity = act;
        this.hookView = hook;
        hookView.setAnimHookListener(this);
        this.animViews = bars;
        // A null bar array counts as no bars, so the end of the hook animation goes straight to
        // finishWaitAnim.
        viewCount = (bars == null ? 0 : bars.length);
        this.adAnimator = adAnimator;
    }
    
    public void startWaitAnim() {
        if (waitStarted) return;
        animating = true;
        waitStarted = true;
        for (int i=0;i<viewCount;i++) {
            animViews[i].setVisibility(View.INVISIBLE);
        }
        hookView.readyAnim();
        if (adAnimator == null) {
            hookView.startAnimation();
        } else {
            adAnimator.setAnimEndListener(new AnimHookView.AnimHookListener() {
                
                @Override
                public void onHookAnimEnd() {
                    hookView.startAnimation();
                }
            });
            adAnimator.startAdAnimation();
        }
        
    }

    private void finishWaitAnim() {
        if (activity != null) {
            activity.firewallOpenSuccess = true;
            animating = false;
            if (!activity.isFinishing()) {
                LogUtils.debug("TAG_INTERSTITIALADS", "等待动画完毕");
                activity.onWaitAnimEnd();
            }
        }
    }

    @Override
    public void onHookAnimEnd() {
        if (viewCount > 0) {
            // The first bar starts one bar height below its place and slides up over 700 ms.
            TranslateAnimation anim1 = new TranslateAnimation(0,0,animViews[0].getHeight(),0);
            
            anim1.setDuration(700);
            animIndex = 0;
            anim1.setAnimationListener(animListener);
            
            animViews[0].startAnimation(anim1);
        } else {
            finishWaitAnim();
        }
    }



}
