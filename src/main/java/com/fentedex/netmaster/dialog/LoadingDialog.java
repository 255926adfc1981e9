/*
 * Shows a modal loading dialog with a hint text, sized to the dp210 dimension but never wider than
 * the screen minus the dp16 padding. The constructor inflates the layout and looks up the text
 * view, so setLoadingText is usable right after construction.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aza2.netmaster.R;

public class LoadingDialog extends BaseDialog {
    private TextView loadingText;

    private Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        // Neither an outside touch nor the back key closes it, so the caller must call dismiss
        // when the work ends.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Resources resources = context.getResources();
        int displayWidth = resources.getDisplayMetrics().widthPixels;
        int dialogPadding = resources.getDimensionPixelOffset(R.dimen.dp16);
        int maxWidth = resources.getDimensionPixelOffset(R.dimen.dp210);
        maxWidth = maxWidth > displayWidth - dialogPadding ? displayWidth - dialogPadding : maxWidth;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);

        setContentView(contentView, layoutParams);
        this.context = context;
        initViews();
    }

    private void initViews() {
        loadingText = (TextView) findViewById(R.id.tv_loading_hint);
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void setLoadingText(int resId) {
        loadingText.setText(resId);
    }
}
