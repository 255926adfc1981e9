/*
 * Fills the news toast list with article rows of fixed height and turns taps on them into
 * navigation in the owning NewsToastActivity. setData swaps in the article list, getView builds a
 * fresh row for each position, and a NewsHolder binds one article to it. The last row gets a
 * "more" section in place of the cover image. Images load through the shared Universal Image
 * Loader, which is configured in the constructor before any row is bound. getItemsHeight lets the
 * caller size the list from the row count.
 */
package com.fentedex.netmaster.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.NewsToastActivity;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.manager.DisplayUtils;

import java.util.List;

public class NewsToastAdapter extends BaseAdapter {

    /**
     * Options for article covers: the default cover drawable is shown while loading, for a missing
     * URL and on failure, and images are cached in memory and on disk as RGB_565.
     */
    final com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    final com.nostra13.universalimageloader.core.DisplayImageOptions emptyImageOptions;

    List<HubiiArticle> articles;
    final int itemHeight;

    final NewsToastActivity activity;

    public NewsToastAdapter(NewsToastActivity cxt) {
        super();
        this.activity = cxt;
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_news_cover).showImageForEmptyUri(R.drawable.default_news_cover)
                .showImageOnFail(R.drawable.default_news_cover).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
        // Same loading setup but with transparent placeholders. It is used for the small image in
        // the last row's more section, so nothing shows until a picture arrives.
        emptyImageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent).showImageForEmptyUri(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();


        NewsAdapter.imageLoaderConfigInit(activity);


        // Row height in pixels, dp76 plus 3dp; getView forces every row to this height and
        // getItemsHeight multiplies by it.
        itemHeight = cxt.getResources().getDimensionPixelSize(R.dimen.dp76) + DisplayUtils.dp2Px(3);
    }

    public void setData(List<HubiiArticle> list) {
        articles = list;
    }

    public int getItemsHeight() {
        // Total height of the current rows; for example, 3 articles give 3 * itemHeight, and no
        // list gives 0.
        return getCount() * itemHeight;
    }

    @Override
    public int getCount() {
        return articles != null ? articles.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own NewsHolder.
        convertView = LayoutInflater.from(activity).inflate(
                R.layout.layout_news_toast_item, null);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        convertView.setLayoutParams(params);

        NewsHolder holder = new NewsHolder(convertView);
        convertView.setTag(holder);
        // The flag is true only for the last position, so that row alone shows the more section.
        holder.fillNews(articles.get(position), position == getCount() - 1);

        return convertView;
    }

    class NewsHolder implements View.OnClickListener {
        public NewsHolder(View view) {
            rootView = view;
            newsLayout = view.findViewById(R.id.rl_news);
            imageView = (ImageView) view.findViewById(R.id.iv_image);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            moreTextView = (TextView) view.findViewById(R.id.tv_more);

            gapView = view.findViewById(R.id.v_gap);

            moreLayout = view.findViewById(R.id.rl_more);
            moreImageView = (ImageView) view.findViewById(R.id.iv_image_more);

            newsLayout.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
        }

        View rootView;
        View newsLayout;
        ImageView imageView;
        TextView titleView;
        TextView moreTextView;


        View gapView;

        View moreLayout;

        ImageView moreImageView;

        HubiiArticle article;

        public void fillNews(HubiiArticle art, boolean isShowMore) {
            article = art;
            // A null article hides the row instead of leaving old content in it.
            if (article != null) {
                rootView.setVisibility(View.VISIBLE);

                titleView.setText(article.Header != null ? Html.fromHtml(article.Header) : "");
                moreTextView.setText(NewsAdapter.getDateAndPublication(activity, article));

                if (isShowMore) {
                    imageView.setVisibility(View.GONE);

                    moreLayout.setVisibility(View.VISIBLE);
                    gapView.setVisibility(View.VISIBLE);

                    // In the last row the big cover is hidden, and the more image loads the
                    // article's image URL. When the article has no image, null is passed, which
                    // shows the transparent placeholder.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                            article.Image != null ? article.Image.url : null,
                            moreImageView, emptyImageOptions);

                } else {
                    if (article.hasImage()) {
                        imageView.setVisibility(View.VISIBLE);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(article.Image.url,
                                imageView, imageOptions);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    moreLayout.setVisibility(View.GONE);
                    gapView.setVisibility(View.GONE);
                }
            } else {
                rootView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_news: {
                    if (article != null) {
                        // Opens the article detail with NEW_TASK set, then finishes this activity
                        // so the toast closes after the tap.
                        Intent intent = ActivityLauncher.getNewsDetailIntent(activity, article.ArticleId, true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);

                        activity.finish();
                        FlurryAgent.logEvent("新闻Toast--点击新闻详情");
                    }

                    break;
                }
                case R.id.rl_more: {
                    FlurryAgent.logEvent("新闻Toast--点击更多");
                    // The more section hands off to the activity, which moves on to the full news
                    // list.
                    activity.toNewsList();
                    break;
                }
            }
        }
    }
}
