/*
 * Shows the SmartLock introduction. onCreate binds the views, reads the popup-window switch once,
 * records on a worker thread that this screen was shown, and registers with EventBus. Pressing the
 * open button turns SmartLock on, also turns on real-time protection when that switch was on, and
 * shows a confirmation toast before moving on. The EventBus registration is paired with the
 * unregistration in onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.eventbus.message.EventFinishActivity;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.PopupWindowSettings;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.CustomButton;
import com.fentedex.netmaster.view.CustomTextView;

import de.greenrobot.event.EventBus;

/**
 * Introductory SmartLock screen. System back does nothing here, so the screen closes through the
 * close button, the open button or an EventFinishActivity. The first two go on to GuideActivity.
 */
public class WhatsNewActicity extends BaseActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private CustomButton openSmartLockButton;
    private TextView tipTextView;

    /**
     * Read once in initPopupState; it decides both the tip text and whether enableSmartLock also
     * turns on real-time protection.
     */
    private boolean popupWindowEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
        StatusBarUtils.translucentStatusBar(this, false, getResources().getColor(R.color.status_bar_color));
        bindViews();
        initPopupState();

        setListeners();

        // The check avoids a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        FlurryAgent.logEvent("SmartLock-启动页展示");
    }

    /**
     * The guide is started before this screen finishes, so the user lands there rather than on
     * whatever was beneath.
     */
    private void toGuideAndFinish(){
        ActivityLauncher.toGuideActivity(this);
        finish();
    }

    private void bindViews() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        openSmartLockButton = (CustomButton) findViewById(R.id.btn_open_smart_lock);
        tipTextView = (TextView) findViewById(R.id.customTextView);
    }

    private void initPopupState() {
        popupWindowEnabled = PopupWindowSettings.isEnablePopupWindowSwitchWhatsNew(this);

        // When the switch is off, the layout's default tip text stays.
        if(popupWindowEnabled){
            tipTextView.setText(R.string.whtas_new_des_four);
        }

        // The shown-state write runs on a separate thread, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SmartLockUtils.setWhatsNewShowState(WhatsNewActicity.this, true);
            }
        }).start();
    }

    private void setListeners() {
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("SmartLock-启动页点击关闭");
                toGuideAndFinish();
            }
        });

        openSmartLockButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_smart_lock:
                enableSmartLock();
                break;

            default:
                break;
        }
    }

    private void enableSmartLock() {
        SmartLockUtils.setSmartlockOpen(this, true);
        FlurryAgent.logEvent("SmartLock-启动页点击开启");

        // Uses the value read at creation, not a fresh read of the switch.
        if(popupWindowEnabled){
            SettingManager.getSettingInstance(this).setRealTimeProtect(true);
            FlurryAgent.logEvent("SmartLock-启动页点击开启-开启实时防护");
        }

        showEnabledToast();
        toGuideAndFinish();
    }

    /**
     * The toast uses a custom styled text view instead of the default toast layout; the system
     * keeps displaying it after this activity finishes.
     */
    private void showEnabledToast() {
        Toast toast = new Toast(this);
        CustomTextView textView = new CustomTextView(this);
        textView.setText(getResources().getString(R.string.smart_lock_toast));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.shape_toast_bg);
        textView.setTextColor(getResources().getColor(R.color.white));
        // 8 dp is converted to pixels so the padding matches across screen densities.
        int padding = DisplayUtils.dp2Px(8);
        textView.setPadding(padding, padding, padding, padding);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Delivered on the main thread by EventBus, so finish() is called from the UI thread.
     */
    @Override
    public void onEventMainThread(EventFinishActivity event) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on this screen.
    }
}
