/*
 * Two-page firewall screen: a NotScrollViewPager holds a FirewallFragment at index 0 and a
 * FirewallLogFragment at index 1, with two header tabs and a triangle indicator that follow the
 * scroll. onCreate must create the views, then the fragments, then the listeners, because the
 * pager adapter reads the fragments list. The starting page comes from the "page" extra, and each
 * onResume also applies a one-shot "fragment_index" extra. Back opens the main screen first when
 * the screen was entered from the toolbar or smart lock.
 */
package com.fentedex.netmaster.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.firewall.FirewallFragment;
import com.fentedex.netmaster.firewall.FirewallLogFragment;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.NotScrollViewPager;
import com.fentedex.netmaster.view.RedTipTextView;
import com.fentedex.netmaster.view.VriangleView;

import java.util.ArrayList;
import java.util.List;

public class FireWallManagerActivity extends BaseActivity implements View.OnClickListener {

    private NotScrollViewPager viewPager;
    private android.support.v13.app.FragmentPagerAdapter pagerAdapter;
    /**
     * Holds the two fragment instances that the pager adapter hands out by position.
     */
    private List<android.app.Fragment> fragments;
    private RedTipTextView totalTextView;
    private TextView gprsTextView;
    private VriangleView triangleView;
    private FirewallFragment firstFragment;
    private FirewallLogFragment secondFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fire_wall_manger);
        StatusBarUtils.translucentStatusBar(this);
        initViews();
        initFragments();
        initListeners();
    }

    private void initViews() {
        viewPager = (NotScrollViewPager) findViewById(R.id.clean_history_viewpager);
        gprsTextView = (TextView) findViewById(R.id.gprs_textView);
        totalTextView = (RedTipTextView) findViewById(R.id.total_textView);
        triangleView = (VriangleView) findViewById(R.id.vriangle_view);
    }

    private void initFragments() {
        // Adds 1 to AppFunctionGuide.shownFunctions each time this screen is created.
        AppFunctionGuide.shownFunctions.add(1);
        fragments = new ArrayList<android.app.Fragment>();
        firstFragment = new FirewallFragment();
        secondFragment = new FirewallLogFragment();
        fragments.add(firstFragment);
        fragments.add(secondFragment);
    }

    private void initListeners() {
        // The adapter returns the prebuilt fragments instead of creating new ones, so getCount is
        // 2.
        pagerAdapter = new android.support.v13.app.FragmentPagerAdapter(getFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public android.app.Fragment getItem(int position) {
                return fragments.get(position);
            }
        };

        findViewById(R.id.total_layout).setOnClickListener(this);
        gprsTextView.setOnClickListener(this);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // Defaults to page 0; ViewPager clamps an out-of-range value to the nearest valid page.
        viewPager.setCurrentItem(getIntent().getIntExtra("page", 0));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // fade the tab titles according to the scroll position
                triangleView.setState(position + positionOffset);
                // Alpha moves between 127 and 254. Example: resting on page 0 gives gprs 254 and
                // total 127; halfway (position 0, offset 0.5) both get (int)(1.5 × 127) = 190; on
                // page 1 the values swap.
                gprsTextView.setTextColor(Color.argb((int)((2 - position - positionOffset) * 127), 255, 255, 255));
                totalTextView.setTextColor(Color.argb((int)((position + 1 + positionOffset) * 127), 255, 255, 255));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Tapping the total tab shows the log fragment at index 1, and the GPRS tab shows the firewall
     * fragment at index 0.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.total_layout:
                viewPager.setCurrentItem(1);
                break;
            case R.id.gprs_textView:
                viewPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a fragment_index extra delivered before a resume still switches
        // pages.
        selectFragmentFromIntent();
    }
    
    @Override
    public void onBackPressed() {
        // The main screen is launched with argument 1 before this activity closes.
        if (isEnterToolsbar() || isEnterSmartLock()) {
            ActivityLauncher.toMain(this, 1);
        }
        super.onBackPressed();
    }

    private void selectFragmentFromIntent() {
        // The default 255 is outside 0..1, so nothing changes when the extra is absent; a valid
        // index is removed after use so later resumes don't jump back, and the switch has no
        // smooth scroll.
        int currentIndex = getIntent().getIntExtra("fragment_index", 255);
        if (currentIndex < 2 && currentIndex >= 0) {
            getIntent().removeExtra("fragment_index");
            viewPager.setCurrentItem(currentIndex, false);
        }
    }
    
    /**
     * Returns the same value as the inherited isEnterSmartLock.
     */
    public boolean isEnterSmartLockFragment() {

        if (isEnterSmartLock()) {
            return true;
        }
        return false;
    }
    
}
