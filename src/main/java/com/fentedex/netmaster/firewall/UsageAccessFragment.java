/*
 * On Android M and later, asks once per fragment instance for usage-stats access by showing
 * FirewallAccessDialog, and starts a traffic refresh once access is found granted.
 * checkUsageAccessPermissionMessage posts to a background handler thread whose messages run the
 * hint check, and the dialog itself is shown on the UI thread. checkUsageAccessState runs on every
 * resume and acts only after the hint was shown and access has been granted. It then shows a
 * loading dialog for three seconds and posts updated traffic totals.
 */
package com.fentedex.netmaster.firewall;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.dialog.FirewallAccessDialog;
import com.fentedex.netmaster.dialog.LoadingDialog;
import com.fentedex.netmaster.eventbus.message.EventRepeatingTask;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.RefreshTimeHelper;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.handler.MessageTimeThread;

public class UsageAccessFragment extends Fragment {

    private SharedPreferences prefs;
    /**
     * hintPending is true from the moment the hint is shown until access is seen granted;
     * hintShown never resets, so the hint appears at most once per instance.
     */
    private boolean hintPending = false;
    private boolean hintShown = false;
    private Handler handler;
    private LoadingDialog loadingDialog;
    private Runnable dismissTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("com.powerwifi_pref", 8);
        initHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUsageAccessState();
    }

    private void initHandler() {
        // Any message delivered to this thread runs the hint check, whatever its content.
        MessageTimeThread thread = new MessageTimeThread("BaseFragmentHandler") {
            @Override
            public boolean handleMessage(Message msg) {
                checkUasgeAccessPermissionHint();
                return super.handleMessage(msg);
            }
        };
        thread.start();
        handler = new Handler(thread.getLooper(), thread);
    }

    public void checkUsageAccessPermissionMessage() {
        if (handler != null)
            handler.sendEmptyMessage(0);
    }

    protected boolean isRequestUsageAccessPermission() {
        if (!hintShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                return !SmartLockUtils.isUsageStatsPermissionGranted(getActivity(), true);
            }
        }

        return false;
    }

    protected void checkUasgeAccessPermissionHint() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The dialog is built on the UI thread through runOnUiThread, while the analytics
            // event and both flags are set right away on the handler thread.
            if (isRequestUsageAccessPermission()&&NetworkUtils.isSimNormal(getActivity())) {
                final Activity activity = getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            new FirewallAccessDialog(activity).show();
                        }
                    }
                });
                FlurryAgent.logEvent("UsageAccess提示框_显示");
                hintPending = true;
                hintShown = true;
            }
        }

    }

    protected void checkUsageAccessState() {

        // Acts only after a hint was shown; a granted permission then clears hintPending, so the
        // follow-up runs only once.
        if (getActivity() != null && !getActivity().isFinishing() && hintPending) {
            if (SmartLockUtils.isUsageStatsPermissionGranted(getActivity(), true)) {
                hintPending = false;
                FlurryAgent.logEvent("UsageAccess提示框_点击");
                StickyEventMessage.postRemote(new EventRepeatingTask(), false);
                showLoadingDialog();
                if (prefs != null) {
                    RefreshTimeHelper.initRefreshTime(prefs);
                    getTodayMonthMobileFlow();
                }
            }
        }
    }

    protected void getTodayMonthMobileFlow() {
        if (getActivity() != null && !getActivity().isFinishing() && prefs != null) {
            long currentRefreshTime = System.currentTimeMillis();
            // Refreshes only if more than 300000 ms (five minutes) have passed since the stored
            // refresh time, and stores the new time before querying. The three results are posted
            // in index order 0, 1, 2.
            if (currentRefreshTime - RefreshTimeHelper.getLastRefreshTime(prefs) > 300000) {
                RefreshTimeHelper.setCurrentRefreshTime(prefs);

                Long[] result = TrafficManager.getInstance(getActivity()).getTodayWeekMonthMobileFlowValue(getActivity());
                de.greenrobot.event.EventBus.getDefault().post(new EventTodayWeekMonthFolw(result[0], result[1], result[2]));
            }
        }
    }

    private void showLoadingDialog() {
        // The loading dialog is created once and reused, and each call posts a new dismiss task to
        // the background handler to run 3000 ms later.
        if (getActivity() != null && !getActivity().isFinishing() && loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setLoadingText(R.string.update_traffic_des);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        dismissTask = new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        };

        handler.postDelayed(dismissTask, 3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all pending messages and callbacks, including an undelivered dismiss task,
        // before quitting the looper lets the background thread end.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
    }
}
