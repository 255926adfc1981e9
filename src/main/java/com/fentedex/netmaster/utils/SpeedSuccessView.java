/*
 * Shows the success header for several results (speed test, speed boost, CPU boost, Wi-Fi
 * acceleration, security check, optimize-all) and animates it into a compact header. enable()
 * inflates a view stub once and caches the real and fake views; when animations are enabled it
 * also creates a WaitAnimController over the hook, the text views and the optional cards. Each
 * setContent method fills the title, description and small text, and some also copy text into the
 * fakes and call calcHookViewHeight to place the fake hook. startAdAnimation waits 200 ms, then
 * runAnimation pairs each real view with its fake, fades the text color and moves the ad layout.
 * The ad moves either in the same animation or in a delayed second one, and both paths finish in
 * onAnimationEnd. animRunned, animRunning, hasCards, distance, waitAnim and context come from
 * ResultController.
 */
package com.fentedex.netmaster.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SaveResultFullActivity;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.view.AnimHookView;

public class SpeedSuccessView extends ResultController {
    /**
     * When false, enable() skips creating the WaitAnimController.
     */
    protected boolean animEnabled = true;
    /**
     * Width budget for the small text; runAnimation subtracts a 12dp margin and the small text's
     * targetX from it.
     */
    final int width;
    final SaveResultFullActivity activity;
    /**
     * Created in the constructor when hasCards is true, or later by setContentAll; otherwise null.
     */
    WifiResultController cards;
    View rootView;
    AnimHookView hookView;
    ViewGroup successLayout;
    TextView smallText;
    TextView titleText;
    TextView descText;

    /**
     * The fakes are paired with the real views in runAnimation; calcHookViewHeight sets
     * hookViewFake's top margin from the fake texts.
     */
    View hookViewFake;
    TextView successLayoutFake;
    TextView smallTextFake;

    public SpeedSuccessView(SaveResultFullActivity activity, boolean hasCards,
                            int w, boolean enableAnim) {
        super(activity);
        this.width = w;
        this.activity = activity;
        animEnabled = enableAnim;
        if (hasCards) {
            cards = new WifiResultController(activity);
        }
    }

    public boolean enable() {
        if (this.activity == null) return false;

        if (rootView == null) {
            rootView = ((ViewStub) activity.findViewById(R.id.vstub_result_speedsuccess)).inflate();
            smallText = (TextView) rootView.findViewById(R.id.speed_test_success_text_small);
            hookView = (AnimHookView) rootView.findViewById(R.id.speedtest_result_circle);
            // Pivot at the top-left corner, so the shrinking hook keeps that corner fixed.
            hookView.setPivotY(0);
            hookView.setPivotX(0);
            successLayout = (ViewGroup) rootView.findViewById(R.id.speed_test_success_layout);
            titleText = (TextView) rootView.findViewById(R.id.speed_test_success_text);
            descText = (TextView) rootView.findViewById(R.id.speed_test_success_desc);
            // The small text is drawn at 60% opacity.
            smallText.setAlpha(0.6F);

            hookViewFake = rootView.findViewById(R.id.speedtest_result_circle_fake);
            successLayoutFake = (TextView) rootView.findViewById(R.id.speed_test_success_layout_fake);
            smallTextFake = (TextView) rootView.findViewById(R.id.speed_test_success_text_small_fake);

            // The title layout and the small text are the views handed to WaitAnimController along
            // with the hook and the cards.
            View[] targets = new View[] {successLayout, smallText};
            if (animEnabled) {
                waitAnim = new WaitAnimController(activity, hookView, targets, cards);
            }
        }
        return true;
    }

    /**
     * A cpuNum above 0 selects the format that includes the CPU count; descText is cleared.
     */
    public void setCpuBoost(int totalNum, int cpuNum, long saveAmount) {
        if (enable()) {
            Resources re = activity.getResources();
            titleText.setText(re.getString(R.string.cpu_boost_title));
            descText.setText("");
            String str = "";
            if (cpuNum > 0) {
                // saveAmount is divided by 1024 and rounded to a whole number with an "M" suffix,
                // e.g. 51200 gives "50M". A cpuNum of 0 or less uses the variant without the CPU
                // percentage.
                str = String.format(re.getString(R.string.cpu_boost_describe), totalNum, cpuNum, String.format("%.0fM", (float) (saveAmount / 1024f)));
            } else {
                str = String.format(re.getString(R.string.cpu_boost_describe2), totalNum, String.format("%.0fM", (float) (saveAmount / 1024f)));
            }
            smallText.setText(str);
        }
    }

