/*
 * Binds a list of AppStatBean records to rows that show each app's icon, name, mobile data used,
 * peak download speed, block count and an ignored mark. Rows are recycled through a view holder
 * kept in the row's tag, so each bind has to set every field.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.AppStatBean;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

import java.util.List;

public class CleanHistoryAdapter extends BaseAdapter {
	Context context;
	List<AppStatBean> items;
	PackageManager packageManager;

	/**
	 * The package manager is fetched once here and reused for every icon load in getView.
	 */
	public CleanHistoryAdapter(Context context, List<AppStatBean> items) {
		this.context = context;
		this.items = items;

		packageManager = context.getPackageManager();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final AppStatBean bean = items.get(position);
		// Only a freshly inflated row gets a holder. A recycled convertView already carries one in
		// its tag, and the cast below relies on that.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_clean_history, null);

			CleanHistoryViewHolder holder = new CleanHistoryViewHolder();

			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.blockText = (TextView) convertView.findViewById(R.id.block_times);
			holder.speedText = (TextView) convertView.findViewById(R.id.max_download_speed);
            holder.dataText = (TextView) convertView.findViewById(R.id.use_mobile_data);
            
            holder.ignoreText = (TextView) convertView.findViewById(R.id.ignore_text);
			convertView.setTag(holder);
		}

		CleanHistoryViewHolder holder = (CleanHistoryViewHolder) convertView.getTag();

		AppIconLoader.setImage(bean.getpName(), packageManager, holder.icon);
		// Otherwise the ignored label is cleared, because a recycled row could still show it from
		// an earlier ignored app.
		if(bean.isIgnore()){
		    holder.ignoreText.setText(R.string.ignored);
		}
		else{
		    holder.ignoreText.setText("");
		}
		holder.dataText.setText(FileSizeUtils.formatFileSize(context, bean.getUseData()));
		// The speed reuses the size formatter, and "/s" is appended to whatever formatFileSize
		// returns.
		holder.speedText.setText(FileSizeUtils.formatFileSize(context, bean.getMaxDownloadSpeed()) + "/s");
		holder.blockText.setText(context.getResources().getString(R.string.blocked) + " " + bean.getCleanTimes());
		holder.name.setText(bean.getName());

		return convertView;
	}

	private class CleanHistoryViewHolder {
		ImageView icon;
		TextView name;
		TextView blockText;
		TextView speedText;
        TextView dataText;
        TextView ignoreText;
	}
}
