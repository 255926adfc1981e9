/*
 * Base for the splash-screen controllers. It holds the activity, the callback and a Handler, and
 * provides toMainRunnable, which subclasses post or cancel to move on to the main screen.
 */
package com.fentedex.netmaster.splash;

import android.os.Handler;
import android.view.View;

import com.fentedex.netmaster.activity.SplashActivity;

public abstract class SplashAdBase {
    final SplashActivity activity;
    protected View rootView;
    protected SplashCallback callback;
    /**
     * Created with the object, so it posts to the looper of the thread that builds the controller.
     */
    protected Handler handler = new Handler();
    public boolean adLoaded = false;


    Runnable toMainRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.toMian();
            }
        }
    };

    public SplashAdBase(SplashActivity activity) {
        this.activity = activity;
    }


    public void setCallBack(SplashCallback callback) {
        this.callback = callback;
    }

    public abstract void enable();

    public abstract void toNormalMain();

    public abstract void updateTime(String time);

    public abstract void startUpdateProgress();

    public abstract void onDestroy();

    public interface SplashCallback {


        void updateTime(String time);

        void adsClick();

        void onAdShowEnd();

        void toMian();

    }
}
