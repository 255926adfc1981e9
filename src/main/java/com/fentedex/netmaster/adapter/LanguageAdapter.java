/*
 * Lists the selectable languages and marks the current one with a state icon. The current locale
 * string is kept in the adapter and compared with each LanguageInfo's short name on every bind.
 * After setCurLocale, the caller must refresh the list for the mark to move.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.domain.LanguageInfo;
import com.fentedex.netmaster.view.FontIconView;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    private String currentLocale;
    private List<LanguageInfo> domains;
    private Context context;


    public LanguageAdapter(Context context, List<LanguageInfo> domains, String locale) {
        this.context = context;
        this.domains = domains;
        this.currentLocale = locale;
    }

    /**
     * Only stores the value. Rows change on their next getView, for example after
     * notifyDataSetChanged.
     */
    public void setCurLocale(String locale) {
        this.currentLocale = locale;
    }

    @Override
    public int getCount() {
        return domains.size();
    }

    @Override
    public Object getItem(int position) {
        return domains.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_language, parent, false);
            convertView.setTag(new LanguageViewHolder(convertView));
        }

        LanguageViewHolder holder = (LanguageViewHolder) convertView.getTag();
        holder.fillView(domains.get(position), currentLocale);
        return convertView;
    }


    class LanguageViewHolder {
        TextView nameView;
        FontIconView stateIcon;

        public LanguageViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.tv_language);
            stateIcon = (FontIconView) itemView.findViewById(R.id.language_state);
        }

        public void fillView(LanguageInfo languageInfo, String locale) {
            // The match is a suffix test on the lower-cased locale. A locale "zh_CN" marks a short
            // name of "cn" or "zh_cn", but any short name with an upper-case letter never matches.
            // A null locale throws here.
            if (locale.toLowerCase().endsWith(languageInfo.getShortName())) {
                stateIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the row layout.
                stateIcon.setVisibility(View.INVISIBLE);
            }
            nameView.setText(languageInfo.getLanguageName());
        }
    }
}
