/*
 * Renders the firewall app list. Each row shows a NetControlInfo's icon, name, a traffic figure
 * with a caption, and a checkbox that is checked when the control type is 1. A section header
 * appears at the top and where the list moves from recommended to other apps. Checkbox taps go to
 * the registered ItemCheckListener, except when a guard based on the fragment's recommend count
 * re-checks the box and shows a toast. App names are looked up once through FirewallPolicyManager
 * and cached on the item. Headers come from comparing each row with the one before it, so
 * recommended entries are expected to come first.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.firewall.FirewallFragment;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.ToastUtils;

import java.util.ArrayList;

public class FirewallAppAdapter extends BaseAdapter {
    ArrayList<NetControlInfo> items = null;
    Context context = null;
    ItemCheckListener itemCheckListener;
    FirewallPolicyManager appManager;
    PackageManager packageManager;
    private FirewallFragment firewallSource;
    /**
     * Zero-byte label, built once in the constructor. Rows show it instead of formatting a flow of
     * 0.
     */
    private final String sizeSuffix;
    /**
     * Read once at construction and decides which traffic value and caption every row shows. A
     * change to the setting only takes effect in a new adapter.
     */
    private final boolean useNetworkStats;

    /**
     * Set this before any checkbox tap gets past the guard, because onClick calls
     * itemCheckListener directly.
     */
    public void setOnItemCheckListener(ItemCheckListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    public FirewallAppAdapter(Context context, FirewallFragment source, ArrayList<NetControlInfo> apps) {
        this.context = context;
        firewallSource = source;
        this.items = apps;
        packageManager = context.getPackageManager();
        appManager = FirewallPolicyManager.getInstance(context);
        sizeSuffix = buildSizeSuffix(context);
        useNetworkStats = SmartLockUtils.isUseNetworkStats();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppViewHolder mAppViewHolder = null;
        // A new row inflates the layout once and caches its child views in an AppViewHolder stored
        // as the tag. A recycled row reads that holder back instead of calling findViewById again.
        if (convertView == null) {
            mAppViewHolder = new AppViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_vpn_app,
                    null);
            mAppViewHolder.iconView = (ImageView) convertView
                    .findViewById(R.id.app_vpn_image);
            mAppViewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.app_vpn_name);
            mAppViewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.app_vpn_check);
            mAppViewHolder.toupaoView = (TextView) convertView
                    .findViewById(R.id.app_vpn_toupao);
            mAppViewHolder.titleHeadText = (TextView) convertView
                    .findViewById(R.id.title_head_text);
            mAppViewHolder.titleHeadLayout = convertView
                    .findViewById(R.id.title_head);
            mAppViewHolder.byteSpendView = (TextView) convertView
                    .findViewById(R.id.byte_spend);
            mAppViewHolder.itemView = convertView.findViewById(R.id.firewall_item);
            mAppViewHolder.flowBackground = convertView.findViewById(R.id.layout_bg_flow);
            mAppViewHolder.flowDesView = (TextView) convertView.findViewById(R.id.tv_flow_des);
            convertView.setTag(mAppViewHolder);
        } else {
            mAppViewHolder = (AppViewHolder) convertView.getTag();
        }

        AppIconLoader.setImage(items.get(position).getPkgname(), packageManager, mAppViewHolder.iconView);
        // The name is looked up lazily and written back onto the item, so later binds of the same
        // item skip the manager call.
        if (items.get(position).appName == null) {
            items.get(position).appName = appManager
                    .getAppNameByPkg(items.get(position).getPkgname());
        }
        mAppViewHolder.nameView.setText(items.get(position).appName);

        // The score of the first item alone decides, for every row, whether the traffic area is
        // filled in. A negative score at index 0 sets flowBackground to GONE on each row bound.
        if (items.get(0).getScore() >= 0) {
            // Without network stats, today's background bytes are shown when they are nonzero.
            // Otherwise the row falls back to total flow.
            if (!useNetworkStats && items.get(position).todayBgBytes != 0) {
                mAppViewHolder.byteSpendView.setText(FileSizeUtils.formatFileSize(context,items.get(position).todayBgBytes));
                mAppViewHolder.flowDesView.setText(context.getResources().getText(R.string.firewall_today_bg_byte));
            } else {
                // This branch is reached when network stats are used, or when today's background
                // bytes are 0. Example: useNetworkStats false, todayBgBytes 0 and flow 0 give the
                // zero-byte label with the background-byte caption.
                if (items.get(position).flow == 0) {
                    mAppViewHolder.byteSpendView.setText(sizeSuffix);
                } else {
                    mAppViewHolder.byteSpendView.setText(FileSizeUtils.formatFileSize(context,items.get(position).flow));
                }
                CharSequence msg = context.getResources().getText(R.string.firewall_bg_byte);
                // The caption depends only on useNetworkStats: mobile-byte wording when stats are
                // used, background-byte wording otherwise.
                if (useNetworkStats) {
                    msg = context.getResources().getText(R.string.firewall_moile_byte);
                }
                mAppViewHolder.flowDesView.setText(msg);
            }
        }else{
            mAppViewHolder.flowBackground.setVisibility(View.GONE);
        }

        // Final copy so the anonymous click listener can reach this row's holder.
        final AppViewHolder checkHolder = mAppViewHolder;
        mAppViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // By the time onClick runs, the tap has already toggled the box, so isChecked
                // false means it was just unchecked. When the fragment's recommend count is 1, the
                // box is checked again and a toast is shown, and the listener is not told.
                if (firewallSource != null && firewallSource.getFirewallRecommendCount() == 1 && !checkHolder.checkBox.isChecked()) {
                    checkHolder.checkBox.setChecked(true);
                    ToastUtils.showToast(context,R.string.firewall_no_having);
                } else {
                    // position is the final parameter captured by this getView call, so the
                    // listener receives the item this row was last bound to.
                    itemCheckListener.itemcheck(items.get(position));
                }
            }

        });

        // Header rules: row 0 always shows a header, labelled suggested if recommended and default
        // otherwise. A later row shows the default header only when a non-recommended item follows
        // a recommended one. Example: flags [true, true, false, false] put headers on rows 0 and
        // 2.
        if (position == 0) {
            mAppViewHolder.titleHeadLayout.setVisibility(View.VISIBLE);
            if (items.get(position).recommended) {
                mAppViewHolder.titleHeadText.setText(context.getResources()
                        .getText(R.string.firewall_suggest));
            } else {
                mAppViewHolder.titleHeadText.setText(context.getResources()
                        .getText(R.string.firewall_default));
            }
        } else {
            if (!items.get(position).recommended && items.get(position - 1).recommended) {
                mAppViewHolder.titleHeadLayout.setVisibility(View.VISIBLE);
                mAppViewHolder.titleHeadText.setText(context.getResources()
                        .getText(R.string.firewall_default));
            } else {
                mAppViewHolder.titleHeadLayout.setVisibility(View.GONE);

            }
        }

        // The checkbox state is set after the listener is attached. setChecked does not fire an
        // OnClickListener, so binding never calls itemcheck.
        if (items.get(position).getControltype() == 1) {
            mAppViewHolder.checkBox.setChecked(true);
        } else {
            mAppViewHolder.checkBox.setChecked(false);
        }

        return convertView;
    }

    public final class AppViewHolder {
        public View titleHeadLayout;
        public ImageView iconView;
        public TextView nameView;
        public CheckBox checkBox;
        public TextView titleHeadText;
        public TextView toupaoView;
        public TextView byteSpendView;
        public View itemView;
        public View flowBackground;
        public TextView flowDesView;
    }

    /**
     * The adapter never changes controltype itself, and the next bind resets the checkbox from
     * getControltype. The receiver must update the item for a toggle to last.
     */
    public interface ItemCheckListener {
        void itemcheck(NetControlInfo costModel);
    }

    /**
     * Returns an empty string when there is no context. Otherwise it fills fileSizeSuffix with the
     * number 0 formatted for the locale and the short byte unit.
     */
    private String buildSizeSuffix(Context context) {
        if (context == null) {
            return "";
        }
        return context.getResources().getString(R.string.fileSizeSuffix, NumberFormatUtils.formatNumber(context, 0.0f), context.getString(R.string.byteShort));
    }

}
