/*
 * Shows a grid of app icons, one cell per AppTrafficBean in the list given to the constructor.
 * Tapping a cell opens a BatterySaverDialog for that bean and gives the dialog the adapter's
 * delete listener. When the dialog reports a deletion, the bean is removed from that same list and
 * the grid redraws. The list is stored by reference, so these removals also change the caller's
 * list.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.dialog.BatterySaverDialog;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

public class BatterySaverGridAdapter extends BaseAdapter {
    private Context context;
    private List<AppTrafficBean> items;
    /**
     * Every dialog this adapter opens shares this one listener. It removes the bean from the
     * shared list, then calls notifyDataSetChanged so that getCount and getView read the shorter
     * list.
     */
    private BatterySaverDialog.DelItemListener listener = new BatterySaverDialog.DelItemListener() {
        @Override
        public void delItem(AppTrafficBean item) {
            items.remove(item);
            notifyDataSetChanged();
        }
    };

    public BatterySaverGridAdapter(Context context, List<AppTrafficBean> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.buttery_saver_gridview_item, null);
        }
        AppTrafficBean item = (AppTrafficBean) getItem(position);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.grid_icon);
        AppIconLoader.setImage(item.packageName, context.getPackageManager(), iconView);
        // The bean is kept as the view's tag. The click handler reads it back when the tap
        // happens, so it gets the bean bound by the latest getView on this recycled view.
        convertView.setTag(item);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppTrafficBean item = (AppTrafficBean) v.getTag();
                BatterySaverDialog batterySaverDialog = new BatterySaverDialog(context, item);
                batterySaverDialog.show();
                batterySaverDialog.setListener(listener);
            }
        });
        return convertView;
    }

}
