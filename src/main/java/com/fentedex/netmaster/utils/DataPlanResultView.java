/*
 * Shows the result header after a data-plan or firewall setting is saved, then animates it into a
 * compact form while sliding the ad and share views up. enable() inflates a view stub once and
 * caches each real view together with a matching "fake" view. Each setContent method calls
 * enable() first and then fills the success line and the two item lines. startAdAnimation waits
 * 200 ms and then runs a one-second animation that pairs each real view with its fake in a
 * ResultViewAnimator. The share animation is cancelled at the start and restarted when the
 * fraction reaches 1; animRunning, distance and context are inherited from ResultController.
 */
package com.fentedex.netmaster.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SaveResultActivity;

public class DataPlanResultView extends ResultController {
    /**
     * Width budget for the texts: runAnimation caps text width at this value minus an 8dp margin
     * minus the success text's targetX.
     */
    final int maxWidth;
    final SaveResultActivity activity;
    private View hookView;
    private View itemOneLayout;
    private View itemTwoLayout;
    private TextView successText;
    private TextView itemOneText;
    private TextView itemTwoText;
    ViewGroup container;
    /**
     * Fake views are only looked up here; runAnimation pairs each one with its real counterpart.
     */
    private View hookViewFake;
    private View successTextFake;
    private View itemOneLayoutFake;
    private View itemTwoLayoutFake;

    public DataPlanResultView(SaveResultActivity activity, int maxWidth) {
        super(activity);
        this.maxWidth = maxWidth;
        this.activity = activity;
    }

    /**
     * Returns false only when activity is null, so the callers then skip filling text. A ViewStub
     * can be inflated only once, so caching container is what lets repeated calls reuse the same
     * views instead of inflating again.
     */
    public boolean enable() {
        if (activity == null) return false;
        if (container == null) {
            container = (ViewGroup) ((ViewStub) activity.findViewById(R.id.vstub_data_plan)).inflate();
            hookView = container.findViewById(R.id.hook_view);
            // Pivot at the top-left corner, so scaling the hook in runAnimation shrinks it toward
            // that corner.
            hookView.setPivotX(0);
            hookView.setPivotY(0);
            successText = (TextView) container.findViewById(R.id.tv_data_plan_success);
            itemOneLayout = container.findViewById(R.id.ll_data_plan_item_one);
            itemTwoLayout = container.findViewById(R.id.ll_data_plan_item_two);
            itemOneText = (TextView) container.findViewById(R.id.tv_data_plan_item_one);
            itemTwoText = (TextView) container.findViewById(R.id.tv_data_plan_item_two);
            hookViewFake = container.findViewById(R.id.hook_view_fake);
            successTextFake = container.findViewById(R.id.tv_data_plan_success_fake);
            itemOneLayoutFake = container.findViewById(R.id.ll_data_plan_item_one_fake);
            itemTwoLayoutFake = container.findViewById(R.id.ll_data_plan_item_two_fake);
        }
        return true;
    }

    /**
     * A totalData of -1 means the plan was removed and selects the removal and closed texts. Any
     * other value, 0 included, is formatted as a size into the success string, which is then
     * parsed as HTML.
     */
    public void setContentDataPlan(long totalData) {
        if (enable()) {
            if (totalData == -1) {
                successText.setText(activity.getResources().getString(R.string.data_plan_remove));
                itemOneText.setText(activity.getResources().getString(R.string.data_plan_monitor_close));
                itemTwoText.setText(activity.getResources().getString(R.string.data_plan_alarms_close));
            } else {
                successText.setText(Html.fromHtml(activity.getResources().getString(R.string.data_plan_set_success, FileSizeUtils.formatFileSizeDataPlan(activity, totalData))));
                itemOneText.setText(activity.getResources().getString(R.string.data_plan_monitor_open));
                itemTwoText.setText(activity.getResources().getString(R.string.data_plan_alarms_open));
            }
        }
    }

