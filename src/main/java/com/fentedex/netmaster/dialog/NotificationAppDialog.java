/*
 * Lets the user tick apps in a grid and saves the ticked ones as the notification filter setting.
 * The constructor only stores the two lists and the listener; the layout, adapter and buttons are
 * created in onCreate when the dialog is first shown. Item clicks flip each bean's selected flag
 * and add it to or remove it from the caller's selectedApps list in place, so the caller's list
 * changes even if the user cancels. Save writes that list to the global preferences, dismisses and
 * then asks the listener to re-sort.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.NotificationSettingAdapter;
import com.fentedex.netmaster.beans.NameStateBean;

import java.util.List;

public class NotificationAppDialog extends BaseDialog {
    public interface OnSortAppListener {
        void sortApp();
    }

    private List<NameStateBean> allApps;
    private NotificationSettingAdapter appAdapter;
    private GridView gridView;
    private Context context;
    private ApplicationEx application;

    private OnSortAppListener sortListener;
    private List<NameStateBean> selectedApps;

    /**
     * Both lists are kept as given, not copied, and listener must be non-null because the save
     * button calls it without checking.
     */
    public NotificationAppDialog(Context context, List<NameStateBean> allApps, List<NameStateBean> selectedApps, OnSortAppListener listener) {
        super(context, R.style.ProcessCleanDialog);
        this.context = context;
        application = (ApplicationEx) context.getApplicationContext();
        this.allApps = allApps;
        this.selectedApps = selectedApps;
        sortListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification_setting);
        gridView = (GridView) findViewById(R.id.apps);
        appAdapter = new NotificationSettingAdapter(context, allApps);
        gridView.setAdapter(appAdapter);
        gridView.setOnItemClickListener(new AppItemClickListener());
        TextView cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView saveButton = (TextView) findViewById(R.id.ok_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persist the selected apps as a comma-separated list
                StringBuilder builder = new StringBuilder("");
                // Each value is followed by a comma, so values "a" and "b" give "a,b," and an
                // empty selection gives "".
                for (int i = 0; i < selectedApps.size(); i++) {
                    builder.append(selectedApps.get(i).value).append(",");
                }
                application.getGlobalSettingPreference().edit().putString("notification_filter_app", builder.toString()).commit();
                dismiss();
                // The sort callback runs after the preference is committed with commit
                // (synchronous), so the listener can read the new value.
                sortListener.sortApp();
            }
        });
    }

    public class AppItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The checkbox background is changed on the clicked row directly, and the adapter is
            // not notified. List.remove(Object) matches by equals, so the removed entry is the
            // first equal bean in selectedApps.
            if (allApps.get(position).selected) {
                allApps.get(position).selected = false;
                selectedApps.remove(allApps.get(position));
                view.findViewById(R.id.check_box).setBackgroundResource(R.drawable.checkbox_notification);
            } else {
                allApps.get(position).selected = true;
                selectedApps.add(allApps.get(position));
                view.findViewById(R.id.check_box).setBackgroundResource(R.drawable.checked);
            }
        }
    }
}
