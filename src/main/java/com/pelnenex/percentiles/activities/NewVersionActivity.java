/*
 * Full-screen slide show of six VersionSlideFragment pages with five dot indicators and a skip
 * label. setViewPagerInfo wires the pager: on each page change the listener repaints the dots,
 * turns the label into "start" on the fifth page, and finishes the activity when the sixth page is
 * selected, so swiping past the last slide closes the screen. Tapping the label finishes the
 * activity at any point.
 */
package com.pelnenex.percentiles.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.fragments.VersionSlideFragment;

/*
 * Pantallas de presentación de la nueva versión.
 */
public class NewVersionActivity extends FragmentActivity {
    TextView textSliderSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_version);

        // Stretches the window to match the screen in both directions.
        getWindow().setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        setViewPagerInfo();
    }

    private void setViewPagerInfo(){
        textSliderSkip = (TextView)findViewById(R.id.textSliderSkip);
        final TextView imageSlider1 = (TextView)findViewById(R.id.imageSlider1);
        final TextView imageSlider2 = (TextView)findViewById(R.id.imageSlider2);
        final TextView imageSlider3 = (TextView)findViewById(R.id.imageSlider3);
        final TextView imageSlider4 = (TextView)findViewById(R.id.imageSlider4);
        final TextView imageSlider5 = (TextView)findViewById(R.id.imageSlider5);

        textSliderSkip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager)findViewById(R.id.pagerInfo);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Only onPageSelected does any work; the other two callbacks are required by the interface
        // and left empty.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            // Runs on each page change; all five dots are first painted white, so after the switch
            // only the current page's dot is highlighted.
            @Override
            public void onPageSelected(int position) {
                // The skip label is reset with the dots, so only the last slide says "start".
                textSliderSkip.setText(R.string.skip);
                imageSlider1.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider2.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider3.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider4.setBackgroundResource(R.drawable.button_white_nopressed);
                imageSlider5.setBackgroundResource(R.drawable.button_white_nopressed);

                switch (position){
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
                        // The fifth page (index 4) gets a red dot instead of black to mark the
                        // final content slide.
                        imageSlider5.setBackgroundResource(R.drawable.button_red_nopressed);
                        textSliderSkip.setText(R.string.start);
                        break;
                    case 5:
                        // Pasar la última diapositiva cierra la actividad
                        textSliderSkip.setVisibility(View.GONE);
                        // There is no sixth dot, so all dots stay white as the activity finishes.
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Creates a new fragment per position; FragmentPagerAdapter keeps created fragments in the
     * fragment manager, so getItem is not called again for a page it still holds.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            VersionSlideFragment versionSlideFragment = new VersionSlideFragment();
            // Slide ids are 1-based strings: position 0 gives "1" and position 5 gives "6".
            versionSlideFragment.setIdSlider(Integer.toString(position + 1));
            // Raises the skip label above the pages as they are created so a new page does not
            // cover it.
            textSliderSkip.bringToFront();

            return versionSlideFragment;
        }

        @Override
        public int getCount() {
            // Six pages, one more than there are dots, because selecting index 5 closes the
            // activity.
            return 6;
        }
    }
}