    /**
     * Sets only the title and small text; descText keeps whatever it had before.
     */
    public void setRealTimeProtectBoost(int totalNum) {
        if (enable()) {
            titleText.setText(R.string.optimize_all);
            Resources re = activity.getResources();
            String str = String.format(re.getString(R.string.cpu_boost_describe3), totalNum);
            smallText.setText(str);
        }
    }

    /**
     * A ping of 0 is shown as 1000. A speed of 0 or less sets no text, but the hook is still
     * positioned. Thresholds: 4194304 or more is fastest, 1048576 or more is faster, 65536 or more
     * is lower, and anything below is lowest. For example, 2000000 falls in the faster case.
     */
    public void setContentSpeed(long speed, long ping) {
        if (enable()) {
            if (ping == 0l)
                ping = 1000;
            if (speed > 0l) {
                Resources re = activity.getResources();
                titleText.setText(re.getString(R.string.speed_http_result));
                descText.setText(NumberFormatUtils.formatSpeed(speed));
                String strPing = NumberFormatUtils.formatNumber(activity, ping);
                String str;
                if (speed >= 1024 * 1024 * 4) {
                    str = re.getString(R.string.speed_test_response_time) + " " + strPing + " ms"
                            + ", " + re.getString(R.string.speed_test_resul_fastest);
                } else if (speed >= 1024 * 1024) {
                    str = re.getString(R.string.speed_test_response_time) + " " + strPing + " ms"
                            + ", " + re.getString(R.string.speed_test_result_faster);
                } else if (speed >= 64 * 1024) {
                    str = re.getString(R.string.speed_test_response_time) + " " + strPing + " ms"
                            + ", " + re.getString(R.string.speed_test_result_lower);
                } else {
                    // Only the slowest case centers the text and omits the ping; runAnimation
                    // later resets the gravity to NO_GRAVITY.
                    smallText.setGravity(Gravity.CENTER);
                    str = re.getString(R.string.speed_test_result_lowest);
                }
                smallText.setText(str);
                // The fakes get the same text as the real views, so calcHookViewHeight measures
                // layouts that match what is shown.
                smallTextFake.setText(str);
                successLayoutFake.setText(re.getString(R.string.speed_http_result));
            }
            calcHookViewHeight();
        }
    }

    /**
     * speed is shown as a percentage, and the before and after values are formatted into the small
     * text.
     */
    public void setContentSpeedBoost(long speed, int beforeSpeed, int afterSpeed, Context context) {
        if (enable()) {
            Resources re = activity.getResources();
            titleText.setText(re.getString(R.string.speed_boost_result_optimized));
            descText.setText(speed + activity.getString(R.string.percent));
            String str = context.getResources().getString(R.string.boost_describe2, NumberFormatUtils.formatNumber(context, beforeSpeed), NumberFormatUtils.formatNumber(activity, afterSpeed));
            smallText.setText(str);
            successLayoutFake.setText(re.getString(R.string.speed_boost_result_optimized));
            smallTextFake.setText(str);
            calcHookViewHeight();
        }
    }

    public void setContentAll(long accelState) {
        if (enable()) {
            // Cards are created here even if the constructor got hasCards false, because
            // cards.setContent is called at the end.
            if (cards == null) cards = new WifiResultController(activity);
            WifiConfigManager.getInstance(activity.getApplicationContext()).updateSpeed(accelState);
            titleText.setText(R.string.optimize_all);
            String str = activity.getString(R.string.optimize_all_content);
            smallText.setText(str);
            descText.setVisibility(View.GONE);
            // The fake title is set to 18dip here, and the description is hidden for this result.
            successLayoutFake.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            successLayoutFake.setText(R.string.optimize_all);
            smallTextFake.setText(str);
            cards.setContent(accelState);
        }
    }

