/*
 * Two-tab screen over a pager holding the history and gray-list fragments. A tab tap switches
 * pages through onClick. While the pager scrolls, its listener fades the tab titles and moves the
 * triangle indicator; on reaching page 1 it marks the gray list read, hides the red dot and loads
 * the gray page's ad the first time. The gray fragment reports list changes through its size
 * listener, which shows the red dot while uncleanNum is positive.
 */
package com.fentedex.netmaster.activity;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.adapter.FragmentListAdapter;
import com.fentedex.netmaster.firewall.CleanGrayFragment;
import com.fentedex.netmaster.firewall.CleanHistoryFragment;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.NotScrollViewPager;
import com.fentedex.netmaster.view.RedTipTextView;
import com.fentedex.netmaster.view.VriangleView;

import java.util.ArrayList;
import java.util.List;

/**
 * History of the real-time speed protection: page 0 lists the apps it stopped, page 1 the gray
 * list of apps it flagged. The gray tab shows a red dot while the gray list has unread entries.
 */
public class CleanHistoryActivity extends BaseActivity implements View.OnClickListener {

    private NotScrollViewPager viewPager;
    private TextView historyTabText;
    private RedTipTextView grayTabText;
    private VriangleView triangleView;
    private CleanHistoryFragment historyFragment;
    private CleanGrayFragment grayFragment;
    /**
     * Guards loadAd so it runs once per activity instance, however often page 1 is selected.
     */
    private boolean grayAdLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_history);
        StatusBarUtils.translucentStatusBar(this);

        viewPager = (NotScrollViewPager) findViewById(R.id.clean_history_viewpager);
        historyTabText = (TextView) findViewById(R.id.gprs_textView);
        grayTabText = (RedTipTextView) findViewById(R.id.total_textView);
        triangleView = (VriangleView) findViewById(R.id.vriangle_view);

        historyFragment = new CleanHistoryFragment();
        grayFragment = new CleanGrayFragment();
        grayFragment.setOnListSizeChangeListener(new CleanGrayFragment.OnListSizeChangeListener() {
            @Override
            public void onChange(int size, int uncleanNum) {
                // size is ignored; only uncleanNum decides whether the dot shows.
                grayTabText.setShowRedTip(uncleanNum > 0);
            }
        });
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(historyFragment);
        fragments.add(grayFragment);
        // The list order fixes the page indices, 0 for history and 1 for the gray list, which
        // onClick and onPageSelected rely on.
        viewPager.setAdapter(new FragmentListAdapter(getFragmentManager(), fragments, this));

        historyTabText.setOnClickListener(this);
        // The gray tab's click target is its whole layout, while the history tab listens on its
        // text view; onClick switches on those two ids.
        findViewById(R.id.total_layout).setOnClickListener(this);
        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Same tab fading as FireWallManagerActivity: the current page's title is brighter.
                triangleView.setState(position + positionOffset);
                // Alpha trace: on page 0 the history title gets (2 - 0) * 127 = 254 and the gray
                // one (0 + 1) * 127 = 127. Halfway, at offset 0.5, both get 190, and on page 1
                // history gets 127 and gray 254, so alpha stays between 127 and 254.
                historyTabText.setTextColor(Color.argb((int) ((2 - position - positionOffset) * 127), 255, 255, 255));
                grayTabText.setTextColor(Color.argb((int) ((position + 1 + positionOffset) * 127), 255, 255, 255));
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    // Seen once means read: the gray records are written as read when the page
                    // goes away.
                    grayFragment.setAllRead();
                    // Hidden here directly, without waiting for the size listener to report again.
                    grayTabText.setShowRedTip(false);
                    if (!grayAdLoaded) {
                        grayAdLoaded = true;
                        grayFragment.loadAd();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // onPageSelected also fires for a tap, so tapping the gray tab marks it read just as
            // reaching it any other way does.
            case R.id.gprs_textView:
                viewPager.setCurrentItem(0);
                break;
            case R.id.total_layout:
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
