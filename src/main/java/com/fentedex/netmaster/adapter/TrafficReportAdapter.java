/*
 * Feeds a list of daily and weekly mobile-data reports into an Android list view, and can insert
 * one special header row at position 1. getCount asks getHeaderType which header applies (firewall
 * prompt, data-plan prompt or a loaded native ad) and records in headerShown whether that row is
 * present. getView uses that flag to map list positions back to report indexes. Report rows are
 * recycled through a ViewHolder and filled with up to three top apps per report, while header rows
 * come from createSpecialView. The firewall list passed in is edited in place when a switch is
 * toggled, and initAd must run before refreshAD.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.DataUsageReportActivity;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.DailyTrafficBean;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.ToastUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.view.CircleProgress;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.HistogramView;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量报表Adapter
 */
public class TrafficReportAdapter extends BaseAdapter {

    /**
     * The hosting screen; it supplies resources, the package manager and the VPN and SIM state
     * flags that pick the row layout, the header type and whether firewall switches are shown.
     */
    private DataUsageReportActivity activity;
    private List<DailyTrafficBean> reports;
    private FirewallPolicyManager trafficManager;
    /**
     * A value of -1 selects the data-plan header (type 2) when the SIM is normal, keeps
     * setFlowColor on its fixed threshold, and blocks refreshAD.
     */
    private long totalDataFlow = 0;
    /**
     * Created only by initAd; refreshAD calls into it without a null check, so initAd has to be
     * called first.
     */
    private NativeAdLoader2 nativeAdLoader;
    /**
     * Root view the ad loader renders into; this same instance is what the load callbacks put into
     * adViews.
     */
    private ViewGroup adView;
    /**
     * Loaded ad views; a non-empty list makes header type 3 available, and createSpecialView only
     * ever shows the first element.
     */
    private final List<ViewGroup> adViews = new ArrayList<ViewGroup>();

    /**
     * Caches the child views of one report row so a recycled row skips the findViewById lookups;
     * the One/Two/Three fields hold the top three apps of a daily row, and the app fields hold the
     * top three of a weekly row.
     */
    private class ViewHolder {
        TextView date;
        LinearLayout checkDetail;
        TextView todayPrompt;
        TextView totalFlow;
        TextView noAppData;
        TextView unit;
        View lines;
        LinearLayout dayData;
        LinearLayout weekData;

        View itemOne;
        View itemTwo;
        View itemThree;
        View powerBoostButton;
        ImageView iconOne;
        ImageView iconTwo;
        ImageView iconThree;
        TextView nameOne;
        TextView flowSizeOne;
        TextView numberOne;
        TextView nameTwo;
        TextView flowSizeTwo;
        TextView numberTwo;
        TextView nameThree;
        TextView flowSizeThree;
        TextView numberThree;
        TextView weekTotalFlow;
        TextView weekUnit;
        ImageView firewallSwitchOne;
        ImageView firewallSwitchTwo;
        ImageView firewallSwitchThree;
        TextView firewallStateOne;
        TextView firewallStateTwo;
        TextView firewallStateThree;


        // For Week Data
        CircleProgress circleProgress;
        HistogramView histogramView;

        View appOne;
        ImageView appIconOne;
        TextView appFlowOne;
        View appTwo;
        ImageView appIconTwo;
        TextView appFlowTwo;
        View appThree;
        ImageView appIconThree;
        TextView appFlowThree;
    }


    /**
     * Taken in the constructor from the activity's layout inflater service and used for report
     * rows and header rows alike.
     */
    final LayoutInflater inflater;

    /**
     * Row layout for reports; the constructor switches it to the layout with firewall switches
     * when the VPN is enabled, and it is not changed afterwards.
     */
    private int itemLayoutRes = R.layout.item_traffic_report_no_fairewall;

    /**
     * True when the last getCount call counted a header row; getView uses it to shift positions
     * after the header, and notifyDataSetChanged clears it.
     */
    private boolean headerShown = false;

