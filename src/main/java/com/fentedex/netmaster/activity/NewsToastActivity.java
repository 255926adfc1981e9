/*
 * Shows a temporary overlay card built from the intent extras "address" and "newsList", with a
 * weather row and a short news preview. updateFromIntent resets all animation and timer state,
 * fills the views and adds up contentHeight, which the enter and exit animations use as the slide
 * distance. onResume starts the enter animation after 500 ms. When the slide ends, handler message
 * 1 makes the background clickable after 2 s, and message 0 closes the card after 20 s unless a
 * touch resets it. Closing by back, the background or the X runs through showEndAnim, which slides
 * the card out and then finishes, while the weather row and status clicks leave at once.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.NewsToastAdapter;
import com.fentedex.netmaster.eventbus.message.EventFinishActivity;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.utils.NewsToastViewHolder;
import com.fentedex.netmaster.view.NewsToastStatusView;
import com.fentedex.netmaster.view.WeatherToastView;
import com.fentedex.netmaster.weather.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsToastActivity extends BaseActivity implements View.OnClickListener, NewsToastStatusView.OnStatusClickListener {

    /**
     * backgroundView is the dimmed backdrop, and animContainer is the card that slides in and out.
     */
    private View backgroundView, animContainer;// 背景，动画容器
    private WeatherToastView weatherView;
    private ListView newsListView;
    private View closeIcon;
    private Address address;
    /**
     * Card height in pixels, rebuilt on each updateFromIntent; it sets how far the card slides.
     */
    private int contentHeight = 0;
    private NewsToastAdapter newsAdapter;
    private NewsToastViewHolder newsListHelper;
    private NewsToastStatusView statusView;

    /**
     * True between onResume and onPause, so a delayed enter animation does not start while the
     * screen is paused.
     */
    boolean resumed = false;

    /**
     * Message 0 is the auto-close and message 1 makes the backdrop clickable; updateFromIntent
     * removes both.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showEndAnim();
                FlurryAgent.logEvent("Toast通知--新聞自动消息关闭");
            } else if (msg.what == 1) {
                backgroundView.setClickable(true);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_toast);
        initLanguage();
        updateFromIntent(getIntent());
        statusView.onCreate();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The enter animation is scheduled only when it has not yet run for the current content,
        // and updateFromIntent clears the flag so a new intent plays it again.
        if (!animationStarted) {
            animContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (resumed)
                        showEnterAnim();
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // The status view is released before the superclass teardown.
        statusView.onDestory();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FlurryAgent.logEvent("Toast通知--新聞点击返回键");
        showEndAnim();
    }

    private void initLanguage() {
        backgroundView = findViewById(R.id.v_bk);
        animContainer = findViewById(R.id.ll_anim);
        weatherView = (WeatherToastView) findViewById(R.id.weather_view);
        newsListView = (ListView) findViewById(R.id.lv_news);
        newsAdapter = new NewsToastAdapter(this);
        newsListView.setAdapter(newsAdapter);
        closeIcon = findViewById(R.id.font_icon_close);
        newsListHelper = new NewsToastViewHolder(this);
        closeIcon.setOnClickListener(this);
        weatherView.setOnClickListener(this);
        backgroundView.setOnClickListener(this);
        statusView = (NewsToastStatusView) findViewById(R.id.net_status_view);
        statusView.setToastStatusViewListner(this);
    }

    /**
     * The card and backdrop are hidden and pending timers and animators cancelled first, so
     * content arriving mid-animation starts again from the hidden state.
     */
    private void updateFromIntent(Intent intent) {
        animContainer.setVisibility(View.INVISIBLE);
        backgroundView.setVisibility(View.INVISIBLE);
        backgroundView.clearAnimation();
        backgroundView.setClickable(false);
        handler.removeMessages(0);
        handler.removeMessages(1);
        if (hideAnimator != null)//取消未取消的动画
            hideAnimator.cancel();
        if (showAnimator != null)
            showAnimator.cancel();
        animationStarted = false;
        Resources res = getResources();
        // The base height is the action bar plus dp96 plus 3 dp; the weather row adds dp82, and
        // the news area adds either dp140 or the adapter's item height.
        contentHeight = res.getDimensionPixelSize(R.dimen.actionbar_height) + res.getDimensionPixelSize(R.dimen.dp96) + DisplayUtils.dp2Px(3);
        int size = 0;
        if (intent != null) {
            address = (Address) intent.getSerializableExtra("address");
            weatherView.fillView(address);
            // The weather row adds height only when fillView has left it visible.
            if (weatherView.getVisibility() == View.VISIBLE)
                contentHeight += res.getDimensionPixelSize(R.dimen.dp82);
            findViewById(R.id.ll_actionbar).setBackgroundColor(weatherView.getBgColor());
            List datas = intent.getParcelableArrayListExtra("newsList");
            if (datas != null)
                size = datas.size();
            // Example: 5 items and visible weather fall to the else branch, and the list shows the
            // first 2.
            if (weatherView.getVisibility() != View.VISIBLE && datas != null && datas.size() >= 3) {//无天气，有至少3个新闻时 显示 单列新闻
                contentHeight += res.getDimensionPixelSize(R.dimen.dp140);
                newsListHelper.enable();
                newsListHelper.fillView(datas);
                newsListView.setVisibility(View.GONE);
            } else {
                newsListView.setVisibility(View.VISIBLE);
                if (size > 0) {
                    List data = new ArrayList();
                    int count = 0;
                    int max = 2;
                    if (compactMode)
                        max = 1;//紧凑模式下 只显示一条
                    // count and i advance together, so this copies the first min(max, size) items.
                    for (int i = 0; count < max && i < size; count++, i++) {
                        data.add(datas.get(i));
                    }
                    newsAdapter.setData(data);
                    // The height is read after setData, so it reflects the copied items only.
                    contentHeight += newsAdapter.getItemsHeight();
                    newsAdapter.notifyDataSetChanged();
                }
            }
        } else
            weatherView.setVisibility(View.GONE);

        // Gives a value such as "has news,no weather" for the load event.
        String msg = (size > 0 ? "has news" : "no news") + "," + (weatherView.getVisibility() == View.VISIBLE ? "has weather" : "no weather");
        Map<String, String> params = new HashMap<>();
        params.put("DataLoading", msg);
        FlurryAgent.logEvent("新闻Toast--数据加载", params);
        statusView.initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_bk:
                showEndAnim();
                FlurryAgent.logEvent("Toast通知--新聞点击空白");
                break;
            case R.id.font_icon_close:
                showEndAnim();
                FlurryAgent.logEvent("Toast通知--新聞点击X");
                break;
            case R.id.weather_view:
                FlurryAgent.logEvent("Toast通知--新聞点击天气");
                toNewsList();
                break;
        }
    }


    /**
     * This sees every touch before the child views do. While the backdrop is visible, a press
     * cancels the 20 s auto-close and a release or cancel starts it again. Events are always
     * passed on to the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (backgroundView.getVisibility() == View.VISIBLE)//挂20秒无人点击 则自动消失
                handler.removeMessages(0);
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (backgroundView.getVisibility() == View.VISIBLE)
                handler.sendEmptyMessageDelayed(0, 20000);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens the news list in a new task with the current address, then finishes without the exit
     * animation.
     */
    public void toNewsList() {
        Intent intent = ActivityLauncher.getNewsListIntent(NewsToastActivity.this, address, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The animators are kept in fields so updateFromIntent can cancel them.
     */
    ObjectAnimator showAnimator, hideAnimator;
    boolean animationStarted = false;
    /**
     * Blocks a second exit animation while one is running, and is cleared when it ends.
     */
    boolean closing = false;

    /**
     * The card slides up from contentHeight pixels below to its place in 500 ms while the backdrop
     * fades in over 1 s; the auto-close and clickable timers start only after the slide ends.
     */
    private void showEnterAnim() {
        if (!animationStarted) {
            animationStarted = true;
            showAnimator = ObjectAnimator.ofFloat(animContainer, "translationY", contentHeight, 0);
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);//透明度变化
            showAnimator.setDuration(500);
            animation.setDuration(1000);
            showAnimator.start();
            backgroundView.startAnimation(animation);
            animContainer.setVisibility(View.VISIBLE);
            backgroundView.setVisibility(View.VISIBLE);
            statusView.checkConnectStatus();
            FlurryAgent.logEvent("新聞Toast頁");
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    handler.sendEmptyMessageDelayed(0, 20000);
                    handler.sendEmptyMessageDelayed(1, 2000);//2秒后背景才可点击

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    public void showEndAnim() {
        if (!isFinishing() && !closing) {
            closing = true;
            // The card slides 50 px past its own height, so with a contentHeight of 600 it moves
            // from 0 to 650.
            hideAnimator = ObjectAnimator.ofFloat(animContainer, "translationY", 0, contentHeight + 50);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);//透明度变化
            hideAnimator.setDuration(300);
            animation.setDuration(300);
            hideAnimator.start();
            backgroundView.startAnimation(animation);
            // The backdrop is hidden at once, which also stops dispatchTouchEvent from starting
            // the auto-close timer again during the exit.
            backgroundView.setVisibility(View.INVISIBLE);
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animContainer.setVisibility(View.INVISIBLE);
                    closing = false;
                    // The activity finishes only after the slide-out has completed.
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }

    public void onEventMainThread(EventFinishActivity event) {
        finish();
    }

    /**
     * When true, the plain list in updateFromIntent keeps one news item instead of two.
     */
    private boolean compactMode = false;

    @Override
    public void onStatusClick(int type) {
        switch (type) {
            case 1:
                FlurryAgent.logEvent("新闻Toast--点击流量日报");
                break;
            case 2:
                FlurryAgent.logEvent("新闻Toast--点击网速");
                break;
            case 3:
                FlurryAgent.logEvent("新闻Toast--点击蹭网");
                break;
        }
        finish();
    }
}
