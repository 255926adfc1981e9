/*
 * Lazily inflates the lock-screen panel shown while protection is off, then shows or hides it and
 * fills it with the data flow and app count of the last locked period. enable() must run first,
 * because refreshTime() and setData() do nothing until the stub is inflated. The open button sends
 * the user to the firewall app list and finishes the hosting activity.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.view.ScreenDateView;

public class ScreenLockOffView {

    final Activity activity;
    final ViewStub viewStub;
    private View rootView;
    private View appCountLayout;
    private TextView dataFlowHintText;
    private Button openButton;
    private ScreenDateView dateView;

    public ScreenLockOffView(Activity activity, ViewStub viewStub) {
        this.activity = activity;
        this.viewStub = viewStub;
    }

    /**
     * Inflation doubles as the enabled state; hide() only changes visibility, so this stays true
     * after hiding.
     */
    public boolean isEnable() {
        return rootView != null;
    }

    public void enable() {
        // ViewStub.inflate may only be called once, so repeated enable() calls just make the
        // existing root visible again.
        if (rootView == null) {
            rootView = viewStub.inflate();
            appCountLayout = rootView.findViewById(R.id.ll_protect_off_appcount);
            dataFlowHintText = (TextView) rootView.findViewById(R.id.tv_protect_off_appcount);
            // The app-count row starts hidden and is revealed only once setData() has numbers to
            // show.
            appCountLayout.setVisibility(View.GONE);
            openButton = (Button) rootView.findViewById(R.id.btn_protect_off_open);
            dateView = (ScreenDateView) rootView.findViewById(R.id.screen_date_view);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    FlurryAgent.logEvent("锁屏页 -点击开启");
                    if (activity == null || activity.isFinishing())
                        return;

                    Intent intent = ActivityLauncher.getFirewallAppListIntent(activity, true);
                    activity.startActivity(intent);
                    // The lock screen finishes after the launch so it does not stay behind the
                    // firewall list; a ScreenLockProtectActivity is also told the lock was slid
                    // away.
                    activity.finish();
                    if (activity instanceof ScreenLockProtectActivity)
                        ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                }
            });
        }
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (rootView != null)
            rootView.setVisibility(View.GONE);

    }

    public void refreshTime() {
        if (isEnable()) {
            dateView.updateTime();
        }
    }

    public void setData() {
        if (isEnable()) {
            FirewallPolicyManager policyManager = FirewallPolicyManager.getInstance(activity.getApplicationContext());
            // Index 0 holds the data flow, unboxed as a long, and index 1 holds the app count,
            // unboxed as an int; a null or differently typed entry makes these casts throw.
            Object[] results = ScreenLockManager.getLastLockDataFlow(policyManager, activity);

            long lastLockedDataFlow = (long) results[0];
            int lastLockedAppCount = (int) results[1];

            String[] transAxisStr = FileSizeUtils.formatFileSizeValueSuffix(activity, lastLockedDataFlow, true);
            // When formatting yields nothing, a locale-formatted zero such as "0.0" is shown with
            // the short kilobyte unit.
            if (transAxisStr == null)
                transAxisStr = new String[]{String.format(LocaleUtils.getLocale(activity), "%.1f", 0f), activity.getString(R.string.kilobyteShort)};
            // Wrapping the unit in small tags makes Html.fromHtml render it smaller than the
            // number.
            String traffic = transAxisStr[0] + "<small>" + transAxisStr[1] + "</small>";
            appCountLayout.setVisibility(View.VISIBLE);
            dataFlowHintText.setText(Html.fromHtml(activity.getString(R.string.screen_lock_off_data_flow_hint, lastLockedAppCount, traffic)));
        }
    }

}
