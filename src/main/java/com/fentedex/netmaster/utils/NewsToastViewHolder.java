/*
 * Fills a three-item news panel inside a NewsToastActivity and routes clicks on it. enable
 * inflates the panel from a ViewStub and must run before fillView, which does nothing until then.
 * Clicking an item opens that article's detail screen in a new task and finishes the activity. The
 * "more" icon logs an analytics event and hands off to activity.toNewsList().
 */
package com.fentedex.netmaster.utils;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.NewsToastActivity;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ToastNewsOnlyItem;

import java.util.List;

public class NewsToastViewHolder implements View.OnClickListener {
	final NewsToastActivity activity;

	View newsView;
	ToastNewsOnlyItem[] newsItems;
	FontIconView moreIcon;

	public NewsToastViewHolder(NewsToastActivity activity) {
		this.activity = activity;
	}

	public void enable() {
		// A ViewStub replaces itself when inflated, so this guard makes repeat calls do nothing.
		if (newsView == null) {
			newsView = ((ViewStub) activity.findViewById(R.id.stub_news_only)).inflate();

			newsItems = new ToastNewsOnlyItem[3];
			newsItems[0] = (ToastNewsOnlyItem) newsView.findViewById(R.id.news_item_1);
			newsItems[1] = (ToastNewsOnlyItem) newsView.findViewById(R.id.news_item_2);
			newsItems[2] = (ToastNewsOnlyItem) newsView.findViewById(R.id.news_item_3);

			moreIcon = (FontIconView) newsView.findViewById(R.id.font_icon_more);

			newsItems[0].setOnClickListener(this);
			newsItems[1].setOnClickListener(this);
			newsItems[2].setOnClickListener(this);
			moreIcon.setOnClickListener(this);
		}
	}

	public void fillView(List<HubiiArticle> articles) {
		if (newsView != null) {
			// A null list or one with fewer than three articles hides the whole panel, and
			// articles past the third are ignored.
			if (articles != null && articles.size() >= 3) {

				newsView.setVisibility(View.VISIBLE);

				// Only the first article that has an image is passed true. For example, if only
				// items 2 and 3 have images, item 2 gets true and items 1 and 3 get false.
				boolean hasBigImage = false;
				for (int i = 0; i < 3; i++) {
					HubiiArticle article = articles.get(i);
					if (!hasBigImage && article.hasImage()) {
						newsItems[i].fillView(article, true);
						hasBigImage = true;
					} else {
						newsItems[i].fillView(article, false);
					}
				}
			} else {
				newsView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.news_item_1:
			// Opens the article stored in the item; an item never filled holds null, and
			// openArticle ignores it.
			openArticle(newsItems[0].article);
			break;

		case R.id.news_item_2:
			openArticle(newsItems[1].article);
			break;

		case R.id.news_item_3:
			openArticle(newsItems[2].article);
			break;

		case R.id.font_icon_more:
			FlurryAgent.logEvent("新闻Toast--点击更多");
			activity.toNewsList();
			break;
		}
	}

	private void openArticle(HubiiArticle article) {
		if (article != null) {
			FlurryAgent.logEvent("新闻Toast--点击新闻详情");
			Intent intent = ActivityLauncher.getNewsDetailIntent(activity, article.ArticleId, true);
			// The detail screen starts in a new task, and the toast activity is then finished so
			// it does not stay behind it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
