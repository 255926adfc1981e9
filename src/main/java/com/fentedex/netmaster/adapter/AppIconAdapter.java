/*
 * Grid adapter that shows app icons for at most the first four NetControlInfo entries, loading
 * each icon from the entry's package name through the PackageManager.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

public class AppIconAdapter extends BaseAdapter {

    private Context ctx;

    private List<NetControlInfo> infos;
    private PackageManager pm;

    public AppIconAdapter(Context mCtx, List<NetControlInfo> mInfos) {
        ctx = mCtx;
        infos = mInfos;
    }

    /**
     * Example: 7 entries give 4 cells, 3 entries give 3, and a null list gives 0.
     */
    public int getCount() {
        // Show at most four icons.
        int count = 0;
        if (infos == null) {
            count = 0;
        } else if (infos.size() > 4) {
            count = 4;
        } else {
            count = infos.size();
        }

        return count;
    }

    /**
     * Returns null only when the list is null; an index past the list size still throws.
     */
    public Object getItem(int i) {
        return infos == null ? null : infos.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Reuses the recycled view when one is given and fetches the PackageManager once on the first
     * call. It then lets AppIconLoader fill the iv_icon image.
     */
    public View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.item_grad_view_img, viewgroup, false);
        }

        if (pm == null) {
            pm = ctx.getPackageManager();
        }

        AppIconLoader.setImage(this.infos.get(i).getPkgname(), pm, ViewCache.get(view, R.id.iv_icon));

        return view;
    }
}
