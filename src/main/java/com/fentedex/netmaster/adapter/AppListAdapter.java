/*
 * Binds a list of NetAppBean rows to one of two row layouts and routes a tap on a row's action
 * area back to the hosting screen. The mode given at construction picks both the layout and the
 * callback: mode 0 inflates white_list_item rows and ends a tap in listener.delete(), and mode 1
 * inflates nowhite_list_item rows and ends a tap in listener.add(). Before either callback runs,
 * the tapped bean is handed to the context through AppIgnoreListActivity.setAPP. So the context
 * must be that activity, and setListener must have been called before any row is tapped.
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
import com.fentedex.netmaster.activity.AppIgnoreListActivity;
import com.fentedex.netmaster.beans.NetAppBean;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
  private OnItemActionListener listener;
  private Context context;
  private List<NetAppBean> items;
  /**
   * Set once in the constructor and never changed, so every row in one adapter uses the same
   * layout and the same callback.
   */
  private int mode;

  public void setListener(OnItemActionListener l) {
    this.listener = l;
  }

  public AppListAdapter(Context context, List<NetAppBean> items, int mode) {
    this.context = context;
    this.items = items;
    this.mode = mode;
  }

  @Override
  public int getCount() {
    // A null list yields zero rows instead of an exception.
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(int position) {
    // Only the null list is guarded; a position past the end still throws from List.get.
    return items == null ? null : items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    if (mode == 0) {
      ViewHolder holder;
      // Rows are recycled. A view is inflated and its children cached in a ViewHolder only when
      // convertView is null; otherwise the holder stored as the view's tag is reused, so each bind
      // must reset every field it sets.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.white_list_item, null);
        holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.white_list_item_icon);
        holder.nameText = (TextView) convertView.findViewById(R.id.white_list_item_text_name);
        holder.diffText = (TextView) convertView.findViewById(R.id.white_list_item_text_diff);
        holder.okLayout = (View) convertView.findViewById(R.id.white_list_item_ok_layout);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      NetAppBean info = (NetAppBean) getItem(position);
      AppIconLoader.setImage(info.getPackagsname(), context.getPackageManager(), holder.icon);
      // Reset to visible first because a recycled view may have been hidden by an earlier type 1
      // row. Type 1 rows then hide it again, so system entries offer no tap action in this mode.
      holder.okLayout.setVisibility(View.VISIBLE);
      if (info.getType() == 1) {
        holder.diffText.setText(R.string.system_task);
        holder.okLayout.setVisibility(View.GONE);
      }
      if (info.getType() == 2) {
        holder.diffText.setText(R.string.user_task);
      }
      if (info.getType() == -1) {
        holder.diffText.setText("");
      }
      // Shows the looked-up display name, or the package name when the lookup gives nothing to
      // show.
      String name = NumberFormatUtils.getNameByPackage(context, info.getPackagsname());
      if (name != "" && name != null) {
        holder.nameText.setText(name);
      } else {
        holder.nameText.setText(info.getPackagsname());
      }
      // The bean rides on the action view's tag, so the click handler reads the row's bean from
      // the clicked view itself rather than from a position.
      holder.okLayout.setTag(info);
      holder.nameText.setTag(position);
      holder.okLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          View v1 = (View) v.getParent();
          // The list is refreshed first, then the activity receives the bean, then delete() runs.
          // The cast fails with ClassCastException if the context is not an AppIgnoreListActivity.
          notifyDataSetChanged();
          NetAppBean info = (NetAppBean) v.getTag();
          ((AppIgnoreListActivity) context).setAPP(info);
          listener.delete();
        }
      });
    } else if (mode == 1) {
      ViewHolder holder;
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.nowhite_list_item, null);
        holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.nowhite_list_item_icon);
        holder.nameText = (TextView) convertView.findViewById(R.id.nowhite_list_item_text_name);
        holder.diffText = (TextView) convertView.findViewById(R.id.nowhite_list_item_text_diff);
        holder.okLayout = (View) convertView.findViewById(R.id.nowhite_list_item_ok_layout);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      NetAppBean info = (NetAppBean) getItem(position);
      AppIconLoader.setImage(info.getPackagsname(), context.getPackageManager(), holder.icon);
      if (info.getType() == 1) {
        holder.diffText.setText(R.string.system_task);
      }
      if (info.getType() == 2) {
        holder.diffText.setText(R.string.user_task);
      }
      if (info.getType() == -1) {
        holder.diffText.setText("");
      }
      String name = NumberFormatUtils.getNameByPackage(context, info.getPackagsname());
      if (name != "" && name != null) {
        holder.nameText.setText(name);
      } else {
        holder.nameText.setText(info.getPackagsname());
      }
      holder.okLayout.setTag(info);
      holder.nameText.setTag(position);
      holder.okLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          View v1 = (View) v.getParent();
          int i = ((Integer) v1.findViewById(R.id.nowhite_list_item_text_name).getTag()).intValue();
          notifyDataSetChanged();
          NetAppBean info = (NetAppBean) v.getTag();
          ((AppIgnoreListActivity) context).setAPP(info);
          listener.add();
        }
      });
    } else {
      convertView = null;
    }

    return convertView;
  }

  static class ViewHolder {
    ImageView icon;
    TextView nameText;
    TextView diffText;
    View okLayout;
  }

  @Override
  public synchronized void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  /**
   * add() follows a tap in mode 1 and delete() follows a tap in mode 0.
   */
  public interface OnItemActionListener {
    void add();
    void delete();
  }
}
