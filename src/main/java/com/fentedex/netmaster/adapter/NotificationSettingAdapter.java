/*
 * Lists NameStateBean entries as rows with an app icon, a text label and a check mark drawn as a
 * background. Each bean's key is shown as the text, its value is the package name used to load the
 * icon, and selected picks the checked or unchecked drawable. Nothing in this adapter changes
 * selected; it only reads the list.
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
import com.fentedex.netmaster.beans.NameStateBean;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

public class NotificationSettingAdapter extends BaseAdapter {
	private List<NameStateBean> infos;
    private Context context;
    private PackageManager packageManager;

    public NotificationSettingAdapter(Context context, List<NameStateBean> infos) {
        this.context = context;
        this.infos = infos;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return infos == null ? 0 : infos.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View retView;
        // There is no view holder, so the child views are looked up again on every bind.
        if(view == null)
            retView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_setting_item,null);
        else
            retView = view;
        NameStateBean info = infos.get(i);
        ImageView imageView = (ImageView)retView.findViewById(R.id.app_icon);
        TextView checkBox = (TextView)retView.findViewById(R.id.check_box);
        TextView nameView = (TextView)retView.findViewById(R.id.app_name);
        String pkgName = info.key;
        nameView.setText(pkgName);
        // The value, not the key, is passed as the package name for the icon lookup.
        AppIconLoader.setImage(info.value, packageManager, imageView);

        // Both branches set a drawable, so a recycled row never keeps the previous row's mark.
        if(info.selected) {
        	checkBox.setBackgroundResource(R.drawable.checked);
        } else {
        	checkBox.setBackgroundResource(R.drawable.checkbox_notification);
        }
        return retView;
    }
}
