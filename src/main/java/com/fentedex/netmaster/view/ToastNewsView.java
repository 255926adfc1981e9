/*
 * Inflates one of two news-card layouts and keeps references to its image and title views. A
 * styled integer attribute chooses the layout: 0 picks the left variant and any other value the
 * right. The constructor used from code always takes the left layout. A default cover drawable can
 * be stored for later use.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;

public class ToastNewsView extends RelativeLayout {
    TextView titleView;
    ImageView imageView;
    Drawable defaultCover;

    public ToastNewsView(Context context) {
        super(context);
        initView(context, 0);
    }

    public ToastNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray ta = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.ToastNewsView, 0, 0);
        int type = 0;
        // initView sits in finally, so the layout is inflated even if reading the attribute
        // throws. In that case type is still 0, the left layout is used, and the exception then
        // propagates.
        try {
            type = ta.getInteger(0, 0);
        } finally {
            initView(context, type);
            ta.recycle();
        }
    }

    private void initView(final Context context, final int type) {
        final LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate((type == 0) ? R.layout.item_toast_wifi_news_left
                : R.layout.item_toast_wifi_news_right, this);
        imageView = (ImageView) findViewById(R.id.iv_image);
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    public void setDefaultCover(final Drawable cover) {
        defaultCover = cover;
    }

}