    /**
     * Package names currently restricted; the switch listeners add and remove names in this same
     * list object, and it is also handed to the detail page on row clicks.
     */
    private List<String> firewallList;

    /**
     * The row layout is chosen once here from isEnableNMVPN, so a later change of that flag does
     * not swap layouts, although bindAppItem and bindFirewallSwitch still check it on every bind.
     */
    public TrafficReportAdapter(DataUsageReportActivity ctx, List<DailyTrafficBean> reports, List<String> firewallList, long totalDataFlow) {
        this.activity = ctx;
        this.reports = reports;
        this.firewallList = firewallList;
        this.totalDataFlow = totalDataFlow;
        trafficManager = FirewallPolicyManager.getInstance(activity);
        if (this.activity.isEnableNMVPN()) {
            itemLayoutRes = R.layout.item_traffic_report;
        }
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the new plan size; notifyDataSetChanged has to follow for the header type and
     * the daily colors to be recomputed.
     */
    public void setToatalDataFlow(long totalDataFlow) {
        this.totalDataFlow = totalDataFlow;
    }

    @Override
    public int getCount() {
        // A header is only added when there is at least one report. Example: header type 2 and
        // five reports give a count of six, while with no reports the count is zero whatever the
        // header type. Setting headerShown here is what lets getView shift positions.
        int s = getHeaderType();
        if (s != 0 && reports.size() > 0) {
            headerShown = true;
            s = reports.size() + 1;
        } else {
            s = reports.size();
        }

        return s;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Types 0 to 3: 0 for report rows and 1, 2, 3 for the header kinds from getHeaderType, so
        // a recycled view is only offered back for its own kind.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The header always sits at position 1, below the first report, so only that position can
        // report a nonzero type; when getHeaderType returns 0, every position is a plain row.
        int s = 0;
        if (position == 1) {
            s = getHeaderType();
        }
        return s;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // Header rows ignore convertView and are built, or fetched from adViews, on every call.
        if (viewType != 0) {
            convertView = createSpecialView(viewType);
        } else {
            final ViewHolder holder;
            if (convertView == null) {
                // Only a fresh row pays for inflation and the lookups below; the holder is stored
                // as the tag so a recycled row reuses them.
                convertView = inflater.inflate(itemLayoutRes, parent, false);
                holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.checkDetail = (LinearLayout) convertView.findViewById(R.id.ll_check_detail);
                holder.lines = convertView.findViewById(R.id.lines);
                holder.dayData = (LinearLayout) convertView.findViewById(R.id.day_data);
                holder.weekData = (LinearLayout) convertView.findViewById(R.id.week_data);
                holder.todayPrompt = (TextView) convertView.findViewById(R.id.tv_today_prompt);

                holder.powerBoostButton = convertView.findViewById(R.id.btn_power_boost);
                holder.totalFlow = (TextView) convertView.findViewById(R.id.tv_total_flow);
                holder.noAppData = (TextView) convertView.findViewById(R.id.tv_no_app_data);
                holder.unit = (TextView) convertView.findViewById(R.id.tv_unit);

                holder.itemOne = convertView.findViewById(R.id.item_one);
                // The three daily rank rows share one child layout, so their children are looked
                // up inside each item view to get that row's own iv_icon, tv_name and so on.
                holder.iconOne = (ImageView) holder.itemOne.findViewById(R.id.iv_icon);
                holder.nameOne = (TextView) holder.itemOne.findViewById(R.id.tv_name);
                holder.flowSizeOne = (TextView) holder.itemOne.findViewById(R.id.tv_flow_size);
                holder.numberOne = (TextView) holder.itemOne.findViewById(R.id.tv_number);
                holder.firewallSwitchOne = (ImageView) holder.itemOne.findViewById(R.id.iv_firewall_switch);
                holder.firewallStateOne = (TextView) holder.itemOne.findViewById(R.id.tv_firewall_state);

                holder.itemTwo = convertView.findViewById(R.id.item_two);
                holder.iconTwo = (ImageView) holder.itemTwo.findViewById(R.id.iv_icon);
                holder.nameTwo = (TextView) holder.itemTwo.findViewById(R.id.tv_name);
                holder.flowSizeTwo = (TextView) holder.itemTwo.findViewById(R.id.tv_flow_size);
                holder.numberTwo = (TextView) holder.itemTwo.findViewById(R.id.tv_number);
                holder.firewallSwitchTwo = (ImageView) holder.itemTwo.findViewById(R.id.iv_firewall_switch);
                holder.firewallStateTwo = (TextView) holder.itemTwo.findViewById(R.id.tv_firewall_state);

                holder.itemThree = convertView.findViewById(R.id.item_three);
                holder.iconThree = (ImageView) holder.itemThree.findViewById(R.id.iv_icon);
                holder.nameThree = (TextView) holder.itemThree.findViewById(R.id.tv_name);
                holder.flowSizeThree = (TextView) holder.itemThree.findViewById(R.id.tv_flow_size);
                holder.numberThree = (TextView) holder.itemThree.findViewById(R.id.tv_number);
                holder.firewallSwitchThree = (ImageView) holder.itemThree.findViewById(R.id.iv_firewall_switch);
                holder.firewallStateThree = (TextView) holder.itemThree.findViewById(R.id.tv_firewall_state);

                holder.weekTotalFlow = (TextView) convertView.findViewById(R.id.tv_week_total_flow);
                holder.weekUnit = (TextView) convertView.findViewById(R.id.tv_week_unit);
                holder.circleProgress = (CircleProgress) convertView.findViewById(R.id.circle_pb);
                holder.histogramView = (HistogramView) convertView.findViewById(R.id.histongam_view);

                // The weekly app slots use distinct ids, so they are looked up from the row root.
                holder.appOne = convertView.findViewById(R.id.app_one);
                holder.appIconOne = (ImageView) convertView.findViewById(R.id.iv_icon_one);
                holder.appFlowOne = (TextView) convertView.findViewById(R.id.tv_flow_one);

                holder.appTwo = convertView.findViewById(R.id.app_two);
                holder.appIconTwo = (ImageView) convertView.findViewById(R.id.iv_icon_two);
                holder.appFlowTwo = (TextView) convertView.findViewById(R.id.tv_flow_two);

                holder.appThree = convertView.findViewById(R.id.app_three);
                holder.appIconThree = (ImageView) convertView.findViewById(R.id.iv_icon_three);
                holder.appFlowThree = (TextView) convertView.findViewById(R.id.tv_flow_three);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Maps a list position to a report index around the header at position 1. Example with
            // a header: position 0 gives report 0, position 2 gives report 1 and position 5 gives
            // report 4; without a header the mapping is one to one.
            final int realPosition = (headerShown && position != 0) ? (position - 1) : position;
            final DailyTrafficBean report = reports.get(realPosition);
            final List<TrafficRankInfo> rankInfos = report.getList();
            // Weekly and daily rows share one layout and differ by which section is visible; each
            // branch hides unused app slots because a recycled row may still show slots from its
            // previous report.
            if (report.isWeekdata()) {
                holder.dayData.setVisibility(View.GONE);
                holder.weekData.setVisibility(View.VISIBLE);
                // With no apps the weekly row falls back to the day section: showEmptyState is
                // passed true, which makes dayData visible again after it was hidden above, and
                // the total is filled in further below.
                if (rankInfos.size() == 0) {
                    holder.todayPrompt.setText(activity.getResources().getString(R.string.data_usage_week_data));
                    showEmptyState(holder, true);
                } else if (rankInfos.size() == 1) {
                    showItems(holder, holder.appOne);
                    hideViews(holder.appTwo, holder.appThree);
                    bindAppIcon(holder.appIconOne, holder.appFlowOne, rankInfos.get(0));
                } else if (rankInfos.size() == 2) {
                    showItems(holder, holder.appOne, holder.appTwo);
                    hideViews(holder.appThree);
                    bindAppIcon(holder.appIconOne, holder.appFlowOne, rankInfos.get(0));
                    bindAppIcon(holder.appIconTwo, holder.appFlowTwo, rankInfos.get(1));

                } else {
                    // Three or more apps: only the first three are shown.
                    showItems(holder, holder.appOne, holder.appTwo, holder.appThree);
                    bindAppIcon(holder.appIconOne, holder.appFlowOne, rankInfos.get(0));
                    bindAppIcon(holder.appIconTwo, holder.appFlowTwo, rankInfos.get(1));
                    bindAppIcon(holder.appIconThree, holder.appFlowThree, rankInfos.get(2));
                }
            } else {
                holder.todayPrompt.setText(activity.getResources().getString(R.string.data_usage_report));
                holder.dayData.setVisibility(View.VISIBLE);
                holder.weekData.setVisibility(View.GONE);

                // Passing false leaves dayData visible as set just above.
                if (rankInfos.size() == 0) {
                    showEmptyState(holder, false);
                } else if (rankInfos.size() == 1) {
                    showItems(holder, holder.itemOne);
                    hideViews(holder.itemTwo, holder.itemThree);
                    bindAppItem(holder.iconOne, holder.nameOne, holder.flowSizeOne, holder.firewallSwitchOne, holder.firewallStateOne, rankInfos.get(0));
                    setNumberLabels(holder.numberOne);
                } else if (rankInfos.size() == 2) {
                    showItems(holder, holder.itemOne, holder.itemTwo);
                    hideViews(holder.itemThree);
                    bindAppItem(holder.iconOne, holder.nameOne, holder.flowSizeOne, holder.firewallSwitchOne, holder.firewallStateOne, rankInfos.get(0));
                    bindAppItem(holder.iconTwo, holder.nameTwo, holder.flowSizeTwo, holder.firewallSwitchTwo, holder.firewallStateTwo, rankInfos.get(1));
                    setNumberLabels(holder.numberOne, holder.numberTwo);
                } else {
                    // More than three ranked apps still show only the top three, each with rank
                    // labels 1, 2 and 3.
                    showItems(holder, holder.itemOne, holder.itemTwo, holder.itemThree);
                    bindAppItem(holder.iconOne, holder.nameOne, holder.flowSizeOne, holder.firewallSwitchOne, holder.firewallStateOne, rankInfos.get(0));
                    bindAppItem(holder.iconTwo, holder.nameTwo, holder.flowSizeTwo, holder.firewallSwitchTwo, holder.firewallStateTwo, rankInfos.get(1));
                    bindAppItem(holder.iconThree, holder.nameThree, holder.flowSizeThree, holder.firewallSwitchThree, holder.firewallStateThree, rankInfos.get(2));
                    setNumberLabels(holder.numberOne, holder.numberTwo, holder.numberThree);
                }
            }

            if (report.isWeekdata()) {
                // Weekly rows always fill the histogram and the week total from getTotalMoblie,
                // even when the app list is empty.
                holder.histogramView.setTrafficData(report.getWeekDataList(), report.getWeekDate());
                holder.weekTotalFlow.setText(FileSizeUtils.formatFileSize(activity, report.getTotalMoblie(), false));
                holder.weekUnit.setText(FileSizeUtils.getFileSizeUnit(activity, report.getTotalMoblie()));
                // An empty weekly row shows the day section instead, so its total and unit are
                // filled with the same weekly total.
                if (rankInfos.size() == 0) {
                    holder.totalFlow.setText(FileSizeUtils.formatFileSize(activity, report.getTotalMoblie(), false));
                    holder.unit.setText(FileSizeUtils.getFileSizeUnit(activity, report.getTotalMoblie()));
                }

            } else {
                // Only daily totals get the warning color; weekly totals keep whatever color the
                // text view already has.
                setFlowColor(holder.totalFlow, report.getTotalMoblie());
                holder.date.setText(report.getDate());
                holder.totalFlow.setText(FileSizeUtils.formatFileSize(activity, report.getTotalMoblie(), false));
                holder.unit.setText(FileSizeUtils.getFileSizeUnit(activity, report.getTotalMoblie()));
            }

            holder.date.setText(report.getDate());

            // The listener is replaced on every bind so a recycled row opens the detail page for
            // the report it currently shows, with that report's ranked apps and date.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.toDataUsageReportDetail(activity, rankInfos, firewallList, report.getDate(), 0);
                    // Flurry data
                    FlurryAgent.logEvent("流量报表--进入日报详情页");
                }
            });

            // setOnClickListener makes the view clickable, so this has to come after it; a row
            // whose mobile total is zero then does not react to clicks.
            if (report.getTotalMoblie() > 0) {
                convertView.setClickable(true);
            } else {
                convertView.setClickable(false);
            }
        }
        return convertView;
    }

    /**
     * Writes ranks 1, 2, 3 in argument order through NumberFormatUtils, so the first view passed
     * always gets 1.
     */
    private void setNumberLabels(TextView... textView) {
        for (int i = 0; i < textView.length; i++) {
            textView[i].setText(NumberFormatUtils.formatNumber(activity, i + 1.0F));
        }
    }

    /**
     * Fills one daily rank row. osType 0 loads the installed app's icon by package name and shows
     * the firewall controls when the VPN is on; osType 1 and 2 draw a font glyph at size 36 in the
     * name's color and hide the controls. Any exception is printed, leaving the rest of the row as
     * it was.
     */
    private void bindAppItem(ImageView iconView, TextView nameTextView, TextView dataView, final ImageView firewallSwitch, final TextView firewallState, final TrafficRankInfo app) {
        try {
            nameTextView.setText(app.label);
            dataView.setText(FileSizeUtils.formatFileSize(activity, app.count));

            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                if (app.osType == 0) {
                    AppIconLoader.setImage(app.getPname(), pm, iconView);
                    nameTextView.setTextColor(activity.getResources().getColor(R.color.result_pc_download_title_color));
                    if (activity.isEnableNMVPN()) {
                        firewallSwitch.setVisibility(View.VISIBLE);
                        firewallState.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (app.osType == 1) {
                        iconView.setImageBitmap(FontIconView.toBitmap(activity, "squatters", activity.getResources().getString(R.string.icon_squatters_android_machine), 36, activity.getResources().getColor(R.color.data_usage_flow_sys)));
                        nameTextView.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_sys));
                        if (activity.isEnableNMVPN()) {
                            firewallSwitch.setVisibility(View.GONE);
                            firewallState.setVisibility(View.GONE);
                        }
                    } else if (app.osType == 2) {
                        iconView.setImageBitmap(FontIconView.toBitmap(activity, "icomoon", activity.getResources().getString(R.string.icon_uninstall_app), 36, activity.getResources().getColor(R.color.data_usage_app_info_content)));
                        nameTextView.setTextColor(activity.getResources().getColor(R.color.data_usage_app_info_content));
                        if (activity.isEnableNMVPN()) {
                            firewallSwitch.setVisibility(View.GONE);
                            firewallState.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Called for every osType; it only touches the switch when the VPN is enabled.
            bindFirewallSwitch(app, firewallSwitch, firewallState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The threshold is 100 * 1024 * 1024 = 104,857,600 unless a plan size is set, in which case it
     * is the plan divided by DateUtils.getDayOfMonth(). Example: a plan of 3,000,000,000 and a
     * result of 30 give 100,000,000, so a flow of 120,000,000 gets the overtop color. Returns the
     * chosen color resource id.
     */
    private int setFlowColor(TextView textView, long flow) {
        long switchFlow = 100 * 1024 * 1024;
        if (this.totalDataFlow != -1L)
            switchFlow = this.totalDataFlow / DateUtils.getDayOfMonth();
        // A flow equal to the threshold still counts as normal.
        if (flow > switchFlow) {
            textView.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_overtop));
            return R.color.data_usage_flow_overtop;
        } else {
            textView.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_normal));
            return R.color.data_usage_flow_normal;
        }
    }

    /**
     * Shows the no-data text and hides the detail link, divider, week section and all three daily
     * rank rows; the flag only decides whether dayData is forced visible.
     */
    private void showEmptyState(ViewHolder holder, boolean day) {
        holder.noAppData.setVisibility(View.VISIBLE);
        holder.checkDetail.setVisibility(View.GONE);
        holder.lines.setVisibility(View.GONE);
        holder.weekData.setVisibility(View.GONE);
        if (day) {
            holder.dayData.setVisibility(View.VISIBLE);
        }
        holder.itemOne.setVisibility(View.GONE);
        holder.itemTwo.setVisibility(View.GONE);
        holder.itemThree.setVisibility(View.GONE);
    }

    /**
     * Undoes showEmptyState's hiding of the detail link and divider before showing the given
     * slots; slots not passed keep their previous visibility, which is why callers pair it with
     * hideViews.
     */
    private void showItems(ViewHolder holder, View... views) {
        holder.noAppData.setVisibility(View.GONE);
        holder.checkDetail.setVisibility(View.VISIBLE);
        holder.lines.setVisibility(View.VISIBLE);
        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(View.VISIBLE);
        }
    }

    private void hideViews(View... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(View.GONE);
        }
    }

    /**
     * Weekly counterpart of bindAppItem: it sets only the icon and the formatted traffic, with the
     * same osType handling and printed exceptions; an osType other than 0, 1 or 2 leaves the
     * previous icon in place.
     */
    private void bindAppIcon(ImageView iconView, TextView dataView, TrafficRankInfo app) {
        try {
            dataView.setText(FileSizeUtils.formatFileSize(activity, app.count));
            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                if (app.osType == 0) {
                    AppIconLoader.setImage(app.getPname(), pm, iconView);
                } else {
                    if (app.osType == 1) {
                        iconView.setImageBitmap(FontIconView.toBitmap(activity, "squatters", activity.getResources().getString(R.string.icon_squatters_android_machine), 36, activity.getResources().getColor(R.color.data_usage_flow_sys)));
                    } else if (app.osType == 2) {
                        iconView.setImageBitmap(FontIconView.toBitmap(activity, "icomoon", activity.getResources().getString(R.string.icon_uninstall_app), 36, activity.getResources().getColor(R.color.data_usage_app_info_content)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of checks sets priority: the firewall prompt (1) wins when the VPN is supported but
     * off, then the data-plan prompt (2) when the SIM is normal and the plan size is -1, and only
     * then a loaded ad (3); 0 means no header.
     */
    private int getHeaderType() {
        int s = 0;
        if (activity.isSupportNMVPN() && !activity.isEnableNMVPN()) {
            s = 1;
        } else if (activity.isSimNormal() && totalDataFlow == -1L) {
            s = 2;
        } else if (adViews != null && adViews.size() > 0) {
            s = 3;
        }
        return s;
    }

    /**
     * Types 1 and 2 inflate a fresh layout without a parent and attach a click that opens the main
     * screen or the data-plan settings; any other type returns the first loaded ad view, the same
     * instance on each call.
     */
    private View createSpecialView(int type) {
        View renturnView = null;
        if (type == 1) {
            renturnView = inflater.inflate(R.layout.item_traffic_report_firewall, null, false);
            if (activity != null)
                renturnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.toMain(activity, 1);
                        FlurryAgent.logEvent("流量报表--防火墙主页");
                    }
                });
        } else if (type == 2) {
            renturnView = inflater.inflate(R.layout.item_traffic_report_data_plan, null, false);
            if (activity != null)
                renturnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.toDataPlanSetting(activity, 1);
                        // Flurry data
                        FlurryAgent.logEvent("流量报表--进入套餐设置");
                    }
                });
        } else {
            renturnView = adViews.get(0);
        }

        return renturnView;
    }

    /**
     * Shows the current restriction state from firewallList and installs a toggle, or does nothing
     * when the VPN is off. A click removes or adds the package name, updates the label, background
     * and toast at once, posts the change, then redraws the list.
     */
    private void bindFirewallSwitch(final TrafficRankInfo app, final ImageView firewallSwitch, final TextView firewallSwitchState) {
        if (activity.isEnableNMVPN()) {
            final String pname = app.getPname();
            if (firewallList.contains(pname)) {
                firewallSwitchState.setText(activity.getString(R.string.firewall_restricted));
                firewallSwitch.setBackgroundResource(R.drawable.switch_on);
            } else {
                firewallSwitchState.setText(activity.getString(R.string.firewall_unrestricted));
                firewallSwitch.setBackgroundResource(R.drawable.switch_off);
            }

            firewallSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays 1 when the package is being added to the list; the remove branch sets
                    // it to 2.
                    int allowOperation = 1;
                    if (firewallList.contains(pname)) {
                        firewallList.remove(pname);
                        ToastUtils.showToast(activity, activity.getString(R.string.firewall_item_allow, app.label));
                        firewallSwitchState.setText(activity.getString(R.string.firewall_unrestricted));
                        firewallSwitch.setBackgroundResource(R.drawable.switch_off);
                        allowOperation = 2;
                    } else {
                        firewallList.add(pname);
                        ToastUtils.showToast(activity, activity.getString(R.string.firewall_item_ban, app.label));
                        firewallSwitchState.setText(activity.getString(R.string.firewall_restricted));
                        firewallSwitch.setBackgroundResource(R.drawable.switch_on);
                    }
                    StickyEventMessage.postRemote(new EventFirewallUpdataData(2, pname, allowOperation, false), false);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * headerShown is cleared after the observers are notified, and only a later getCount call sets
     * it again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        headerShown = false;
    }

    /**
     * Sets up the native ad loader for the daily report slot, with a layout per ad format and a
     * shared root view, then starts loading. Both success callbacks put the root view into adViews
     * and redraw so getCount can pick header type 3; failures are only logged.
     */
    public void initAd() {
        nativeAdLoader = new NativeAdLoader2();
        nativeAdLoader.activity = activity;
        nativeAdLoader.showBigImage = false;
        AdIdConfig.setAdId(nativeAdLoader, "DAILY_REPORT");

        nativeAdLoader.fbAdLayoutId = R.layout.facebook_card_native_ad;
        nativeAdLoader.contentAdLayoutId = R.layout.admob_card_native_ads_content;
        nativeAdLoader.installAdLayoutId = R.layout.admob_card_native_ads_install;

        adView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_ad, null);
        nativeAdLoader.rootView = adView;

        nativeAdLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
                LogUtils.e("TrafficReportAdapter", "onAdmobLoaded");
                // The contains check keeps a repeated load, or a load from the other source, from
                // adding the same view twice.
                if (!adViews.contains(adView)) {
                    adViews.add(adView);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onAdmobFailed(int errorcode) {
                LogUtils.e("TrafficReportAdapter", "onAdmobFailed = " + errorcode);
            }

            @Override
            public void onFbLoaded() {
                LogUtils.e("TrafficReportAdapter", "onFbLoaded");
                if (!adViews.contains(adView)) {
                    adViews.add(adView);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onFbFailed(int errorcode) {
                LogUtils.e("TrafficReportAdapter", "onFbFailed = " + errorcode);
            }

        });

        nativeAdLoader.initAd();
    }

    /**
     * Reloads the ad only when neither the firewall header (1) nor the data-plan header (2) would
     * be chosen, so a request is made only when getHeaderType could fall through to type 3.
     */
    public void refreshAD() {
        if (activity != null && (activity.isEnableNMVPN() || !activity.isSupportNMVPN()) && activity.isSimNormal() && totalDataFlow != -1L) {
            nativeAdLoader.refreshAd();
        }
    }

}
