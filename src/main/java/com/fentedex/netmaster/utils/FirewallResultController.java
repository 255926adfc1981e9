/*
 * Shows the firewall result header. enable() inflates its stub once and finds the root view to
 * animate, and startAdAnimation() grows that root from nothing to full size around its centre over
 * one second. Its distance is 0, and animRunned is set as soon as the animation starts rather than
 * when it ends.
 */
package com.fentedex.netmaster.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SaveResultFullActivity;

public class FirewallResultController extends ResultController {
    final SaveResultFullActivity activity;
    ViewGroup contentView;
    private View animView;

    public FirewallResultController(SaveResultFullActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public boolean enable() {
        if (activity == null)
            return false;

        if (contentView == null) {
            contentView = (ViewGroup) ((ViewStub) activity.findViewById(R.id.vstub_firewall)).inflate();
            animView = contentView.findViewById(R.id.view_ani_root);
        }

        return true;
    }

    @Override
    public void startAdAnimation() {
        ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f
                ,Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        // animView is bound only in enable(), so enable() must run before this call.
        animView.startAnimation(animation);
        animRunned=true;
    }

    @Override
    public int getResultHeadHeight() {
        return contentView == null ? 0 : contentView.getMeasuredHeight();
    }

    @Override
    protected int calculateDisTance() {
        return 0;
    }
}