    /**
     * State 1 shows optimizedState as a percentage, state 2 a fixed 100, and state 3 the
     * improvement from percentLevelImprove. Any other state leaves the texts unchanged.
     */
    public void setContentAccel(int state, int optimizedState) {
        if (enable()) {
            switch (state) {
                case 1:
                    titleText.setText(R.string.best_state);
                    descText.setText(NumberFormatUtils.formatNumber(activity, optimizedState) + activity.getString(R.string.percent));
                    smallText.setText(R.string.no_need_improve);
                    break;

                case 2:
                    titleText.setText(R.string.best_state);
                    descText.setText(NumberFormatUtils.formatNumber(activity, 100.0F) + activity.getString(R.string.percent));
                    smallText.setText(R.string.no_need_improve);
                    break;

                case 3:
                    titleText.setText(R.string.has_been_improve);
                    smallText.setText(activity.getResources().getString(R.string.signal_improve));
                    descText.setText(NumberFormatUtils.formatNumber(activity, WifiAccelerationUtils.percentLevelImprove(optimizedState)) + activity.getString(R.string.percent));
                    break;
            }
            // The text sizes shrink whenever the locale's string form contains "tr".
            if (LocaleUtils.getLocale(context).toString().contains("tr")) {
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                successLayoutFake.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
        }
    }

    /**
     * Always shows the security success texts with 100%.
     */
    public void setContentSecurity() {
        if (enable()) {
            titleText.setText(activity.getString(R.string.security_check_success));
            smallText.setText(activity.getString(R.string.security_check_success_small));
            descText.setText(NumberFormatUtils.formatNumber(activity, 100.0F) + activity.getString(R.string.percent));
        }
    }

    @Override
    public void startAdAnimation() {
        // Delayed 200 ms on the calling thread's Looper, so it must be called from a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                runAnimation();
            }

        }, 200);
    }

    @Override
    public int getResultHeadHeight() {
        int height = 0;
        if (rootView == null)
            return height;

        height = rootView.getMeasuredHeight();
        // The cards' height is added only when startFrom is 5 and cards exist.
        if (activity.startFrom == 5
                && cards != null)
            height += cards.getResultHeadHeight();
        return height;
    }

    @Override
    protected int calculateDisTance() {
        // Returns 0 without a context. Otherwise it uses 230dp, plus 96dp when started from 5; at
        // density 2 that is 460 + 192 = 652 px.
        if (context == null) return 0;

        Resources re = context.getResources();
        int h = re.getDimensionPixelSize(R.dimen.dp230);
        if (context instanceof SaveResultFullActivity) {
            SaveResultFullActivity cta = (SaveResultFullActivity) context;
            if (cta.startFrom == 5) {
                h = h + re.getDimensionPixelSize(R.dimen.dp96);
            }
        }
        return h;
    }

    private void runAnimation() {
        // Runs at most once: animRunning is set right away and animRunned is set in
        // onAnimationEnd, so calls made during or after the animation return here.
        if (activity == null || rootView == null || animRunned
                || animRunning) {
            return;
        }
        animRunning = true;
        if (this.cards != null && this.cards.enable()) {
            this.cards.hide();
        }
        hookView.hideCircle();
        final View ad = this.activity.getAdLayout();
        // The ad is first pushed down by the minimum content height, and dist grows by the same
        // amount, so it ends at its original Y minus distance. Example: Y 500, minimum 100 and
        // distance 300 give y 600 and dist 400, ending at 200.
        final float y = ad.getY() + activity.getMinContentHeight();
        final int dist = distance + activity.getMinContentHeight();
        ad.setY(y);
        if (hasCards) {
            activity.showCards();
        }
        ValueAnimator animator = new ValueAnimator();
        // 1000 ms when cards are shown, 800 ms otherwise.
        animator.setDuration(hasCards ? 1000 : 800);
        animator.setObjectValues(new Object());
        final ResultViewAnimator hookAnimator = new ResultViewAnimator(hookView, hookViewFake);
        final ResultViewAnimator successAnimator = new ResultViewAnimator(successLayout, successLayoutFake);
        final ResultViewAnimator smallTextAnimator = new ResultViewAnimator(smallText, smallTextFake);
        //set color Animator
        final ColorFader colorFader = new ColorFader(255, 255, 255, 70, 75, 90);
        //prepare value for Animator
        hookAnimator.prepareValues();
        successAnimator.prepareValues();
        smallTextAnimator.prepareValues();
        Resources re = activity.getResources();
        // Example: width 1080, a 12dp margin of 36 px and targetX 300 give a maxX of 744.
        int maxX = (int) (width - re.getDimensionPixelSize(R.dimen.dp12) - smallTextAnimator.targetX);
        smallText.setGravity(Gravity.NO_GRAVITY);
        smallText.setMaxWidth(maxX);
        // Two fixed lines keep the small text's height steady while it moves.
        smallText.setLines(2);

        if (activity.startFrom == 5) {
            // Each frame scales the hook from 1 down to 0.425, drives the three animators and
            // recolors the texts. It moves the ad only when cards are present and raises the white
            // content's alpha from 0.3 to 1.0. At fraction 1, cards finish at once; otherwise the
            // ad slides in the delayed animation.
            animator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue,
                                       Object endValue) {
                    hookAnimator.setTransScale(1 - 0.575f * fraction);
                    hookAnimator.setEvaluator(fraction);
                    successAnimator.setEvaluator(fraction);
                    smallTextAnimator.setEvaluator(fraction);
                    int color = colorFader.getEvaluatorColor(fraction);
                    titleText.setTextColor(color);
                    smallText.setTextColor(color);
                    if (hasCards) {
                        activity.getAdLayout().setY(y - dist * fraction);
                    }
                    activity.getContentsWhite().setAlpha(0.3F + 0.7F * fraction);
                    if (fraction == 1) {
                        if (hasCards) {
                            onAnimationEnd();
                        } else {
                            runDelayedAnimation(y, dist);
                        }
                    }
                    return null;
                }
            });
        } else {
            // Performs the same per-frame steps as the startFrom 5 branch.
            animator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue,
                                       Object endValue) {
                    hookAnimator.setTransScale(1 - 0.575f * fraction);
                    hookAnimator.setEvaluator(fraction);
                    successAnimator.setEvaluator(fraction);
                    smallTextAnimator.setEvaluator(fraction);
                    int color = colorFader.getEvaluatorColor(fraction);
                    titleText.setTextColor(color);
                    smallText.setTextColor(color);
                    if (hasCards) {
                        activity.getAdLayout().setY(y - dist * fraction);
                    }
                    activity.getContentsWhite().setAlpha(0.3F + 0.7F * fraction);
                    if (fraction == 1) {
                        if (hasCards) {
                            onAnimationEnd();
                        } else {
                            runDelayedAnimation(y, dist);
                        }
                    }
                    return null;
                }
            });
        }
        animator.start();
    }

    /**
     * After 200 ms this shows the ad view if there is one, then slides the ad layout from y up by
     * dist over one second and finishes through onAnimationEnd.
     */
    private void runDelayedAnimation(final float y, final int dist) {
        if (this.activity == null) return;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                final View callout = activity.getAdLayout();
                final View adView = activity.getAdView();
                if (adView != null)
                    adView.setVisibility(View.VISIBLE);
                ValueAnimator re = new ValueAnimator();
                re.setDuration(1000);
                re.setObjectValues(new Object());
                re.setEvaluator(new TypeEvaluator() {
                    @Override
                    public Object evaluate(float fraction,
                                           Object startValue, Object endValue) {
                        callout.setY(y - dist * fraction);
                        if (fraction == 1) {
                            onAnimationEnd();
                        }
                        return null;
                    }

                });
                re.start();
            }

        }, 200);

    }

    /**
     * Setting animRunned stops runAnimation from replaying; the listener is notified only if one
     * is set.
     */
    private void onAnimationEnd() {
        animRunning = false;
        animRunned = true;
        if (saveResultListener != null) {
            saveResultListener.onAnimEnd();
        }
    }

    public void calcHookViewHeight() {
        // Posted so it runs after layout, when heights and tops are known. If any value is still 0
        // it gives up and does not retry.
        successLayoutFake.post(new Runnable() {
            @Override
            public void run() {
                int hookView_Height = hookViewFake.getMeasuredHeight();
                int successText_Top = successLayoutFake.getTop();

                int smallText_Height = smallTextFake.getMeasuredHeight();
                int smallText_Top = smallTextFake.getTop();

                if (hookView_Height == 0 || successText_Top == 0 || smallText_Height == 0 || smallText_Top == 0) {
                    return;
                }

                //正常的top距离
                int count = (smallText_Height + smallText_Top - successText_Top) / 2;
                //hookview 在正常距离基础上需要调整的 top
                int dashadjust = successText_Top - hookView_Height / 2;

                // The cast requires hookViewFake's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams hookParams = (RelativeLayout.LayoutParams) hookViewFake.getLayoutParams();
                hookParams.topMargin = count + dashadjust - DisplayUtils.dp2Px(4);
                hookViewFake.setLayoutParams(hookParams);
            }
        });
    }
}
