/*
 * Shows the failed-result header for SaveResultActivity. enable() inflates the stub and binds the
 * views, then setContentAccel or setContentSecurity picks the failure message and a button that
 * returns to the main screen. startAdAnimation() runs a one-second animation 200 ms later, which
 * moves the views toward their fake counterparts and slides the ad layout up by distance.
 * setContentAccel also resets the BSSID and improve values in the "wifiAcceleration" preferences,
 * which WifiResultController.setContent reads and writes.
 */
package com.fentedex.netmaster.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.view.HookView;

public class SpeedTestFailedController extends ResultController {
    final SaveResultActivity activity;
    View speedFailedView;

    HookView circleView;
    TextView failedText;
    TextView optimizeText;

    View circleFakeView;
    View failedTextFake;
    View optimizeTextFake;

    public SpeedTestFailedController(SaveResultActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public boolean enable() {
        if (activity == null)
            return false;

        // The views below are looked up on the whole activity, not on the inflated view.
        speedFailedView = ((ViewStub) activity.findViewById(R.id.vstub_result_speedfailed))
                .inflate();

        circleView = (HookView) activity.findViewById(R.id.speedtest_failed_circle);
        failedText = (TextView) activity.findViewById(R.id.speed_test_failed_text);
        optimizeText = (TextView) activity.findViewById(R.id.optimize_text);
        circleView.setState(false);
        circleView.setCircleColor(activity.getResources().getColor(R.color.button_yellow_color));

        circleFakeView = activity.findViewById(R.id.speedtest_failed_circle_fake);
        failedTextFake = activity.findViewById(R.id.speed_test_failed_text_fake);
        optimizeTextFake = activity.findViewById(R.id.optimize_text_fake);

        return true;
    }

    public void setContentAccel(int type) {
        if (enable()) {
            // This resets the stored BSSID and zeroes improve in the preferences that
            // WifiResultController uses; commit() writes them synchronously before the texts
            // change.
            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                    "wifiAcceleration", activity.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("KEY_BSSID", "");
            editor.putInt("improve", 0);
            editor.commit();

            // Types 7, 8 and 6 each pick a message; any other type keeps the layout's own failed
            // text, while the button is still set up.
            switch (type) {
                case 7:
                    failedText.setText(R.string.not_connect);
                    break;
                case 8:
                    failedText.setText(R.string.singer_instable);
                    break;
                case 6:
                    failedText.setText(R.string.network_3g);
                    break;
            }

            optimizeText.setText(R.string.connect_wifi);
            optimizeText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Returns to the main screen through ActivityLauncher and finishes this
                    // activity, so it does not stay on the back stack.
                    ActivityLauncher.toMain(activity,
                            2, 1);

                    activity.finish();
                }
            });
        }
    }

    public void setContentSecurity(int type) {
        if (enable()) {
            // A negative type leaves both texts and the button untouched.
            if (type > -1) {
                // The retry label is only a default, which cases 6 and 7 overwrite with their own
                // Wi-Fi labels.
                optimizeText.setText(activity.getString(R.string.security_check_retry_button));
                switch (type) {

                    case 1:

                        // Each case logs an analytics event through FlurryAgent before it sets the
                        // message.
                        FlurryAgent.logEvent("安全检测-未进行加密");
                        failedText.setText(activity.getString(R.string.result_encyption_none));
                        break;
                    case 2:
                        FlurryAgent.logEvent("安全检测-发现DNS劫持");
                        failedText.setText(activity.getString(R.string.result_dns_danger));

                        break;
                    case 3:
                        FlurryAgent.logEvent("安全检测-发现ARP欺骗");
                        failedText.setText(activity.getString(R.string.result_arp_danger));

                        break;
                    case 6:
                        FlurryAgent.logEvent("安全检测-3G/4G模式");
                        failedText.setText(R.string.network_3g);
                        optimizeText.setText(R.string.connect_wifi);
                        break;
                    case 7:
                        FlurryAgent.logEvent("安全检测-网络断开");
                        failedText.setText(R.string.not_connect);
                        optimizeText.setText(R.string.open_wifi);
                        break;
                }

                optimizeText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ActivityLauncher.toMain(activity,
                                2);

                        activity.finish();
                    }
                });
            }
        }
    }

    @Override
    public void startAdAnimation() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                runFailedAnimation();
            }
        }, 200);
    }

    @Override
    public int getResultHeadHeight() {
        return speedFailedView == null ? 0 : speedFailedView.getMeasuredHeight();
    }

    @Override
    protected int calculateDisTance() {
        Resources res = context.getResources();
        // distance is the dp222 dimension converted to pixels, and it is how far the ad layout
        // moves up.
        return res.getDimensionPixelSize(R.dimen.dp222);
    }

    private void runFailedAnimation() {
        if (activity == null)
            return;
        if (speedFailedView == null)
            return;

        circleView.hideCircle();

        // The start y and the text size are captured once, so each frame works from fixed starting
        // values and not from values that earlier frames have already changed.
        final float adLayoutY = activity.getAdLayout().getY();
        final float textSize = optimizeText.getTextSize();

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        animator.setObjectValues(new Object());

        final ResultViewAnimator circleAnim = new ResultViewAnimator(circleView, circleFakeView);
        final ResultViewAnimator failedTextAnim = new ResultViewAnimator(failedText,
                failedTextFake);
        final ResultViewAnimator optimizeAnim = new ResultViewAnimator(optimizeText,
                optimizeTextFake);

        circleAnim.prepareValues();
        failedTextAnim.prepareValues();
        optimizeAnim.prepareValues();

        animator.setEvaluator(new TypeEvaluator() {

            @Override
            public Object evaluate(float fraction, Object arg1, Object arg2) {
                // Over the run the circle shrinks from 1 to 0.5 and the button from 1 to 0.7,
                // while the button's text grows.
                circleAnim.setTransScale((float) (1 - fraction * 0.5));
                circleAnim.setEvaluator(fraction);
                failedTextAnim.setEvaluator(fraction);
                optimizeAnim.setTransScale((float) (1 - fraction * 0.3));
                optimizeAnim.setEvaluator(fraction);

                activity.getAdLayout().setY(adLayoutY - distance * fraction);

                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getTextSize() because that
                // method returns pixels; a 40 px size grows to 60 px at fraction 1.
                optimizeText.setTextSize(0, textSize * (1 + 0.5f * fraction));

                return null;
            }
        });

        animator.start();
    }
}
