/*
 * Shows the boost result header inside a SaveResultFullActivity. enable() inflates the view stub
 * once and binds the real views along with "fake" target views, and the setContent overloads fill
 * in the description texts. startAdAnimation() then runs a one-shot animation 200 ms later, which
 * moves each real view toward its fake counterpart through ResultViewAnimator, shrinks the circle
 * and fades the text colour. It also slides the ad layout up, during that animation when there are
 * cards and in a second animation when there are none, and finally reports the end to the
 * SaveResultListener. The inherited animRunning and animRunned flags keep that animation from
 * running twice.
 */
package com.fentedex.netmaster.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SaveResultFullActivity;
import com.fentedex.netmaster.view.AnimHookView;

public class BoostResultController extends ResultController {
    private SaveResultFullActivity activity;
    ViewGroup boostView;

    AnimHookView circleView;
    TextView descriptionText;
    TextView descriptionPercent;

    View circleFakeView;
    View descriptionTextFake;
    View descriptionPercentFake;
    boolean shifted = false;
    /**
     * When true, enable() also builds a WaitAnimController over the circle and both texts, which
     * gives the base class's startWaitAnim() something to run.
     */
    protected boolean withWaitAnim = true;

    public BoostResultController(SaveResultFullActivity activity, boolean withWaitAnim) {
        super(activity);
        this.activity = activity;
        this.withWaitAnim = withWaitAnim;
    }

    public boolean enable() {
        if (activity == null)
            return false;

        // A stub can be inflated only once, and the null check makes repeated enable() calls
        // harmless; every setContent overload calls it first.
        if (boostView == null) {
            boostView = (ViewGroup) ((ViewStub) activity.findViewById(R.id.vstub_result_boost))
                    .inflate();

            circleView = (AnimHookView) boostView.findViewById(R.id.boost_result_circle);
            descriptionText = (TextView) boostView.findViewById(R.id.description_text);
            descriptionPercent = (TextView) boostView.findViewById(R.id.description_percent);

            circleFakeView = boostView.findViewById(R.id.boost_result_circle_fake);
            descriptionTextFake = boostView.findViewById(R.id.description_text_fake);
            descriptionPercentFake = boostView.findViewById(R.id.description_percent_fake);

            if (withWaitAnim)
                waitAnim = new WaitAnimController(activity, circleView, new View[]{
                        descriptionText, descriptionPercent}, null);
        }
        return true;
    }

    /**
     * Type 3 shows the improvement computed from speed, and type 1 shows a fixed 100 percent; any
     * other type leaves both texts unchanged.
     */
    public void setContent(int type, long speed) {
        if (enable()) {
            switch (type) {

                case 3:
                    descriptionText.setText(R.string.speed_boost_result_optimized);
                    descriptionPercent.setText(NumberFormatUtils.formatNumber(activity, NumberFormatUtils.computeSpeedimprove(speed)) + activity.getString(R.string.percent));
                    break;
                case 1:
                    descriptionText.setText(R.string.speed_boost_result_perfect);
                    descriptionPercent.setText(NumberFormatUtils.formatNumber(activity, 100.0f)
                            + activity.getString(R.string.percent));
                    break;
            }
        }
    }

    /**
     * Overload resolution decides which method runs: a long argument selects this one, while an
     * int argument selects setContent(int) below. p_percent becomes the argument of the
     * wifi_signals format string.
     */
    public void setContent(long p_percent) {
        if (enable()) {
            descriptionText.setText(R.string.speed_boost_result_optimized);
            descriptionPercent.setText(activity.getString(R.string.wifi_signals,
                    p_percent));
        }
    }

    public void setContent(int encrptyType) {
        if (enable()) {
            descriptionText.setText(R.string.save_result_speed_boost_title);
            descriptionPercent.setText(String.format("%d", encrptyType));
        }
    }

