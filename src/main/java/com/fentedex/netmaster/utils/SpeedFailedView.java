/*
 * Builds the failure screen that appears when a speed or security test fails. enable() inflates a
 * view stub once, attaches the list adapter and makes this object the action button's click
 * listener. fillView stores the failure type and target and fills the header, title, list lines
 * (from a string array) and button text for that type. onClick then reads the stored type: four
 * types open the main screen, and a site error logs a feedback event and disables the button.
 * setVisibility does nothing until the stub has been inflated.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.SaveResultActivity;

import java.util.HashMap;
import java.util.Map;

public class SpeedFailedView implements View.OnClickListener {
    final SaveResultActivity activity;
    /**
     * Null until enable() runs; setVisibility checks it.
     */
    View rootView;
    //failure type
    /** wifi为wep模式**/
    public static final int FAILEDTYPE_WEP = 1;
    /** wifi为无密码模式**/
    public static final int FAILEDTYPE_NOPASSWORD = 2;
    /** 可能已断开wifi**/
    public static final int FAILEDTYPE_DISCONNECT = 3;
    /** 测速网站故障**/
    public static final int FAILEDTYPE_SITE_ERROR = 4;
    /** 模糊错误**/
    public static final int FAILEDTYPE_ERROR = 5;

    /**
     * The failed test's target; only its url is read, when site-error feedback is logged.
     */
    SpeedTester.SpeedTestTarget failureInfo = null;
    /** 失败类型**/
    int failureType;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView title;
    private ListView contentList;
    private Button actionButton;
    private ContentAdapter adapter;

    public SpeedFailedView(SaveResultActivity activity) {
        this.activity = activity;
    }
    /** 预加载，加载布局**/
    public boolean enable() {
        if (activity == null) {
            return false;
        }
        if (rootView == null) {
            rootView = ((ViewStub) activity.findViewById(R.id.vstub_sp_failed)).inflate();
            headerTitle = (TextView) rootView.findViewById(R.id.tv_header_title);
            headerSubtitle = (TextView) rootView.findViewById(R.id.tv_header_subtitle);
            title = (TextView) rootView.findViewById(R.id.tv_title);
            contentList = (ListView) rootView.findViewById(R.id.lv_content);
            adapter = new ContentAdapter();
            contentList.setAdapter(adapter);
            actionButton = (Button) rootView.findViewById(R.id.btn_optimize);
            // This object receives the click, and onClick filters on the view id.
            actionButton.setOnClickListener(this);
        }
        return true;
    }

    /**
     * Type and info are stored before the enable() check, so onClick always sees the latest call.
     * A type outside 1 to 5 matches no case and leaves the previous texts in place.
     */
    public void fillView(int fullType, SpeedTester.SpeedTestTarget speedInfo) {
        this.failureType = fullType;
        this.failureInfo = speedInfo;
        if (!enable()) {
            return;
        }

        switch (fullType) {
            // The WEP and no-password cases share the security header title and action text, and
            // differ only in subtitle, title and list.
            case FAILEDTYPE_WEP:
                headerTitle.setText(R.string.security_spfailed_header_title);
                headerSubtitle.setText(R.string.security_wep_failed_header_subtitle);
                title.setText(R.string.security_wep_failed_title);
                adapter.setData(R.array.security_wep_failed_content);
                // The adapter's array is replaced, so the ListView must be told to query the count
                // and rows again.
                adapter.notifyDataSetChanged();
                actionButton.setText(R.string.security_spfailed_action);
                break;

            case FAILEDTYPE_NOPASSWORD:
                headerTitle.setText(R.string.security_spfailed_header_title);
                headerSubtitle.setText(R.string.security_nopswd_failed_header_subtitle);
                title.setText(R.string.security_nopswd_failed_title);
                adapter.setData(R.array.security_nopswd_failed_content);
                adapter.notifyDataSetChanged();
                actionButton.setText(R.string.security_spfailed_action);
                break;

            // Each of the three speed-test cases uses the speed-test header title with its own
            // subtitle, title, list and button text.
            case FAILEDTYPE_DISCONNECT:
                headerTitle.setText(R.string.speedtest_spfailed_header_title);
                headerSubtitle.setText(R.string.speedtest_disconnect_spfailed_header_subtitle);
                title.setText(R.string.speedtest_disconnect_spfailed_title);
                adapter.setData(R.array.speedtest_disconnect_spfailed_content);
                adapter.notifyDataSetChanged();
                actionButton.setText(R.string.speedtest_disconnect_spfailed_action);
                break;

            case FAILEDTYPE_SITE_ERROR:
                headerTitle.setText(R.string.speedtest_spfailed_header_title);
                headerSubtitle.setText(R.string.speedtest_site_error_spfailed_header_subtitle);
                title.setText(R.string.speedtest_site_error_spfailed_title);
                adapter.setData(R.array.speedtest_site_error_spfailed_content);
                adapter.notifyDataSetChanged();
                actionButton.setText(R.string.speedtest_feedback_spfailed_action);
                break;

            case FAILEDTYPE_ERROR:
                headerTitle.setText(R.string.speedtest_spfailed_header_title);
                headerSubtitle.setText(R.string.speedtest_error_spfailed_header_subtitle);
                title.setText(R.string.speedtest_error_spfailed_title);
                adapter.setData(R.array.speedtest_error_spfailed_content);
                adapter.notifyDataSetChanged();
                actionButton.setText(R.string.speedtest_error_spfailed_action);
                break;
        }
    }

    /**
     * Takes View visibility constants such as View.GONE.
     */
    public void setVisibility(int v) {
        if (rootView != null) {
            rootView.setVisibility(v);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_optimize:
                switch (failureType) {
                    case FAILEDTYPE_DISCONNECT://可能已断开wifi，点击按钮到主界面
                    case FAILEDTYPE_WEP:
                    case FAILEDTYPE_NOPASSWORD:
                    case FAILEDTYPE_ERROR:
                        // A finishing activity launches nothing.
                        if (activity.isFinishing()) {
                            break;
                        }
                        // Opens the main screen, passing 2.
                        ActivityLauncher.toMain(activity, 2);
                        activity.isFinishing();
                        break;
                    case FAILEDTYPE_SITE_ERROR://测速网站故障，点击按钮反馈测速站点
                        Map<String, String> valueMap = new HashMap<>();
                        // Uses a fixed placeholder text when no target was stored.
                        valueMap.put("Feedback speed site", failureInfo != null ? failureInfo.url : "speedInfo for failure");
                        FlurryAgent.logEvent("结果页面--反馈测速站点",valueMap);
                        // The button is disabled so feedback is logged once per view, and the
                        // toast confirms it.
                        actionButton.setEnabled(false);
                        Toast.makeText(activity, R.string.speedtest_feedback_spfailed_action_success, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    /** 结果页面下放内容ListView**/
    class ContentAdapter extends BaseAdapter {
        /**
         * Null until setData(); getCount then returns 0 and no rows are built.
         */
        String[] contents = null;
        final LayoutInflater inflater;

        public ContentAdapter() {
            inflater = (LayoutInflater) SpeedFailedView.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Takes a string-array resource id and loads the whole array at once.
         */
        public void setData(int stringArray) {
            this.contents = SpeedFailedView.this.activity.getResources().getStringArray(stringArray);
        }

        @Override
        public int getCount() {
            return contents != null ? contents.length : 0;
        }

        /**
         * Rows are built from the position alone, so item and id lookups are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only their text is replaced.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_save_result_spfailed, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_content);
            tv.setText(contents[position]);
            return convertView;
        }
    }
}
