/*
 * Shows news articles as fixed-height rows, each with a cover image, a headline rendered from HTML
 * and a line giving the source and the article's age. Tapping a row opens that article's detail
 * screen. The constructor sets up the shared Universal Image Loader and builds one set of display
 * options that every row reuses. getView reuses or inflates a row, and the row's NewsViewHolder
 * both fills it and keeps the bound article for its click handler. Callers assign the public
 * articles list directly, and getCount and getView read it on each call.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
	final Activity activity;
	final LayoutInflater inflater;
	final int itemHeight;
	final DisplayImageOptions displayOptions;
	/**
	 * Assigned from outside; while it is null the list shows no rows, because getCount then
	 * reports 0.
	 */
	public List<HubiiArticle> articles = null;

	public NewsAdapter(Activity context) {
		this.activity = context;
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
		// getView forces every row to this height, whatever the layout file declares.
		this.itemHeight = context.getResources().getDimensionPixelSize(R.dimen.dp90);
		// Must run before any displayImage call; it configures the image loader singleton only the
		// first time.
		imageLoaderConfigInit(activity);
		// Loading, missing-URL and failed images all fall back to the default cover.
		// resetViewBeforeLoading clears a recycled ImageView so it does not show the previous
		// article's picture while the new one loads, and RGB_565 uses two bytes per pixel instead
		// of four.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_news_cover)
		.showImageForEmptyUri(R.drawable.default_news_cover)
		.showImageOnFail(R.drawable.default_news_cover)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
	}

	@Override
	public int getCount() {
		return this.articles != null ? this.articles.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return articles.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0L;
	}

	@Override
	public View getView(int arg0, View contentView, ViewGroup parent) {
		Object obj = getItem(arg0);
		// A recycled view is reused only if its id shows it came from item_news; any other view is
		// replaced, so the tag cast below always finds a NewsViewHolder.
		if (contentView == null || contentView.getId() != R.id.rlt_item_news_root) {
			contentView = inflater.inflate(R.layout.item_news, null);
			// -1 is MATCH_PARENT for the width; the height is the fixed itemHeight.
			contentView.setLayoutParams(new AbsListView.LayoutParams(-1, itemHeight));
			NewsViewHolder holder = new NewsViewHolder(contentView);
			contentView.setTag(holder);
		}	

		((NewsViewHolder) contentView.getTag()).fillView((HubiiArticle)obj);

		return contentView;
	}

	class NewsViewHolder {
		View rootView;
		ImageView image;
		TextView title;
		TextView date;
		HubiiArticle article;
		public NewsViewHolder(View view) {
			this.rootView = view;
			this.image = (ImageView)this.rootView.findViewById(R.id.iv_image);
			this.title = (TextView)this.rootView.findViewById(R.id.tv_title);
			this.date = (TextView)this.rootView.findViewById(R.id.tv_date);
			// The listener is set once per inflated row and reads the article field when clicked,
			// so after recycling it opens whichever article fillView bound last.
			this.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(article != null) {
						Intent intent = ActivityLauncher.getNewsDetailIntent(activity, article.ArticleId,false);
						activity.startActivity(intent);
						// Replaces the default transition with a slide-in, which only works when
						// called right after startActivity.
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_empty);
					}	
				}
			});
		}

		public void fillView(HubiiArticle article) {
			this.article = article;
			// A null article blanks the text and hides the image, so a recycled row keeps no stale
			// content.
			if (this.article != null) {
				// The header may hold HTML markup, which is shown as styled text; a null header
				// becomes empty.
				this.title.setText(article.Header != null? Html.fromHtml(article.Header) : "");
				this.date.setText(getDateAndPublication(activity,article));
				if(article.hasImage()) {
					this.image.setVisibility(View.VISIBLE);
					// Loads the image asynchronously into this view, using the options built in
					// the constructor.
					ImageLoader.getInstance().displayImage(article.Image.url, this.image,displayOptions);
				} else {
					this.image.setVisibility(View.GONE);
				}
					
			} else {
				this.title.setText("");
				this.date.setText("");
				this.image.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Traced cases: a null article gives ""; an empty name with time 0 gives null; name "Times"
	 * with time 0 gives "Times"; name "Times" with a positive time gives "Times - " followed by
	 * the NumberFormatUtils.getDuringTime text.
	 */
	public static String getDateAndPublication(Context context, HubiiArticle article) {
		String publicated = "";

		if (article != null) {
			publicated = null;
			long time = article.PublishedTime;
			if (TextUtils.isEmpty(article.PublicationName)) {
				if (time > 0L)
					publicated = NumberFormatUtils.getDuringTime(context, time);
			} else {
				publicated = article.PublicationName;
				if (time > 0L) {
					publicated = publicated + " - " + NumberFormatUtils.getDuringTime(context, time);
				}
			}
		}

		return publicated;
	}

	/**
	 * Configures the loader only when the singleton is not yet initialised, so later calls do
	 * nothing. It uses five threads below normal priority and LIFO order, so the rows scrolled
	 * into view most recently load first. Memory holds an LRU cache of 2 MB, and the disk cache
	 * keeps up to 100 files with MD5 names. Downloads have a 5 s connect timeout and a 30 s read
	 * timeout.
	 */
	public static void imageLoaderConfigInit(Context context) {
		if(!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.memoryCacheExtraOptions(480, 800)
			.threadPoolSize(5)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache(2 * 1024 * 1024))
			.memoryCacheSize(2 * 1024 * 1024)
			.discCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.discCacheFileCount(100)
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
			.writeDebugLogs()
			.build();

			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config);
		}

	}
}
