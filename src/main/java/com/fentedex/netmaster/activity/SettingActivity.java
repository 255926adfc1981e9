/*
 * Settings screen with four on/off rows and a language row. onResume re-reads the stored values
 * and sets each switch image, so the images follow changes made elsewhere. A tap reads the current
 * value, flips the image and stores the negated value. The tools-bar and signal-push rows also
 * post a sticky EventBus message. When the language activity returns RESULT_OK, this screen
 * relaunches itself with the langchanged flag and finishes, so Back then opens the main screen.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import de.greenrobot.event.EventBus;
import com.fentedex.netmaster.domain.LanguageInfo;
import com.fentedex.netmaster.eventbus.message.EventToosBarIsShow;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ActionBar         actionBar;
    private LinearLayout      languageLayout;
    private LinearLayout      wifiStateLayout;
    private LinearLayout      wifiSignalPushLayout;
    private LinearLayout      smartlockLayout;
    private LinearLayout      realTimeLayout;
    private TextView          languageText;
    private ImageView         wifiStateSwitch;
    private ImageView         wifiSignalPushSwitch;
    private ImageView         smartlockSwitch;
    private ImageView         realTimeSwitch;
    private SettingManager    settingManager;
    /**
     * Read from the "langchanged" extra. When true, Back also launches the main screen.
     */
    private boolean           languageChanged = false;
    private List<LanguageInfo> items           = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        StatusBarUtils.translucentStatusBar(this);
        // When absent, the flag defaults to false, so a normal entry leaves Back with its default
        // behavior.
        languageChanged = getIntent().getBooleanExtra("langchanged", false);
        initView();
        initData();
        listen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the images correct after the value changes on another
        // screen, such as the popup that turns off real-time protection.
        initLanguage();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (languageChanged) {

            ActivityLauncher.toMain(this, -1);
        }
        finish();
        super.onBackPressed();
    }

    private void initLanguage() {
        SettingManager settingInstance = SettingManager.getSettingInstance(this);
        // These defaults (tools true, signal true, smartlock false, real-time false) must match
        // the ones in onClick. Otherwise the first tap would show one state and store another.
        boolean isShowToolsBar = settingInstance.getBoolean("is_show_tools", true);
        boolean isWifiSignalPush = settingInstance.getBoolean("is_show_wifi_signal", true);
        boolean isSmartLock = settingInstance.getBoolean("is_smartlock_open", false);
        boolean isRealTimeProtect = settingInstance.getRealTimeProtect(false);

        if (isShowToolsBar) {
            wifiStateSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            wifiStateSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
        if (isWifiSignalPush) {
            wifiSignalPushSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            wifiSignalPushSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
        if (isSmartLock) {
            smartlockSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            smartlockSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
        if (isRealTimeProtect) {
            realTimeSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            realTimeSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
    }

    public void initView() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        languageLayout = (LinearLayout) findViewById(R.id.ll_Language);
        wifiStateLayout = (LinearLayout) findViewById(R.id.ll_wifi_state_switch);
        wifiSignalPushLayout = (LinearLayout) findViewById(R.id.ll_wifi_signal_push_switch);
        smartlockLayout = (LinearLayout) findViewById(R.id.ll_smartlock_switch);
        realTimeLayout = (LinearLayout) findViewById(R.id.ll_real_time_protect_switch);
        wifiStateSwitch = (ImageView) findViewById(R.id.iv_wifi_state_switch);
        wifiSignalPushSwitch = (ImageView) findViewById(R.id.iv_wifi_signal_push_switch);
        smartlockSwitch = (ImageView) findViewById(R.id.iv_smartlock_switch);
        realTimeSwitch = (ImageView) findViewById(R.id.iv_real_time_protect_switch);
        languageText = (TextView) findViewById(R.id.tv_cur_language);
    }

    public void initData() {
        // onClick needs settingManager, so onCreate calls listen() after this.
        settingManager = SettingManager.getSettingInstance(this);
        languageText.setText(getLanguageName());
    }

    public void listen() {
        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        languageLayout.setOnClickListener(this);
        wifiStateLayout.setOnClickListener(this);
        wifiSignalPushLayout.setOnClickListener(this);
        smartlockLayout.setOnClickListener(this);
        realTimeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_Language:
                ActivityLauncher.toLanguageActivity(this, 0);
                break;
            case R.id.ll_wifi_state_switch:
                // Example: stored true means the image turns off, false is stored, and the event
                // carries 0 with false.
                boolean isShow = settingManager.getBoolean("is_show_tools", true);
                if (isShow) {
                    wifiStateSwitch.setBackgroundResource(R.drawable.ic_switch_off);
                } else {
                    wifiStateSwitch.setBackgroundResource(R.drawable.ic_switch_on);
                }
                settingManager.setBoolean("is_show_tools", !isShow);
                // Sent sticky so that a subscriber registered later still receives the latest
                // tools-bar state.
                EventBus.getDefault().post(new StickyEventMessage(new EventToosBarIsShow(
                        0, !isShow)));
                break;
            case R.id.ll_wifi_signal_push_switch:
                boolean isPush = settingManager.getBoolean("is_show_wifi_signal", true);
                if (isPush) {
                    wifiSignalPushSwitch.setBackgroundResource(R.drawable.ic_switch_off);
                } else {
                    wifiSignalPushSwitch.setBackgroundResource(R.drawable.ic_switch_on);
                }
                settingManager.setBoolean("is_show_wifi_signal", !isPush);
                // This event carries only the code 2 and no on/off value, so receivers must read
                // the stored setting themselves.
                EventBus.getDefault().post(new StickyEventMessage(new EventToosBarIsShow(
                        2)));
                break;
            case R.id.ll_smartlock_switch:
                boolean isLockOpen = settingManager.getBoolean("is_smartlock_open", false);
                if (isLockOpen) {
                    smartlockSwitch.setBackgroundResource(R.drawable.ic_switch_off);
                } else {
                    smartlockSwitch.setBackgroundResource(R.drawable.ic_switch_on);
                }
                // Smart lock is only stored. No event is posted and no analytics event is logged.
                settingManager.setBoolean("is_smartlock_open", !isLockOpen);
                break;

            case R.id.ll_real_time_protect_switch:
                // Real-time protection has its own getter and setter on SettingManager instead of
                // a boolean key. Each direction logs its own analytics event.
                boolean isChecked = settingManager.getRealTimeProtect(false);
                if (isChecked) {
                    realTimeSwitch.setBackgroundResource(R.drawable.ic_switch_off);
                    FlurryAgent.logEvent("设置-关闭实时防护");
                } else {
                    realTimeSwitch.setBackgroundResource(R.drawable.ic_switch_on);

                    FlurryAgent.logEvent("设置-开启实时防护");

                }
                settingManager.setRealTimeProtect(!isChecked);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one checked here; the language row passes 0 to ActivityLauncher.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {

                // The new instance starts with langchanged set to true, reloads the language label
                // and sets the flag that sends Back to the main screen.
                ActivityLauncher.toSetting(this, true);
                finish();
            }
        }
    }

    /**
     * Maps the current language code to one of 16 entries in language_style_summaries. The array
     * order must match these indexes, for example "fr" gives index 3. Any other code keeps the
     * auto label.
     */
    private String getLanguageName() {
        // init runs before get on every call, so the code read is the current one.
        LocaleUtils.init(this);
        String language = LocaleUtils.get().getLanguage();
        String LanguageName = this.getResources().getString(R.string.lanuage_item_auto);
        switch (language) {
            case "de":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[0];
                break;
            case "en":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[1];
                break;
            case "es":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[2];
                break;
            case "fr":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[3];
                break;
            // Java's Locale reports Indonesian with the legacy code "in", which is why that code
            // is matched here.
            case "in":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[4];
                break;
            case "it":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[5];
                break;
            case "pt":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[6];
                break;
            case "ru":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[7];
                break;
            case "tr":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[8];
                break;
            case "vi":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[9];
                break;
            case "th":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[10];
                break;
            case "hi":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[11];
                break;
            case "ar":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[12];
                break;
            case "ja":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[13];
                break;
            case "ko":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[14];
                break;
            case "zh":
                LanguageName = this.getResources().getStringArray(R.array.language_style_summaries)[15];
                break;
        }
        return LanguageName;
    }

}
