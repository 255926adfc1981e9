/*
 * Runs the result screen shown after a lock-screen boost. enable inflates the result layout from
 * its ViewStub once and caches its views, and setContent fills in the message and percentage.
 * startAdAnimation animates each real view together with its fake counterpart through
 * ResultViewAnimator. playResultAnimation does nothing while resultContainer is null, so enable or
 * setContent must run first. The same animation moves the activity's ad layout up, fades in its
 * white contents and reports the end through the inherited listener.
 */
package com.fentedex.netmaster.screenlock;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ScreenLockBoostActivity;
import com.fentedex.netmaster.utils.ColorFader;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.ResultController;
import com.fentedex.netmaster.utils.ResultViewAnimator;
import com.fentedex.netmaster.view.HookView;

public class ScreenLockBoostResultController extends ResultController {


    HookView resultCircle;

    ViewGroup resultContainer;

    boolean shown = false;

    /**
     * Placeholder views, each paired in ResultViewAnimator with the real circle, text or percent
     * view.
     */
    View fakeCircle;

    View fakeDescriptionText;

    View fakeDescriptionPercent;

    private ScreenLockBoostActivity activity;

    TextView descriptionText;

    TextView descriptionPercent;

    public ScreenLockBoostResultController(ScreenLockBoostActivity activity) {
        super(activity);
        this.activity = activity;
    }


    /**
     * Returns false only when there is no activity. The null check means inflation happens once: a
     * ViewStub can be inflated only once, after which it is removed from the layout and
     * findViewById would return null.
     */
    public boolean enable() {

        if (activity == null) {
            return false;
        }

        if (resultContainer == null) {
            ViewStub stub = (ViewStub) activity.findViewById(R.id.vstub_result_boost);
            resultContainer = (ViewGroup) stub.inflate();

            resultCircle = (HookView) resultContainer.findViewById(R.id.boost_result_circle);

            descriptionText = (TextView) resultContainer.findViewById(R.id.description_text);

            descriptionPercent = (TextView) resultContainer.findViewById(R.id.description_percent);

            fakeCircle = resultContainer.findViewById(R.id.boost_result_circle_fake);

            fakeDescriptionText = resultContainer.findViewById(R.id.description_text_fake);

            fakeDescriptionPercent = resultContainer.findViewById(R.id.description_percent_fake);
        }

        return true;
    }

    /**
     * Type 1 shows the perfect message at 100 percent, type 3 shows the improvement computed from
     * lastMemorySize, and any other type leaves the views unchanged.
     */
    public void setContent(int resultType, long lastMemorySize) {
        if (enable()) {
            switch (resultType) {
                case 1: {
                    descriptionText.setText(R.string.speed_boost_result_perfect);
                    descriptionPercent.setText(NumberFormatUtils.formatNumber(activity, 100.0f) + activity.getString(R.string.percent));
                }
                break;
                case 3: {
                    descriptionText.setText(R.string.speed_boost_result_optimized);

                    float speedInprove = NumberFormatUtils.computeSpeedimprove(lastMemorySize);

                    descriptionPercent.setText(NumberFormatUtils.formatNumber(activity, speedInprove) + activity.getString(R.string.percent));

                }
                break;
                default: {
                }
                break;
            }
        }
    }

    private void playResultAnimation() {
        if (activity == null || resultContainer == null) {
            return;
        }

        animRunning = true;
        resultCircle.hideCircle();

        // Read once, so each frame places the ad from the same start instead of adding up moves;
        // at fraction 0.5 it sits distance/2 above startY.
        final float startY = activity.getAdLayout().getY();

        ValueAnimator anim = new ValueAnimator();
        anim.setDuration(1000);
        // A single dummy value: the evaluator serves only as a per-frame callback driven by
        // fraction, and its return value is ignored.
        anim.setObjectValues(new Object());


        final ResultViewAnimator circleAnimator = new ResultViewAnimator(resultCircle, fakeCircle);
        final ResultViewAnimator textAnimator = new ResultViewAnimator(descriptionText, fakeDescriptionText);
        final ResultViewAnimator percentAnimator = new ResultViewAnimator(descriptionPercent, fakeDescriptionPercent);
        circleAnimator.prepareValues();
        textAnimator.prepareValues();
        percentAnimator.prepareValues();

        final ColorFader colorFader = new ColorFader(255, 255, 255, 0x46, 0x4b, 0x5a);

        anim.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Circle scale goes from 1 at fraction 0 to 0.425 at fraction 1.
                circleAnimator.setTransScale(1f - 0.575f * fraction);
                circleAnimator.setEvaluator(fraction);
                textAnimator.setEvaluator(fraction);
                percentAnimator.setEvaluator(fraction);

                descriptionText.setTextColor(colorFader.getEvaluatorColor(fraction));
                activity.getAdLayout().setY(startY - distance * fraction);
                // Alpha rises from 0.3 at the start to 1 at the end.
                activity.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);
                // The end is detected on the frame whose fraction is exactly 1, which the last
                // frame receives.
                if (fraction == 1f) {
                    animRunning = false;
                    animRunned = true;

                    if (saveResultListener != null) {
                        saveResultListener.onAnimEnd();
                    }
                }
                return null;
            }
        });


        anim.start();
    }

    @Override
    public void startAdAnimation() {
        // Delays the animation by 200 ms; new Handler() binds to the calling thread's looper, so
        // this must be called on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playResultAnimation();
            }
        }, 200);
    }

    @Override
    protected int calculateDisTance() {

        return ApplicationEx.getInstance().getResources().getDimensionPixelSize(R.dimen.dp230);
    }

    @Override
    public int getResultHeadHeight() {
        // Returns 0 until enable has inflated the container, and the height is meaningful only
        // after a measure pass.
        return resultContainer == null ? 0 : (resultContainer.getMeasuredHeight());
    }
}
