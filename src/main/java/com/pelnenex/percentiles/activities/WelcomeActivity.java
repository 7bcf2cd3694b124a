/*
 * Runs a full-screen, seven-page intro slider with six dot indicators and a skip label. The view
 * pager's adapter builds one InfoSlideFragment per page and gives each a 1-based slide id. A
 * page-change listener repaints the dots and the skip label on every selection. The sixth page
 * marks the last dot red and relabels skip as start. Reaching the seventh page, or tapping the
 * label at any time, closes the activity.
 */
package com.pelnenex.percentiles.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.fragments.InfoSlideFragment;

public class WelcomeActivity extends FragmentActivity {
    /**
     * Kept as a field, not a local, because the adapter's getItem also uses it; it is assigned
     * before the adapter is attached, so getItem never sees it null.
     */
    TextView textSliderSkip;

    /**
     * Activity creation
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Sets the window to fill the screen in both directions, whatever size the layout or theme
        // would otherwise give it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Must run after setContentView, because it looks up the slider views in the inflated
        // layout.
        setViewPagerInfo();
    }

    /**
     * Show dialog with information about app (slider)
     */
    private void setViewPagerInfo() {
        textSliderSkip = (TextView) findViewById(R.id.textSliderSkip);
        final TextView imageSlider1 = (TextView) findViewById(R.id.imageSlider1);
        final TextView imageSlider2 = (TextView) findViewById(R.id.imageSlider2);
        final TextView imageSlider3 = (TextView) findViewById(R.id.imageSlider3);
        final TextView imageSlider4 = (TextView) findViewById(R.id.imageSlider4);
        final TextView imageSlider5 = (TextView) findViewById(R.id.imageSlider5);
        final TextView imageSlider6 = (TextView) findViewById(R.id.imageSlider6);
        // Tapping the skip label finishes the activity from any page, without waiting for the last
        // slide.
        textSliderSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pagerInfo);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot and the skip label are reset first so that only the dot for the
                // selected page ends up highlighted, and only the last slide says "start".
                textSliderSkip.setText(R.string.skip);
                imageSlider1.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider2.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider3.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider4.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider5.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider6.setBackgroundResource(R.drawable.button_white_nopressed);
                // Positions 0 to 4 each darken one dot. Position 5 is the last dot, shown red,
                // with the label switched to start. Position 6 has no dot: it hides the label and
                // finishes the activity, so swiping past the last dot closes the slider.
                switch (position) {
                    case 0:
                        imageSlider1.setBackgroundResource(R.drawable.button_black_nopressed);
                        break;
                    case 1:
                        imageSlider2.setBackgroundResource(R.drawable.button_black_nopressed);
                        break;
                    case 2:
                        imageSlider3.setBackgroundResource(R.drawable.button_black_nopressed);
                        break;
                    case 3:
                        imageSlider4.setBackgroundResource(R.drawable.button_black_nopressed);
                        break;
                    case 4:
                        imageSlider5.setBackgroundResource(R.drawable.button_black_nopressed);
                        break;
                    case 5:
                        imageSlider6.setBackgroundResource(R.drawable.button_red_nopressed);
                        textSliderSkip.setText(R.string.start);
                        break;
                    case 6:
                        textSliderSkip.setVisibility(View.GONE);
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Serves the seven slides; FragmentPagerAdapter asks getItem only for pages whose fragment it
     * does not already hold.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            InfoSlideFragment mFragment = new InfoSlideFragment();
            // The slide id is 1-based text, so position 0 gives "1" and position 6 gives "7".
            mFragment.setIdSlider(Integer.toString(position + 1));
            // Raises the skip label to the top of its parent's drawing order each time a slide
            // fragment is built.
            textSliderSkip.bringToFront();
            return mFragment;
        }

        @Override
        public int getCount() {
            // Six pages match the six dots, plus a seventh page whose selection finishes the
            // activity.
            return 7;
        }
    }
}
