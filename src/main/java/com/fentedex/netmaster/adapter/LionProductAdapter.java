/*
 * Renders each AdItem as a product card. The card shows a title, an optionally coloured title bar,
 * the logo, a free price, the review count, a bulleted feature list and an action label that
 * depends on whether the app is installed. Title bar backgrounds and feature parsing come from the
 * LionAdManager singleton, and images load through LionAdUtils. A null list shows no cards.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.netmaster.powerApp.lionads.LionAdManager;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class LionProductAdapter extends BaseAdapter {
    private List<AdItem> items;
    private Context context;

    public LionProductAdapter(Context context, List<AdItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return items == null ? 0 : items.size();
    }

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
        LionProductViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_lion_product_view, null);
            holder = new LionProductViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LionProductViewHolder) convertView.getTag();
        }

        holder.fillView(items.get(position));
        return convertView;
    }


    class LionProductViewHolder {
        TextView titleView;
        View titleBar;
        ImageView iconView;
        TextView appTitleView;
        TextView priceView;
        TextView commentNumView;
        LinearLayout functionLayout;
        TextView desc2View;
        TextView desc3View;
        TextView downloadView;

        public LionProductViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            titleBar = itemView.findViewById(R.id.tv_title_virtical_bar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            appTitleView = (TextView) itemView.findViewById(R.id.tv_app_title);
            priceView = (TextView) itemView.findViewById(R.id.tv_product_price);
            commentNumView = (TextView) itemView.findViewById(R.id.tv_comment_num);
            functionLayout = (LinearLayout) itemView.findViewById(R.id.function_of_product);
            desc2View = (TextView) itemView.findViewById(R.id.tv_desc2);
            desc3View = (TextView) itemView.findViewById(R.id.tv_desc3);
            downloadView = (TextView) itemView.findViewById(R.id.tv_download);
        }

        public void fillView(AdItem item) {
            titleView.setText(item.title);
            // packageIcons maps a package name to a drawable resource id. When there is no entry,
            // the bar's background is left unchanged.
            Integer bgIcon = LionAdManager.getInstance().packageIcons.get(item.packageName);
            if (bgIcon != null) {
                titleBar.setBackgroundResource(bgIcon);
            }
            // The logo goes through LionAdUtils.loadImage, the only image path used for these
            // cards.
            LionAdUtils.loadImage(iconView, item.logo);

            appTitleView.setText(item.title);

            priceView.setText(R.string.free);

            // The review count is shown as its plain decimal string, with no locale formatting.
            commentNumView.setText(String.valueOf(item.reviewCount));

            // Feature lines are rebuilt on every bind. Removing the old children first stops a
            // recycled card from piling up the previous item's lines. Example: two parsed features
            // give exactly two TextViews, each prefixed with a middle dot.
            ArrayList<String> descData = LionAdManager.getInstance().parseFeatureData(item.feature);
            functionLayout.removeAllViews();
            for (int i = 0; i < descData.size(); i++) {
                // Inflated with a null root, so each line gets LinearLayout's default layout
                // params when it is added.
                TextView descView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_lion_product_view_des_item, null);
                descView.setText("·" + descData.get(i));
                functionLayout.addView(descView);
            }

            // Checked on every bind, so the label follows the install state at the time the card
            // is drawn.
            boolean isInstall = NumberFormatUtils.isAppInstalled(context, item.packageName);
            if (isInstall) {
                downloadView.setText(R.string.use);
            } else {
                downloadView.setText(R.string.save_result_card_action_default_des);
            }
        }
    }
}
