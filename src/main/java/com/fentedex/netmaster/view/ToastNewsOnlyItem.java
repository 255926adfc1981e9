/*
 * Builds a news row from a layout holding a title, a date-and-publication line and an image, and
 * binds a HubiiArticle to it. Construction inflates the layout and applies optional styled
 * attributes for the title's line limit and the paddings. fillView hides the row for a null
 * article. Otherwise it fills the text and either loads the article image through the shared
 * Universal Image Loader instance or hides the image view. The image options are built on first
 * use and then reused.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;
import com.fentedex.netmaster.adapter.NewsAdapter;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ToastNewsOnlyItem extends RelativeLayout {

    private TextView titleView, moreView;
    private ImageView imageView;
    public HubiiArticle article;
    DisplayImageOptions imageOptions;

    public ToastNewsOnlyItem(Context context) {
        super(context);
        initView(context, null);
    }

    public ToastNewsOnlyItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ToastNewsOnlyItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(final Context context, final AttributeSet attrs) {
        final LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_news_only_item, this);
        titleView = (TextView) findViewById(R.id.tv_news_title);
        moreView = (TextView) findViewById(R.id.tv_news_more);
        imageView = (ImageView) findViewById(R.id.iv_image);
        setBackgroundResource(R.drawable.selector_toast_news_bg);
        // Only the XML constructors pass attributes, so a row built in code keeps the layout's own
        // line limit and paddings.
        if (attrs != null) {
            final TypedArray ta = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleable.ToastNewsOnlyItem, 0, 0);
            try {
                final int maxLines = ta.getInteger(4, 0);
                // When the attribute is unset the default is 0, which leaves the title's line
                // limit as the layout sets it.
                if (maxLines > 0) {
                    titleView.setMaxLines(maxLines);
                }
                final int marginH = (int) ta.getDimension(2, 0);
                final int marginB = (int) ta.getDimension(3, 0);
                final int marginL = (int) ta.getDimension(0, 0);
                final int marginR = (int) ta.getDimension(1, 0);
                // Top spacing goes above the title and bottom spacing below the date line, so
                // together they pad the text block. Left and right spacing apply to both lines.
                titleView.setPadding(marginL, marginH, marginR, 0);
                moreView.setPadding(marginL, 0, marginR, marginB);

            } finally {
                // recycle sits in finally, so the TypedArray is released even if reading an
                // attribute throws.
                ta.recycle();
            }
        }
    }

    public void fillView(final HubiiArticle article, final boolean bShowImage) {

        this.article = article;
        if (this.article == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // The header may hold HTML markup, which Html.fromHtml renders. A null header shows
            // empty text.
            titleView.setText(article.Header != null ? Html.fromHtml(article.Header) : "");
            moreView.setText(NewsAdapter.getDateAndPublication(getContext(), article));

            if (bShowImage && article.hasImage()) {
                imageView.setVisibility(VISIBLE);
                // The options must exist before displayImage is called. Building them here also
                // triggers the adapter's loader setup on the first image.
                initImageOptions();
                ImageLoader.getInstance().displayImage(article.Image.url, imageView, imageOptions);
            } else {
                imageView.setVisibility(GONE);
            }
        }
    }

    private void initImageOptions() {
        if (imageOptions == null) {
            // The image is transparent while loading, for an empty URL and on failure. It is
            // cached in memory and on disk, rotated according to EXIF, stretched exactly in
            // RGB_565, and cleared before each load so a reused row never shows a previous image.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(android.R.color.transparent)
                    .showImageForEmptyUri(android.R.color.transparent)
                    .showImageOnFail(android.R.color.transparent)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                    .build();
            // Because of the null check above, this runs only once per row: when the options are
            // first built, before the first displayImage call.
            NewsAdapter.imageLoaderConfigInit(getContext());
        }
    }
}