    @Override
    public void startAdAnimation() {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                runBoostAnimation();
            }
        }, 200);
    }

    @Override
    public int getResultHeadHeight() {
        return boostView == null ? 0 : boostView.getMeasuredHeight();
    }

    @Override
    protected int calculateDisTance() {
        Resources res = context.getResources();
        return res.getDimensionPixelSize(R.dimen.dp235);
    }

    private void runBoostAnimation() {
        // Both flags block a second start, whether an animation is in progress or already
        // finished; boostView stays null until enable() has run.
        if (activity == null || boostView == null || animRunned || animRunning)
            return;
        animRunning = true;

        circleView.hideCircle();

        final View adLayout = activity.getAdLayout();
        // The ad layout is first pushed down by the minimum content height and then travels back
        // by distance plus that height, so it ends distance pixels above where it began. For
        // example, a y of 500, a minimum height of 100 and a distance of 300 give a start of 600,
        // a travel of 400 and an end of 200.
        final float startY = adLayout.getY() + activity.getMinContentHeight();
        final int travel = distance + activity.getMinContentHeight();

        adLayout.setY(startY);
        if (hasCards)
            activity.showCards();

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(hasCards ? 1000l : 800l);
        // With one object value and a custom evaluator, the animator acts as a per-frame callback:
        // the fraction drives every view and the evaluator's return value is ignored.
        animator.setObjectValues(new Object());

        final ResultViewAnimator circleAnim = new ResultViewAnimator(circleView, circleFakeView);
        final ResultViewAnimator textAnim = new ResultViewAnimator(descriptionText,
                descriptionTextFake);
        final ResultViewAnimator percentAnim = new ResultViewAnimator(descriptionPercent,
                descriptionPercentFake);

        circleAnim.prepareValues();
        textAnim.prepareValues();
        percentAnim.prepareValues();

        final ColorFader colorFader = new ColorFader(255, 255, 255, 70, 75, 90);

        animator.setEvaluator(new TypeEvaluator() {

            @Override
            public Object evaluate(float fraction, Object arg1, Object arg2) {
                // The circle scales from 1 down to 0.425 as the fraction goes from 0 to 1.
                circleAnim.setTransScale(1 - 0.575f * fraction);
                circleAnim.setEvaluator(fraction);
                textAnim.setEvaluator(fraction);
                percentAnim.setEvaluator(fraction);
                descriptionText.setTextColor(colorFader.getEvaluatorColor(fraction));
                if (hasCards)
                    activity.getAdLayout().setY(startY - travel * fraction);
                activity.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);

                // This relies on the last frame delivering a fraction of exactly 1, and it is the
                // only place where the animation finishes or hands off to the delayed slide.
                if (fraction == 1) {
                    if (hasCards)
                        finishAnimation();
                    else
                        delayedSlideAnimation(startY, travel);
                }
                return null;
            }
        });

        animator.start();
    }

    private void delayedSlideAnimation(final float startY, final float travel) {

        if (activity == null)
            return;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                final View adLayout = activity.getAdLayout();
                View tmpAdView = activity.getAdView();
                if (tmpAdView != null)
                tmpAdView.setVisibility(View.VISIBLE);
                ValueAnimator animator = new ValueAnimator();
                animator.setDuration(1000);
                animator.setObjectValues(new Object());

                animator.setEvaluator(new TypeEvaluator() {

                    @Override
                    public Object evaluate(float fraction, Object arg1, Object arg2) {
                        // The slide reuses the first animation's startY and travel, so the layout
                        // again ends distance pixels above its original y.
                        adLayout.setY(startY - travel * fraction);
                        if (fraction == 1)
                            finishAnimation();
                        return null;
                    }
                });
                animator.start();
            }
        }, 200);
    }

    private void finishAnimation() {
        // Once animRunned is set, the guard in runBoostAnimation rejects every later start.
        animRunning = false;
        animRunned = true;

        if (saveResultListener != null)
            saveResultListener.onAnimEnd();
    }

    public void onResume(int p_percent) {

        // measure(0, 0) passes an UNSPECIFIED spec, so the percent text reports its natural width
        // even before layout has happened.
        descriptionPercent.measure(0, 0);
        descriptionText.measure(0, 0);

        // A zero width or a zero percent leaves both views where they are.
        if (descriptionPercent.getMeasuredWidth() == 0)
            return;

        if (p_percent == 0)
            return;

        // shifted limits the shift to one time, because each resume would otherwise move both
        // views further left; a percent width of 80 px moves both views 40 px left.
        if (!shifted) {
            shifted = true;
            descriptionText.setX(descriptionText.getX()
                    - descriptionPercent.getMeasuredWidth() / 2);
            descriptionPercent.setX(descriptionPercent.getX()
                    - descriptionPercent.getMeasuredWidth() / 2);
        }

    }
}
