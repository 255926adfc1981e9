/*
 * Asks the user to confirm turning something off, and calls back through DisableListener only on
 * OK. The content is set 280dp wide. setContent and set_NM_icon change the text and icon after
 * construction, and each returns quietly if its view is missing from the layout.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.manager.DisplayUtils;

public class ScreenLockDisableDialog extends BaseDialog implements View.OnClickListener {

    public interface DisableListener {
        void doDisable();
    }

    /**
     * May be null, in which case OK just closes the dialog.
     */
    private DisableListener listener;

    public ScreenLockDisableDialog(Context context, DisableListener listener) {
        super(context, R.style.CustomProgressDialog);


        // The 280dp is turned into pixels through DisplayUtils and passed as the content width
        // below.
        int width = DisplayUtils.dp2Px(280);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_screenlock_disable, null);
        setContentView(v, lp);

        this.listener = listener;

        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void setContent(int ResId) {
        TextView contentTextView = (TextView) findViewById(R.id.content_textview);

        if (contentTextView != null) {
            contentTextView.setText(ResId);
        }
    }

    /**
     * Replaces the icon view's background and text with a green circle and a string resource.
     */
    public void set_NM_icon() {

        TextView tv = (TextView) findViewById(R.id.icon);

        if (tv != null) {
            tv.setBackgroundResource(R.drawable.shape_circle_green);
            tv.setText(R.string.icon_about);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.ok_button:
                // The dialog closes before doDisable runs, so the callback can open other windows
                // without this one in the way.
                dismiss();
                if (listener != null) {
                    listener.doDisable();
                }
                break;
            default:
                break;
        }
    }

}
