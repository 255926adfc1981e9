/*
 * Shows a prompt to turn on real-time protection with a tinted translucent status bar and logs
 * that it was shown. Pressing the button saves the setting as on, opens the Wi-Fi scan screen,
 * logs the tap and closes this prompt.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.StatusBarUtils;

public class OpenRealTimeProtectActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_real_time_protect);
        StatusBarUtils.translucentStatusBar(this, true, 0xff1b6297);
        findViewById(R.id.button).setOnClickListener(this);
        FlurryAgent.logEvent("侧边栏引导开启实时保护页面——展示");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // The setting is saved as on before the scan screen is started.
                SettingManager.getSettingInstance(this).setRealTimeProtect(true);
                ActivityLauncher.toScreenWifiScanActivity(this);
                FlurryAgent.logEvent("侧边栏引导开启实时保护页面——点击开启");
                finish();
                break;
        }
    }
}
