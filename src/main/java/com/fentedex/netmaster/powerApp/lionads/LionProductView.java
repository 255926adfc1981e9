/*
 * Shows one product ad as a detail card. The constructor inflates and attaches the layout.
 * setProductAd then fills the icon, banner, title, price, review count, description and action
 * label, and installs a click handler that passes the ad to the listener set by setOnViewClick.
 * Both setters return this for chaining.
 */
package com.fentedex.netmaster.powerApp.lionads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.utils.NumberFormatUtils;

/**
 * Product detail card. Both constructors inflate and attach its layout.
 */
public class LionProductView extends RelativeLayout {
    private View contentView;
    private OnProductClickListener clickListener;

    public interface OnProductClickListener {
        void OnClick(AdItem adItem);
    }

    public LionProductView(Context context) {
        this(context, null);
    }

    public LionProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with no parent, so its own root parameters are dropped and
        // addContentView supplies full width and wrapped height.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_lion_product_detail_view, null);
        addContentView();
    }

    private void addContentView() {
        if (contentView != null) {
            addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public LionProductView setProductAd(AdItem lionProductAd) {
        // A null ad leaves the card unbound and without a click handler.
        if (lionProductAd != null) {
            bindProduct(lionProductAd);
        }
        return this;
    }

    public LionProductView setOnViewClick(OnProductClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    private void bindProduct(final AdItem ad) {
        if (contentView != null) {
            LionAdUtils.loadImage((ImageView) contentView.findViewById(R.id.iv_app_icon), ad.logo);
            LionAdUtils.loadImage((ImageView) contentView.findViewById(R.id.iv_product_detail), ad.banner, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    super.callback(url, iv, bm, status);
                    if (bm != null) {
                        int bitmapWidth = bm.getWidth();
                        int imageViewWidth = iv.getMeasuredWidth();
                        // Keeps the banner's aspect ratio at the view's measured width,
                        // multiplying before dividing. For example, a 1200x600 bitmap in a 360 px
                        // wide view gets a height of 600*360/1200 = 180. A view not yet measured
                        // has width 0 and gets height 0.
                        int scaleImageViewHeight = bm.getHeight() * imageViewWidth / bitmapWidth;
                        iv.getLayoutParams().height = scaleImageViewHeight;
                        iv.setLayoutParams(iv.getLayoutParams());
                        iv.setImageBitmap(bm);
                    }
                }
            });
            ((TextView) contentView.findViewById(R.id.tv_app_title)).setText(ad.title);
            ((TextView) contentView.findViewById(R.id.tv_product_price)).setText(R.string.free);
            ((TextView) contentView.findViewById(R.id.tv_comment_num)).setText("(" + ad.reviewCount + ")");
            ((TextView) contentView.findViewById(R.id.function_of_product)).setText(ad.description);
            // The action label shows the use string when the app is installed and the default
            // action text otherwise.
            if (NumberFormatUtils.isAppInstalled(ApplicationEx.getInstance(), ad.packageName)) {
                ((TextView) contentView.findViewById(R.id.tv_action)).setText(R.string.use);
            } else {
                ((TextView) contentView.findViewById(R.id.tv_action)).setText(R.string.save_result_card_action_default_des);
            }
            // clickListener is read at tap time, so a listener set before or after setProductAd
            // still receives this ad.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.OnClick(ad);
                    }
                }
            });
        }
    }
}
