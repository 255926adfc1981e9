/*
 * Builds the About screen: it binds the text rows, shows the installed version name, and turns
 * each tapped row into an outside action. Those actions are rating on Google Play, opening a
 * Facebook page, sharing the APK or a share text, showing the policy pages in BrowserActivity, and
 * emailing support. A device report is assembled once in onCreate and stored in deviceInfo.
 * sendEmail later reuses it as the email body, so the report reflects the state at screen
 * creation, not at the time of sending.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.utils.CategoryUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.share.GooglePlayUtils;
import com.fentedex.netmaster.utils.share.PowerWifiBackup;
import com.fentedex.netmaster.view.ActionBar;

import java.lang.reflect.Method;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView sendApkText;

    private TextView rateGpText;

    private TextView likeFacebookText;

    private TextView shareFacebookText;

    private TextView privacyPolicyText;

    private TextView versionText;

    private TextView termsOfUseText;

    private TextView emailUsText;

    /**
     * Device report text built once by buildDeviceInfo during onCreate; empty only if the builder
     * failed before appending anything.
     */
    private String deviceInfo;

    /**
     * Stays 0 when the package lookup in showVersionInfo fails, and the report then shows "NM
     * Version: 0".
     */
    private int versionCode;

    private ActionBar actionBar;

    /**
     * The order matters: initLanguage fills the view fields that showVersionInfo and setListeners
     * dereference, so moving it later would cause a NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarUtils.translucentStatusBar(this);
        initLanguage();
        showVersionInfo();
        setListeners();
    }

    /**
     * Also invoked by the action bar's back button, so both back paths close the screen the same
     * way.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Only looks up each view field from the layout; it sets no text or language.
     */
    private void initLanguage() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        rateGpText = (TextView) findViewById(R.id.tv_rote_gp);
        likeFacebookText = (TextView) findViewById(R.id.tv_like_us_facebook);
        sendApkText = (TextView) findViewById(R.id.tv_send_apk_to_friends);
        shareFacebookText = (TextView) findViewById(R.id.share_on_facebook);
        privacyPolicyText = (TextView) findViewById(R.id.tv_privacy_policy);
        termsOfUseText = (TextView) findViewById(R.id.tv_term_of_use);
        versionText = (TextView) findViewById(R.id.tv_version);
        emailUsText = (TextView) findViewById(R.id.tv_emailus);
    }

    /**
     * Reads this app's own PackageInfo. The version name goes to the screen and the version code
     * to a field, and a lookup failure leaves both untouched.
     */
    private void showVersionInfo() {
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            versionText.setText(version);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Must run after versionCode is assigned above, because the report reads that field.
        deviceInfo = buildDeviceInfo();
    }

    private void setListeners() {
        rateGpText.setOnClickListener(this);
        likeFacebookText.setOnClickListener(this);
        sendApkText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        termsOfUseText.setOnClickListener(this);
        shareFacebookText.setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        emailUsText.setOnClickListener(this);
    }

    /**
     * Routes every registered row to its action by view id; ids without a case are ignored.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_rote_gp:
                // First targets the Play Store app's browser activity directly; if that launch
                // throws, the catch repeats the intent without a class so the system picks a
                // handler.
                try {
                    String packageName = getApplicationContext().getPackageName();
                    Intent intent = new Intent("android.intent.action.VIEW", GooglePlayUtils.getGooglePlay(packageName));
                    intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                    startActivity(intent);
                    System.gc();
                } catch (Exception e) {
                    String packageName = getApplicationContext().getPackageName();
                    Intent intent = new Intent("android.intent.action.VIEW", GooglePlayUtils.getGooglePlay(packageName));
                    startActivity(intent);
                }
                // Reached once either launch returns, and stops the rate dialog from being offered
                // again.
                RatePreferences.setAgreeShowDialog(this, false);
                break;
            case R.id.tv_like_us_facebook:
                openFacebookPage();
                break;
            case R.id.tv_send_apk_to_friends:
                PowerWifiBackup.sharePowerWifiByFile(this);
                break;
            case R.id.tv_privacy_policy:
                // The privacy policy and the terms of use open the same address and differ only in
                // the title passed along.
                openBrowser("http://www.apps.example/about/internet-connection-speed/", getString(R.string.about_privacy));
                break;
            case R.id.tv_term_of_use:
                openBrowser("http://www.apps.example/about/internet-connection-speed/", getString(R.string.about_term));
                break;
            case R.id.tv_emailus:
                sendEmail();
                break;
            case R.id.share_on_facebook:
                showShare();
                break;
        }
    }

    /**
     * Returns the full screen size as "height*width", for example a 1080 by 1920 portrait screen
     * gives "1920*1080". API 17+ uses getRealSize. API 14–16 calls the raw size getters by
     * reflection and falls back to getWidth/getHeight if that fails. Below 14 nothing is measured
     * and the result is "0*0".
     */
    private String getResolution() {
        int width = 0;
        int height = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            Point realSize = new Point();
            Display.class.cast(getWindowManager().getDefaultDisplay()).getRealSize(realSize);
            width = realSize.x;
            height = realSize.y;
        } else if (Build.VERSION.SDK_INT >= 14) {
            Display display = getWindowManager().getDefaultDisplay();
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                width = display.getWidth();
                height = display.getHeight();
                LogUtils.e("nmlogs", "sendEmail getResolution exception: " + e.getMessage());
            }
        }
        return height + "*" + width;
    }

    /**
     * Blank lines and a divider come first so the user can type above the report. An app language
     * of "auto" is replaced by the system language. Any exception stops appending and returns
     * whatever text was built so far.
     */
    private String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            //APP LANGUAGE
            LocaleUtils.init(getApplicationContext());
            String appLanguage = LocaleUtils.get().getLanguage();
            String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            if (appLanguage.equals("auto")) {
                appLanguage = systemLanguage;
            }

            sb.append("\n");
            sb.append("\n");
            sb.append("\n");
            sb.append("\n");
            sb.append("—————————————————");
            sb.append("\n");
            sb.append("For fixing problem, please keep info below: ");
            sb.append("\n");
            sb.append("Manufacturer: " + Build.MANUFACTURER);
            sb.append("\n");
            sb.append("RAM: " + CategoryUtils.getTotalMem());
            sb.append("\n");
            sb.append("Model: " + CategoryUtils.getDeviceModel());
            sb.append("\n");
            sb.append("Resolution: " + getResolution());
            sb.append("\n");
            sb.append("System Language: " + systemLanguage);
            sb.append("\n");
            sb.append("App Language: " + appLanguage);
            sb.append("\n");
            sb.append("Android Version: " + Build.VERSION.RELEASE);
            sb.append("\n");
            sb.append("NM Version: " + versionCode);
        } catch (Exception e) {
            LogUtils.e("nmlogs", "send Email getDeviceInfo exception: " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Opens an email chooser addressed to the support address from resources, with the stored
     * device report as the body; launch errors are only logged.
     */
    private void sendEmail() {
        FlurryAgent.logEvent("about_Email_us");
        try {
            String[] address = new String[1];
            address[0] = getString(R.string.about_email_address);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, address);

            intent.setType("text/html");
            // Uses the report captured in onCreate rather than rebuilding it here.
            String emailContent = deviceInfo;
            intent.putExtra(Intent.EXTRA_TEXT, emailContent);
            Intent chooser = Intent.createChooser(intent, getString(R.string.email_choose_one));
            startActivity(chooser);
        } catch (Exception e) {
            LogUtils.e("nmlogs", "sendEmail exception: " + e.getMessage());
        }
    }

    private void openFacebookPage() {
        boolean openFailed = false;
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri
                    .parse("fb://page/100000000000000")));
        } catch (Exception e) {
            openFailed = true;
        }
        if (openFailed) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/Example-Apps-Page")));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the page inside the app's own BrowserActivity, passing the address and screen title
     * under the "fromAboutUsURL" and "fromAboutUsTitle" extras.
     */
    private void openBrowser(String url, String name) {
        try {
            Intent st = new Intent(this, BrowserActivity.class);
            st.putExtra("fromAboutUsURL", url);
            st.putExtra("fromAboutUsTitle", name);
            startActivity(st);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the localized share text as plain text through a system chooser and logs an analytics
     * event first.
     */
    public void showShare() {
        FlurryAgent.logEvent("分享Network Master");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share"));
    }

}
