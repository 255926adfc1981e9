/*
 * Drives the header of the device scan screen. It binds the header views once, switches between a
 * progress mode and a result mode, shows the SSID and online device count, and reflects whether
 * device protection is on. Protection state feeds the unread record badge: setDeviceProtectView
 * stores the flag and then recounts unread records from DeviceDatabase for the current SSID, so
 * setSSID must run before counts are meaningful. Button clicks open a lazily created protect
 * dialog whose callback writes the new state back into the header. A VPN hint slides in, stays
 * three seconds and slides out.
 */
package com.fentedex.netmaster.utils;

import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.dialog.DeviceProtectDialog;
import com.fentedex.netmaster.manager.PushToolsBar;
import com.fentedex.netmaster.view.FontIconView;

public class DeviceHeaderHolder implements View.OnClickListener {
    /**
     * All view fields are resolved once in the constructor from the given root view and never
     * rebound, so the holder is tied to that one inflated header.
     */
    public final Button openProtectButton;

    public final Button viewReportButton;
    public final Button closeProtectButton;

    public final TextView unreadCountText;
    public final TextView spyHintText;
    public final TextView vpnHintText;

    public final TextView scanInfoText;
    public final TextView ssidText;
    public final FontIconView protectIcon;

    public final View rootView;
    /**
     * Starts at 0, which is also the cache key for setOnlineCount, so a first count of 0 never
     * writes the text.
     */
    public int onlineCount;
    final DevicesNeoActivity activity;
    private DeviceProtectDialog protectDialog;
    public final View protectLayout;

    public final LinearLayout headerProgressLayout;
    public final ProgressBar progressBar;
    private String ssid = "";
    public boolean deviceProtectEnabled = false;
    public int unreadRecordCount = 0;
    Animation slideOutAnimation;
    Animation slideInAnimation;
    public final LinearLayout viewReportLayout;

