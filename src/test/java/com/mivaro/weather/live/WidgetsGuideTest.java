/*
 * Walks the widget guide's four pages. On each page it waits until the pager shows that step's
 * text and checks that the button reads Next on the first three pages and the got-it label on the
 * last. It then taps the button; after the fourth tap the activity must be finishing.
 */
package com.mivaro.weather.live;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mivaro.weather.live.widget_guide.AppWidgetsGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetsGuideTest extends AppTest {

    @Test
    public void nextWalksTheFourStepsAndDoneCloses() {
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        TextView next = guide.findViewById(R.id.tv_next_guide);
        int[] steps = {R.string.lbl_guide_app_widgets_step_0, R.string.lbl_guide_app_widgets_step_1,
                R.string.lbl_guide_app_widgets_step_2, R.string.lbl_guide_app_widgets_step_3};
        for (int i = 0; i < steps.length; i++) {
            int step = i;
            // Page fragments and their views appear after the pager settles, so both the position
            // and the text are polled.
            assertTrue(runUntil(() -> pager.getCurrentItem() == step && stepText(pager).equals(guide.getString(steps[step])), 3000));
            assertEquals(guide.getString(i < 3 ? R.string.lbl_next : R.string.lbl_ok_got_it), next.getText().toString());
            assertFalse(guide.isFinishing());
            guide.findViewById(R.id.ll_next_page).performClick();
            // Runs the page change the click posted before the next step is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(guide.isFinishing());
    }

    /** The text of the shown step, from the page fragment the pager's adapter holds for it. */
    private static String stepText(ViewPager pager) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // Before the fragment's view exists this yields empty text, so the poll keeps waiting
        // instead of throwing.
        return page.getView() == null ? ""
                : ((TextView) page.getView().findViewById(R.id.tv_step_description)).getText().toString();
    }
}
