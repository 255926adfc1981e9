/*
 * Shows the three-row Wi-Fi result for safety, signal and speed. enable() inflates the stub once
 * and binds each row's icon, text and background, setContent() fills in the texts, and
 * startAdAnimation() reveals the rows one after another. The signal row shows the current signal
 * percent, which is raised by WifiAccelerationUtils when the stored BSSID differs from the current
 * one. The boosted network's BSSID and gain are kept in the "wifiAcceleration" preferences, which
 * SpeedTestFailedController resets. The reveal is a chain of nine short animators, and only the
 * last one notifies the AnimHookListener.
 */
package com.fentedex.netmaster.utils;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SaveResultFullActivity;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.view.AnimHookView;
import com.fentedex.netmaster.view.CheckIconBackView;

import java.util.ArrayList;
import java.util.List;

public class WifiResultController extends ResultController {
    final SaveResultFullActivity activity;
    /**
     * This stays null until enable() inflates the stub. hide() and getResultHeadHeight() check for
     * that, but startAdAnimation() uses the bound views directly, so enable() or setContent() must
     * run first.
     */
    public View allBarView;
    TextView shieldIconView;
    TextView safeTextView;
    TextView infoIconView;
    TextView improveTextView;
    TextView speedIconView;
    TextView speedTextView;
    CheckIconBackView safeBack;
    CheckIconBackView signalBack;
    CheckIconBackView speedBack;
    /**
     * Notified once, when the ninth and last reveal step ends; the base class's SaveResultListener
     * is not called by this controller.
     */
    private AnimHookView.AnimHookListener animEndListener;

    public WifiResultController(SaveResultFullActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setAnimEndListener(AnimHookView.AnimHookListener animEndListener) {
        this.animEndListener = animEndListener;
    }

    public boolean enable() {
        if (activity == null)
            return false;

        // Inflating a ViewStub replaces it in the hierarchy, so the stub can no longer be found
        // afterwards; the null check ensures the lookup and inflation happen only on the first
        // call.
        if (allBarView == null) {
            allBarView = ((ViewStub) activity.findViewById(R.id.vstub_result_allbar))
                    .inflate();
            shieldIconView = (TextView) allBarView.findViewById(R.id.shield_icon_view);
            safeTextView = (TextView) allBarView.findViewById(R.id.safe_textview);
            infoIconView = (TextView) allBarView.findViewById(R.id.infoiconview);
            improveTextView = (TextView) allBarView.findViewById(R.id.improve_textview);
            speedIconView = (TextView) allBarView.findViewById(R.id.speedIconView);
            speedTextView = (TextView) allBarView.findViewById(R.id.speed_textview);
            safeBack = (CheckIconBackView) allBarView.findViewById(R.id.safe_back);
            signalBack = (CheckIconBackView) allBarView.findViewById(R.id.signal_back);
            speedBack = (CheckIconBackView) allBarView.findViewById(R.id.speed_back);
            // Each row's background gets its own fixed state once, at inflation.
            safeBack.setState(-1);
            signalBack.setState(0);
            speedBack.setState(1);
        }
        return true;
    }

    public void hide() {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE, so the measured header
        // height does not change.
        if (allBarView != null)
            allBarView.setVisibility(View.INVISIBLE);
    }

    public void setContent(long speed) {

        if (enable()) {

            // The text stays empty when the level is 5 or below and the network is not the stored
            // one, and the signal row then shows nothing.
            String text = "";

            WifiAdmin admin = new WifiAdmin(activity);
            WifiInfo info = admin.getConnectionInfo();
            // The connection's RSSI is converted to the percent level that the checks below
            // compare.
            int level = NumberFormatUtils.levelPercent(info.getRssi());

            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                    "wifiAcceleration", activity.MODE_PRIVATE);

            // A strong signal (95 or more) or the network that was already boosted shows the plain
            // level, so a repeat result for the same network does not add the gain again; at level
            // 60 on the stored BSSID this shows 60 percent.
            if (level >= 95 || sharedPreferences.getString("KEY_BSSID", "").equals(info.getBSSID())) {
                text = NumberFormatUtils.formatNumber(activity, level) + activity.getString(R.string.percent);
            } else if (level < 95 && level > 5) {

                // For levels 6 to 94 the shown value is the level plus the gain from
                // percentLevelImprove. The BSSID and the gain are then saved, so the next result
                // for this network takes the branch above.
                text = NumberFormatUtils.formatNumber(activity,
                        level + WifiAccelerationUtils.percentLevelImprove(level)) + activity.getString(R.string.percent);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("KEY_BSSID", info.getBSSID());
                editor.putInt("improve", WifiAccelerationUtils.percentLevelImprove(level));
                // commit() writes synchronously, so the stored BSSID is in place before this
                // method returns.
                editor.commit();
            }

            improveTextView.setText("" + text);

            safeTextView.setText(R.string.wifi_safe);
            // The speed goes through NumberFormatUtils.formatSpeed, while the safety row always
            // gets the same fixed string.
            speedTextView.setText(NumberFormatUtils.formatSpeed(speed));
        }
    }

