package com.mivaro.weather.live.widget_guide;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;

import java.util.List;

public class GuidePagerAdapter extends s {

    /**
     * This is the caller's list, not a copy. Changing it changes the page count returned by b().
     */
    List<GuideStep> steps;

    /**
     * Create a new {@link s} that will access the fragments
     * associated with a {@link n}.
     *
     * @param fm                  The {@link n} that will own the
     *                            fragments accessed by this {@link s}.
     * @param steps               The guide steps shown one per page.
     */
    public GuidePagerAdapter(n fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public i a(int position) {
        // Builds a new page for the step at this index. The position must stay below steps.size().
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }


    @Override
    public int b() {
        return steps.size();
    }
}
