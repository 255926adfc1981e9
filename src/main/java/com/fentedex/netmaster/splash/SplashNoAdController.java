/*
 * Splash controller used when there is no ad: enable inflates the plain splash layout once,
 * toNormalMain posts toMainRunnable after 500 ms, onDestroy cancels it, and the countdown methods
 * do nothing.
 */
package com.fentedex.netmaster.splash;

import android.view.ViewStub;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SplashActivity;

public class SplashNoAdController extends SplashAdBase {


    public SplashNoAdController(SplashActivity activity) {
        super(activity);
    }

    public void toNormalMain(){
        if (handler != null) {
            handler.postDelayed(toMainRunnable, 500);
        }
    }

    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(toMainRunnable);
        }
    }

    public void enable(){
        if (rootView == null) {
            rootView = ((ViewStub) activity.findViewById(R.id.vstub_splash_no_ads)).inflate();
        }
    }

    /**
     * There is no skip countdown in this mode, so time updates are ignored.
     */
    @Override
    public void updateTime(String time) {

    }

    @Override
    public void startUpdateProgress() {

    }

}