    @Override
    protected int calculateDisTance() {
        return 0;
    }

    @Override
    public void startAdAnimation() {
        // Every icon starts at scale 0 and every text fully transparent, so nothing shows until
        // its step reaches it; this happens synchronously, before the 200 ms start delay.
        shieldIconView.setScaleX(0);
        shieldIconView.setScaleY(0);
        safeTextView.setAlpha(0);

        infoIconView.setScaleX(0);
        infoIconView.setScaleY(0);
        improveTextView.setAlpha(0);

        speedIconView.setScaleX(0);
        speedIconView.setScaleY(0);
        speedTextView.setAlpha(0);

        // nine steps played one after another: each step starts the next when it ends
        List<ValueAnimator> animators = new ArrayList<>();

        // The steps come in threes, one set per row: pop the icon up to twice its size, settle it
        // back to normal, then fade in the text. Nine 150 ms steps after a 200 ms delay make the
        // whole reveal take about 1550 ms.
        for (int i = 0; i < 9; i++) {
            ValueAnimator animator = new ValueAnimator();
            // With one object value and a custom evaluator, each animator acts as a per-frame
            // callback: the evaluator sets the view properties and its null return is ignored.
            animator.setObjectValues("");
            // index is a final copy of i, because the anonymous listeners need a value that does
            // not change to find the next animator.
            final int index = i;
            switch (i) {
                case 0:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Grows the shield icon from 0 to twice its size.
                            shieldIconView.setScaleX(2 * fraction);
                            shieldIconView.setScaleY(2 * fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The next step is looked up only when this one ends; by then the loop
                            // has finished and all nine animators are in the list.
                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    break;

                case 1:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Shrinks the icon from 2 back to 1, so it overshoots and then settles
                            // at its normal size.
                            shieldIconView.setScaleX(2 - fraction);
                            shieldIconView.setScaleY(2 - fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    break;

                case 2:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Fades the safety text from transparent to opaque, which completes
                            // the first row.
                            safeTextView.setAlpha(fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    break;

                case 3:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Gives the signal row's icon the same pop as the shield.
                            infoIconView.setScaleX(2 * fraction);
                            infoIconView.setScaleY(2 * fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    break;

                case 4:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            infoIconView.setScaleX(2 - fraction);
                            infoIconView.setScaleY(2 - fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    break;

                case 5:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Fades in the signal percent text, which completes the second row.
                            improveTextView.setAlpha(fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    break;

                case 6:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Gives the speed row's icon the same pop, which starts the last row.
                            speedIconView.setScaleX(2 * fraction);
                            speedIconView.setScaleY(2 * fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {}

                        @Override
                        public void onAnimationEnd(Animator arg0) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {}

                        @Override
                        public void onAnimationRepeat(Animator arg0) {}
                    });
                    break;

                case 7:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            speedIconView.setScaleX(2 - fraction);
                            speedIconView.setScaleY(2 - fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {}

                        @Override
                        public void onAnimationEnd(Animator arg0) {

                            animators.get(index + 1).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {}

                        @Override
                        public void onAnimationRepeat(Animator arg0) {}
                    });
                    break;

                case 8:
                    animator.setDuration(150);
                    animator.setEvaluator(new TypeEvaluator() {

                        @Override
                        public Object evaluate(float fraction, Object arg1, Object arg2) {
                            // Fading in the speed text is the final step of the chain.
                            speedTextView.setAlpha(fraction);
                            return null;
                        }
                    });

                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            // This step has no successor, since index + 1 would be past the end of
                            // the list, so it reports the end of the whole chain instead.
                            if (animEndListener != null)
                                animEndListener.onHookAnimEnd();
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }
                    });
                    break;

            }
            // Adding each animator after the switch keeps its list position equal to i, which the
            // index + 1 lookups depend on.
            animators.add(animator);
        }
        // The delay applies only to the first step; each later step starts directly from the end
        // of the one before it.
        animators.get(0).setStartDelay(200);
        animators.get(0).start();
    }

    @Override
    public int getResultHeadHeight() {
        // Zero until enable() has inflated the bar.
        return allBarView == null ? 0 : allBarView.getMeasuredHeight();
    }
}
