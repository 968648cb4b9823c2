package com.mivaro.weather.live.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * This is the caller's list, not a copy. Changing it changes the page count returned by getCount().
     */
    List<GuideStep> steps;

    /**
     * Create a new {@link FragmentStatePagerAdapter} that will access the fragments
     * associated with a {@link FragmentManager}.
     *
     * @param fm                  The {@link FragmentManager} that will own the
     *                            fragments accessed by this {@link FragmentStatePagerAdapter}.
     * @param steps               The guide steps shown one per page.
     */
    public GuidePagerAdapter(FragmentManager fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new page for the step at this index. The position must stay below steps.size().
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }


    @Override
    public int getCount() {
        return steps.size();
    }
}