    /**
     * Starts in result mode with the progress layout hidden and the protect area shown;
     * setHeaderProgressMode reverses this.
     */
    public DeviceHeaderHolder(DevicesNeoActivity activity, View responsive_nothing) {
        this.activity = activity;
        rootView = responsive_nothing;

        protectIcon = (FontIconView) rootView.findViewById(R.id.font_icon_protect);
        ssidText = (TextView) rootView.findViewById(R.id.tv_ssid);
        scanInfoText = (TextView) rootView.findViewById(R.id.tv_scan_info);
        spyHintText = (TextView) rootView.findViewById(R.id.tv_spy_hint);
        spyHintText.setText(Html.fromHtml(activity.getString(R.string.device_main_hint)));
        headerProgressLayout = (LinearLayout) rootView.findViewById(R.id.ll_header_device_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.device_progress);
        vpnHintText = (TextView) rootView.findViewById(R.id.tv_vpn_hint);
        protectLayout = (View) rootView.findViewById(R.id.ll_protect);
        unreadCountText = (TextView) rootView.findViewById(R.id.tv_record_unread_count);
        openProtectButton = (Button) rootView.findViewById(R.id.btn_open_protect);
        viewReportLayout = (LinearLayout) rootView.findViewById(R.id.ll_view_report);
        viewReportButton = (Button) rootView.findViewById(R.id.btn_view_report);
        closeProtectButton = (Button) rootView.findViewById(R.id.btn_close_protect);
        openProtectButton.setOnClickListener(this);
        viewReportButton.setOnClickListener(this);
        closeProtectButton.setOnClickListener(this);

        headerProgressLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        scanInfoText.setVisibility(View.VISIBLE);
        protectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A null SSID becomes "" so later string calls and the database lookup never get null. The
     * protect flag is then reread from SmartLockUtils and the unread badge recounted for this
     * network.
     */
    public void setSSID(String ssid) {
        this.ssid = ssid;
        if (this.ssid == null) {
            this.ssid = "";
        }
        updateSsidText();

        boolean status = SmartLockUtils.isDeviceProtectEnabled(activity);
        setDeviceProtectView(status);
        updateRecordUnreadDisplay();
    }

    public String getSSID() {
        return ssid;
    }

    public void setHeaderProgressMode() {
        headerProgressLayout.setVisibility(View.VISIBLE);
        protectLayout.setVisibility(View.GONE);
    }

    public void setHeaderResultMode() {
        headerProgressLayout.setVisibility(View.GONE);
        protectLayout.setVisibility(View.VISIBLE);
    }

    private void updateSsidText() {
        // Removes every double quote, so a quoted SSID such as "\"Home\"" shows as Home.
        ssidText.setText(ssid.replaceAll("\"", ""));
    }

    public void setOnlineCount(int count) {
        // Rebuilds the HTML text only when the count changes, which avoids reparsing on repeated
        // scan updates with the same number.
        if (this.onlineCount != count) {
            this.onlineCount = count;
            scanInfoText.setText(Html.fromHtml(activity.getString(R.string.device_result_count, count)));
        }
    }

    /**
     * The enabled branch sets an explicit text color and the disabled branch leaves whatever color
     * is already there, so switching back keeps the green tint.
     */
    public void setDeviceProtectView(boolean status) {
        deviceProtectEnabled = status;
        if (status) {
            protectIcon.setText(R.string.icon_security);
            protectIcon.setTextColor(0xff95c843);
            viewReportLayout.setVisibility(View.VISIBLE);
            openProtectButton.setVisibility(View.GONE);
        } else {
            protectIcon.setText(R.string.icon_syp_unprotected);
            viewReportLayout.setVisibility(View.GONE);
            openProtectButton.setVisibility(View.VISIBLE);
        }
        // Recounted on every state change, because the badge is only valid while protection is on.
        updateRecordUnreadDisplay();
    }

    @Override
    public void onClick(View v) {
        // Each button shows the dialog or opens the report and then logs an analytics event; an
        // unknown id does nothing.
        switch (v.getId()) {
            case R.id.btn_open_protect:
                this.showProtectDialog(true);
                FlurryAgent.logEvent("\u8e6d\u7f51\u68c0\u6d4b\u9875\u9762--\u5f00\u542f\u4fdd\u62a4");
                break;
            case R.id.btn_close_protect:
                this.showProtectDialog(false);
                FlurryAgent.logEvent("\u8e6d\u7f51\u68c0\u6d4b\u9875\u9762--\u5173\u95ed\u4fdd\u62a4");
                break;
            case R.id.btn_view_report:
                activity.toSpyProtect();
                FlurryAgent.logEvent("\u8e6d\u7f51\u68c0\u6d4b\u9875\u9762--\u524d\u5f80\u65e5\u5fd7\u9875");
                break;
        }
    }

    public void updateRecordUnreadDisplay() {
        if (deviceProtectEnabled) {
            // The count is scoped to the current SSID, so it depends on setSSID having stored the
            // right network first.
            unreadRecordCount = DeviceDatabase.getInstance(activity).getProtectRecordUnreadCount(ssid, 1);
            if (unreadRecordCount > 0) {
                unreadCountText.setVisibility(View.VISIBLE);
                // Caps the badge text, so 150 unread records show as "99+" while 7 shows as "7".
                if (unreadRecordCount > 99) {
                    unreadCountText.setText("99+");
                } else {
                    unreadCountText.setText(String.valueOf(unreadRecordCount));
                }
            } else {
                unreadCountText.setVisibility(View.GONE);
            }
        } else {
            unreadCountText.setVisibility(View.GONE);
        }
    }

    public void showProtectDialog(boolean open) {
        // The dialog and its listener are built once and reused. The listener updates this header
        // and, when protection is turned off, stores the current time as the last protect push
        // time.
        if (protectDialog == null) {
            protectDialog = new DeviceProtectDialog(activity);
            protectDialog.setDeviceProtectListener(new DeviceProtectDialog.OnProtectChangedListener() {
                @Override
                public void onProtectChanged(boolean enabled) {
                    setDeviceProtectView(enabled);
                    if (!enabled) {
                        PushToolsBar.setDeviceProtectLastPushTime(activity, System.currentTimeMillis());
                    }
                }
            });
        }
        // A second tap while the dialog is open is ignored, so setData is never changed under a
        // visible dialog.
        if (!protectDialog.isShowing()) {
            protectDialog.setData(open);
            protectDialog.show();
        }
    }

    public void closeProtectDialog(){
        if(protectDialog != null && protectDialog.isShowing()){
            protectDialog.dismiss();
        }
    }

    public void showVpnHint() {
        initAnimations();

        // Clearing first restarts the slide-in from the top even if an earlier run is still in
        // progress.
        vpnHintText.clearAnimation();
        vpnHintText.startAnimation(slideInAnimation);
    }

    private void initAnimations() {
        // Built once, using slideInAnimation as the marker. The height is 20 dp converted to
        // pixels, so on a display with density 2 the hint moves 40 px.
        if (slideInAnimation == null) {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
            slideOutAnimation = new TranslateAnimation(0, 0, 0, -height);
            slideOutAnimation.setDuration(700);

            slideInAnimation = new TranslateAnimation(0, 0, -height, 0);
            slideInAnimation.setDuration(700);
            // fillAfter keeps the hint at its final in-place position after the 700 ms slide-in
            // instead of snapping back above.
            slideInAnimation.setFillAfter(true);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // keep the hint visible for a while, then slide it out again
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped once the activity is finishing, so the delayed slide-out
                            // does not run on views that are being torn down.
                            if (!activity.isFinishing()) {
                                vpnHintText.clearAnimation();
                                vpnHintText.startAnimation(slideOutAnimation);
                            }
                        }
                    }, 3000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
}