    /**
     * isOpen picks between the open and the close set of three strings.
     */
    public void setContentFirewall(boolean isOpen) {
        if (enable()) {
            if (isOpen) {
                successText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_success));
                itemOneText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_monitor));
                itemTwoText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_));
            } else {
                successText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_success));
                itemOneText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_monitor));
                itemTwoText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_));
            }
        }
    }

    /**
     * Always uses the same three recommendation strings and has no variants.
     */
    public void setContentFirewallRecommend() {
        if (enable()) {
            successText.setText(activity.getResources().getString(R.string.firewall_recommend_result_title));
            itemOneText.setText(activity.getResources().getString(R.string.firewall_recommend_result_add_stop_list));
            itemTwoText.setText(activity.getResources().getString(R.string.firewall_recommend_result_opem_stop));
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, normally the UI thread.
     */
    @Override
    public void startAdAnimation() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                runAnimation();
            }

        }, 200);
    }

    /**
     * Returns 0 before enable() has inflated the stub; the measured height is meaningful only
     * after a layout pass.
     */
    @Override
    public int getResultHeadHeight() {
        if (container == null)
            return 0;

        return container.getMeasuredHeight();
    }

    @Override
    protected int calculateDisTance() {
        Resources resources = context.getResources();
        return resources.getDimensionPixelSize(R.dimen.dp82);
    }

    private void runAnimation() {
        if (activity == null || container == null) {
            return;
        }
        animRunning = true;
        // The start positions are captured once, so each frame sets an absolute Y from a fixed
        // origin rather than adding to the previous frame.
        final float saveY = activity.getAdLayout().getY();
        final float laterY = activity.getPariseShareView().getY();
        activity.cancelPariseShareAnim();
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        // A single dummy value: the evaluator serves only as a per-frame callback, and its return
        // value is ignored.
        animator.setObjectValues(new Object());
        // 动画辅助类
        final ResultViewAnimator hookAnimator = new ResultViewAnimator(hookView, hookViewFake);
        final ResultViewAnimator successAnimator = new ResultViewAnimator(successText, successTextFake);
        final ResultViewAnimator itemOneAnimator = new ResultViewAnimator(itemOneLayout, itemOneLayoutFake);
        final ResultViewAnimator itemTwoAnimator = new ResultViewAnimator(itemTwoLayout, itemTwoLayoutFake);
        // 准备动画初始值
        hookAnimator.prepareValues();
        successAnimator.prepareValues();
        itemOneAnimator.prepareValues();
        itemTwoAnimator.prepareValues();
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.dp8);
        // prepareValues() must run first because targetX is read here. Example: maxWidth 1080,
        // margin 24 px, targetX 200 gives a maxX of 856.
        final int maxX = (int) (this.maxWidth - margin - successAnimator.targetX);
        successText.setMaxWidth(maxX);
        successText.setMaxLines(2);
        successText.setGravity(Gravity.CENTER_VERTICAL);
        itemOneText.setMaxWidth(maxX);
        itemOneText.setMaxLines(3);
        itemOneText.setGravity(Gravity.CENTER_VERTICAL);
        itemTwoText.setMaxWidth(maxX);
        itemTwoText.setMaxLines(3);
        itemTwoText.setGravity(Gravity.CENTER_VERTICAL);
        // The hook scale runs from 1 down to 1 - 0.42857143, about 0.571, at fraction 1.
        final float sr = 0.42857143F;
        animator.setEvaluator(new TypeEvaluator() {
            public Object evaluate(float fraction, Object startValue,
                                   Object endValue) {
                LogUtils.error("TAG", "0.42857143");
                hookAnimator.setTransScale(1f - sr * fraction);
                hookAnimator.setEvaluator(fraction);
                successAnimator.setEvaluator(fraction);
                itemOneAnimator.setEvaluator(fraction);
                itemTwoAnimator.setEvaluator(fraction);

                // 广告和分享视图随动画上移
                activity.getAdLayout().setY(saveY - distance * fraction);
                activity.getPariseShareView().setY(laterY - distance * fraction);

                // The last frame arrives with fraction exactly 1, which clears animRunning and
                // restarts the share animation.
                if (fraction == 1) {
                    animRunning = false;
                    activity.startPariseShareAnim();
                }
                return null;
            }
        });
        animator.start();
    }


}
