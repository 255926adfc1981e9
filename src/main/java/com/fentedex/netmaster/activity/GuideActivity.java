/*
 * First-run guide that fills a rocket image and a percent label over about two seconds, then
 * reveals a button that opens either a speed boost screen or a full check, depending on the active
 * network. startPreparing runs 101 steps on a background thread. Each step recolors one band of
 * the rocket via replaceBitmapColor, posts the bitmap and percent to the UI and sleeps 20 ms.
 * Afterwards, or after any exception, it posts the ready text and showSpeedButton. Back, leaving
 * the app and the button all finish the activity, and the event registration made in onCreate is
 * undone in onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.eventbus.message.EventFinishActivity;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.SizeChangeLinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private TextView percentText;
    private TextView statusText;
    private TextView speedText;
    private TextView speedButton;
    private ImageView rocketView;
    private Bitmap rocketBitmap;
    private SizeChangeLinearLayout sizeChangeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        StatusBarUtils.translucentStatusBar(this, true);
        FlurryAgent.logEvent("引导检测页面——展示");
        // Sets the newbie firewall dialog flag; an EventOnHomeClick can later overwrite it.
        AppFunctionGuide.setIsShowNewbieGuideFirewallDialog(true);
        initLanguage();

        initRocketBitmap();
        setupSpeedButton();
        startPreparing();
        registerEvent(false);
    }

    @Override
    protected void onDestroy() {
        unregisterEvent();
        super.onDestroy();
    }

    private void initLanguage() {
        percentText = (TextView) findViewById(R.id.prepare_percent);
        statusText = (TextView) findViewById(R.id.prepare_text);
        speedText = (TextView) findViewById(R.id.speed_text);
        speedButton = (TextView) findViewById(R.id.speed_button);
        sizeChangeLayout = (SizeChangeLinearLayout) findViewById(R.id.size_change_layout);
        rocketView = (ImageView) findViewById(R.id.rocket_view);
    }

    private void initRocketBitmap() {
        // speedText starts invisible so showSpeedButton can fade it in.
        speedText.setAlpha(0);
        rocketBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bigrocket);
    }

    private void setupSpeedButton() {
        speedButton.setVisibility(View.GONE);
        speedButton.setOnClickListener(this);
    }

    private void startPreparing() {

        // A fresh pool runs the single preparation task off the main thread so the sleeps do not
        // block the UI.
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String percentFormat = getString(R.string.engine_percent);
                    // i runs from 0 to 100 inclusive, giving 101 frames with at least 20 ms each,
                    // so at least two seconds.
                    for (int i = 0; i <= 100; i++) {
                        // progress falls from 1.0 to 0.0, so recoloring starts at the bottom rows
                        // and climbs. Each step recolors the previous result, so the bands
                        // accumulate into a filled rocket.
                        rocketBitmap = replaceBitmapColor(rocketBitmap, 0xFFAAD8B2, 1.0f - i / 100.0f);
                        // Copies the loop counter into a final local so the posted runnable can
                        // read it.
                        final int progressValue = i;

                        percentText.post(new Runnable() {
                            @Override
                            public void run() {
                                rocketView.setImageBitmap(rocketBitmap);
                                percentText.setText(String.format(percentFormat, progressValue + ""));
                            }
                        });
                        Thread.sleep(20);
                    }
                    percentText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.engine_prepared);
                            showSpeedButton();
                        }
                    });
                } catch (Exception e) {
                    // A failure still ends in the ready state with the button shown, so the guide
                    // is never stuck.
                    percentText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.engine_prepared);
                            showSpeedButton();
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes a mutable ARGB_8888 copy and paints every nonzero pixel in a band of rows ending at
     * row h·progress − 1. Example: h = 200 and progress 0.5 start at row 99 and stop above
     * 200·0.49 − 2 = 96, painting rows 99, 98 and 97. Progress 0 starts at row −1 and breaks at
     * once. On any exception the original bitmap is returned unchanged.
     */
    public Bitmap replaceBitmapColor(Bitmap oldbitmap, int color, float progress) {
        Bitmap mbitmap = oldbitmap;
        try {
            Bitmap bmp = oldbitmap.copy(Bitmap.Config.ARGB_8888, true);
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            float ph = h * progress;

            for (int i = (int) (ph - 1); i > (h * (progress - 0.01f)) - 2; i--) {
                // Guards against negative rows near the top, which getPixel would reject.
                if (i < 0) {
                    break;
                }
                for (int j = 0; j < w; j++) {
                    int oldColor = bmp.getPixel(j, i);
                    if (oldColor != 0)
                        bmp.setPixel(j, i, color);
                }
            }
            mbitmap = bmp;
        } catch (Exception e) {
        }
        return mbitmap;
    }

    private void showSpeedButton() {
        // The animator's object value is only a placeholder, and the evaluator serves as a
        // per-frame callback that returns null. Over 500 ms, speedText fades from 0 to 1 and the
        // button slides from the layout's height up to y = 0.
        ValueAnimator anim = new ValueAnimator();
        anim.setObjectValues("");
        anim.setDuration(500);
        speedButton.setVisibility(View.VISIBLE);
        anim.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                speedText.setAlpha(fraction);
                speedButton.setY(sizeChangeLayout.getHeight() * (1 - fraction));
                return null;
            }
        });
        anim.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.speed_button:
                // With no active network the speed boost screen opens. Mobile data gets
                // getCheckAllIntent with 1 as its third argument, and Wi-Fi gets 0. Any other
                // network type starts nothing, but the activity still finishes. Every started
                // intent carries the enter_guide_page extra.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                Intent intent = null;
                if (info == null) {
                    intent = ActivityLauncher.getSpeedBoostIntent(this, null, null, -1, true);
                    intent.putExtra("enter_guide_page", true);
                    this.startActivity(intent);
                } else {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        intent = ActivityLauncher.getCheckAllIntent(this, 1, 1, true, "", true);
                        intent.putExtra("enter_guide_page", true);
                        this.startActivity(intent);
                    } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        intent = ActivityLauncher.getCheckAllIntent(this, 1, 0, true, "", true);
                        intent.putExtra("enter_guide_page", true);
                        this.startActivity(intent);
                    }
                }
                FlurryAgent.logEvent("引导检测页面——点击一键加速");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the main screen before the default back handling closes this one.
        ActivityLauncher.toMain(this, 0);
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving with the home key finishes the guide, so it does not stay in the back stack.
        super.onUserLeaveHint();
        FlurryAgent.logEvent("引导检测页面——按home键");
        finish();
    }

    public void onEventMainThread(EventOnHomeClick s) {
        AppFunctionGuide.setIsShowNewbieGuideFirewallDialog(s.state);
    }

    @Override
    public void onEventMainThread(EventFinishActivity s) {
        finish();
    }
}
