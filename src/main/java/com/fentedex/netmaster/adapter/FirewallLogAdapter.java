/*
 * Shows firewall block logs as app rows and group header rows, plus one optional native ad row.
 * setData and addData fill the log list. When initAd's loader reports an ad from either network,
 * its container goes into headerViews and is shown at list position 1, which shifts later logs
 * down by one. App rows have a stop button whose click goes to an OnStopAppListener, and
 * changeAppState redraws the rows and then asks that listener to clean its data.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.FontIconView;

import java.util.ArrayList;
import java.util.List;

public class FirewallLogAdapter extends BaseAdapter {
    /**
     * The ad type is 0 and the others are 1 and 2, so all three stay within 0 to
     * getViewTypeCount()-1, the range the list view's recycler requires.
     */
    private final static int ITEM_TYPE_APP = 1;
    private final static int ITEM_TYPE_HEADER = 2;
    private final static int ITEM_TYPE_AD = 0;

    /**
     * Holds at most one view, the ad container, because both load callbacks check contains before
     * adding.
     */
    private final List<ViewGroup> headerViews = new ArrayList<ViewGroup>();
    private List<NetControlInfo> logs = new ArrayList<NetControlInfo>();
    private PackageManager packageManager;
    private Activity activity;
    private OnStopAppListener stopAppListener;


    /**
     * Neither setData nor addData calls notifyDataSetChanged, so the caller has to.
     */
    public void setData(List<NetControlInfo> logs) {
        this.logs.clear();
        addData(logs);
    }

    public void addData(List<NetControlInfo> infos) {
        if (infos != null)
            logs.addAll(infos);
    }

    public FirewallLogAdapter(Activity act) {
        this.activity = act;
    }

    @Override
    public int getCount() {
        // Logs plus one row per header; for example, 3 logs and a loaded ad give 4 rows. With no
        // logs the count is 0 even when an ad has loaded, so the ad never shows alone.
        return logs.isEmpty() ? 0 : logs.size() + headerViews.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }


    /**
     * 当getViewType中有位置变化时，需要重写getItemViewType
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // With an ad, position 1 is the ad, position 0 stays log 0, and any position n above 1
        // shows log n-1. For example, with 3 logs: 0 is log 0, 1 is the ad, 2 is log 1 and 3 is
        // log 2. Without an ad, position and log index match. The log's isGroup flag picks a
        // header row or an app row.
        int logIndex = position;
        if (headerViews.size() > 0 && position > 1) {
            logIndex = position - 1;
        }
        return headerViews.size() > 0 && position == 1 ? ITEM_TYPE_AD : (logs.get(logIndex).isGroup ? ITEM_TYPE_HEADER : ITEM_TYPE_APP);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        int type = getItemViewType(pos);
        View view = null;
        if (type == ITEM_TYPE_AD) {
            // The ad row always returns the same container and ignores convertView.
            view = headerViews.get(0);
        } else {
            // A convertView is reused as it is. The list view only passes back a view of this
            // row's type, so its tag holds the matching holder.
            if (convertView == null) {
                switch (type) {
                    case ITEM_TYPE_APP:
                        view = LayoutInflater.from(activity).inflate(R.layout.item_firewall_protect_log, parent, false);
                        view.setTag(new LogViewHolder(view));
                        break;
                    case ITEM_TYPE_HEADER:
                        view = LayoutInflater.from(activity).inflate(R.layout.item_firewall_protect_log_header, parent, false);
                        view.setTag(new HeaderViewHolder(view));
                        break;
                }
            } else {
                view = convertView;
            }

            // Repeats the index mapping of getItemViewType for the data lookup.
            int realPos = headerViews.size() > 0 ? (pos == 0 ? pos : (pos - 1)) : pos;
            switch (type) {
                case ITEM_TYPE_APP:
                    LogViewHolder holder = (LogViewHolder) view.getTag();
                    // The package manager is fetched on first use by an app row and kept for later
                    // binds.
                    if (packageManager == null)
                        packageManager = activity.getPackageManager();
                    holder.fillView(logs.get(realPos), packageManager);
                    break;
                case ITEM_TYPE_HEADER:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) view.getTag();
                    headerViewHolder.fillView(logs.get(realPos));
                    break;
                case ITEM_TYPE_AD:
                    break;
            }
            return view;

        }
        return view;
    }


    public class HeaderViewHolder {
        FontIconView iconView;
        TextView titleText;
        TextView contentText;


        public HeaderViewHolder(View view) {
            iconView = (FontIconView) view.findViewById(R.id.iv_img);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            contentText = (TextView) view.findViewById(R.id.tv_content);
        }

        public void fillView(NetControlInfo log) {
            // groupType 0 is the latest-block header; any other value is the total header.
            if (log.groupType == 0) {
                iconView.setBackgroundResource(R.drawable.shape_pink_circle);
                titleText.setText(activity.getResources().getString(R.string.firewall_log_header_last));
            } else {
                iconView.setBackgroundResource(R.drawable.shape_blue_circle);
                titleText.setText(activity.getResources().getString(R.string.firewall_log_header_total));
            }
            // The header text is an HTML string resource filled with the group's child count and
            // block count.
            contentText.setText(Html.fromHtml(activity.getResources().getString(R.string.firewall_log_header_content, log.childCount, log.getBlockcount())));
        }


    }

    public class LogViewHolder {
        ImageView icon;
        TextView blockCountText;
        TextView label;
        TextView stopButton;

        public LogViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            label = (TextView) view.findViewById(R.id.tv_label);
            blockCountText = (TextView) view.findViewById(R.id.tv_block_count);
            stopButton = (TextView) view.findViewById(R.id.tv_app_stop);
        }


        /**
         * The icon loads only when a package manager is given. The label, the HTML block count and
         * the running state are set on every bind.
         */
        public void fillView(final NetControlInfo log, PackageManager packageManager) {
            if (packageManager != null) {
                AppIconLoader.setImage(log.getPkgname(), packageManager, icon);
            }
            label.setText(log.appName);
            blockCountText.setText(Html.fromHtml(activity.getString(R.string.firewall_log_item_block_count, log.getBlockcount())));

            initAppState(log);

            // A new listener is set on each bind so that a recycled row stops the app it currently
            // shows. setOnStopAppListener must have been called before the button is tapped.
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("防火墙保护日志---点击停止按钮");
                    stopAppListener.stopApp(log);
                }
            });
        }

        /**
         * The running state is read only at bind time, so the button changes only when rows are
         * rebound, for example through changeAppState.
         */
        public void initAppState(NetControlInfo log) {
            //触发防火墙的app运行时才显示停止按钮，不运行的显示已停止按钮
            if (activity != null && NumberFormatUtils.isAppRunning(activity, log.getPkgname())) {
                stopButton.setText(activity.getResources().getString(R.string.stop_app));
                stopButton.setBackgroundResource(R.drawable.shape_green_bg);
                stopButton.setEnabled(true);
            } else {
                stopButton.setBackgroundResource(R.drawable.shape_gray3_bg);
                stopButton.setText(activity.getResources().getString(R.string.stopped_app));
                stopButton.setEnabled(false);
            }
        }
    }

    /**
     * Redraws the rows, which re-runs initAppState on each bound app row, then lets the listener
     * clean its data if one is set.
     */
    public void changeAppState() {
        notifyDataSetChanged();

        if (stopAppListener != null) {
            stopAppListener.cleanData();
        }
    }

    public void setOnStopAppListener(OnStopAppListener listener) {
        this.stopAppListener = listener;
    }

    public interface OnStopAppListener {
        void stopApp(NetControlInfo log);

        void cleanData();
    }


    private NativeAdLoader2 adManager;
    private ViewGroup adContainer;

    /**
     * Configures the loader with the activity, small-image mode, the ad id group and one layout
     * per ad format, gives it a new container as its root view, and starts loading. refreshAD does
     * nothing until this has run.
     */
    public void initAd() {
        adManager = new NativeAdLoader2();
        adManager.activity = activity;
        adManager.showBigImage = false;

        AdIdConfig.setAdId(adManager, "HOTSPOT");
        adManager.fbAdLayoutId = R.layout.facebook_listview_2lines_ad;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install;

        adContainer = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_ad, null);
        adManager.rootView = adContainer;
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
                // Each network's callback adds the container only once and redraws so the ad row
                // appears at position 1. Failures leave headerViews untouched, so the list shows
                // logs only.
                if (!headerViews.contains(adContainer)) {
                    headerViews.add(adContainer);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onAdmobFailed(int errorCode) {

            }

            @Override
            public void onFbLoaded() {
                if (!headerViews.contains(adContainer)) {
                    headerViews.add(adContainer);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onFbFailed(int errorCode) {

            }
        });

        adManager.initAd();
    }

    public void refreshAD() {
        if (adManager != null)
            adManager.refreshAd();
    }
}
