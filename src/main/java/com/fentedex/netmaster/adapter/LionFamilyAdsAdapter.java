/*
 * Lists AdItem entries as app promotion rows. Each row passes its views to
 * LionAdUtils.inflateLionAd under the LION_FAMILY tag. It then sets a free price label, and an
 * action label chosen by whether the item's package is installed on the device.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.util.List;

public class LionFamilyAdsAdapter extends BaseAdapter {
    private List<AdItem> items;
    private Context context;

    public LionFamilyAdsAdapter(Context context, List<AdItem> data) {
        this.context = context;
        this.items = data;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Every row reports null here and id 0. Data is reached only by position inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lion_family_ads, null);
            convertView.setTag(new LionFamilyAdsViewHolder(convertView));
        }

        LionFamilyAdsViewHolder holder = (LionFamilyAdsViewHolder) convertView.getTag();
        holder.fillView(items.get(position));
        return convertView;
    }


    class LionFamilyAdsViewHolder {
        View itemView;
        ImageView iconView;
        TextView nameView;
        TextView priceView;
        TextView actionView;

        public LionFamilyAdsViewHolder(View convertView) {
            // The whole row view is kept so that inflateLionAd receives the root together with its
            // icon and name views.
            this.itemView = convertView;
            iconView = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
            priceView = (TextView) convertView.findViewById(R.id.tv_app_price);
            actionView = (TextView) convertView.findViewById(R.id.tv_app_action);
        }

        public void fillView(AdItem item) {
            LionAdUtils.inflateLionAd(context, "LION_FAMILY", item, itemView, iconView, nameView, null, null);
            priceView.setText(R.string.free);
            // Checked on every bind, so the action label reflects installs or removals made while
            // the list is open once the row is bound again.
            boolean isInstall = NumberFormatUtils.isAppInstalled(context, item.packageName);
            if (isInstall) {
                actionView.setText(R.string.use);
            } else {
                actionView.setText(R.string.save_result_card_action_default_des);
            }

        }
    }
}
