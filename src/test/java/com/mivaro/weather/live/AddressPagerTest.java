/*
 * Drives MainActivity's address pager with saved places. One test swipes through it with a fake
 * drag and checks each page's title and temperature against the cached forecast. The other reloads
 * the places behind a built pager and checks that the change reaches the pager only through its
 * adapter's notice. Both start from AppTest's saved settings and from openHome, which waits for
 * the first page's weather.
 */
package com.mivaro.weather.live;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mivaro.weather.live.database.ApplicationModules;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressPagerTest extends AppTest {

    @Test
    public void swipesBetweenPlacesAndWrapsPastTheLast() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        addPlace("Oslo, Norway", 59.9139, 10.7522);
        MainActivity activity = openHome();
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView title = activity.findViewById(R.id.tvTitle);
        assertEquals("Paris, France", title.getText().toString());
        // Paris's shown temperature, kept so the same page can be checked again after the wrap.
        String paris = text(shownPage(activity), R.id.tvTemperature);

        swipeLeft(pager, 2);
        assertEquals("Oslo, Norway", title.getText().toString());
        // Oslo's page loads its weather on its own after the swipe, so the test polls until its
        // temperature is set.
        assertTrue(runUntil(() -> !text(shownPage(activity), R.id.tvTemperature).isEmpty(), 20000));
        // The cache is keyed by "lat,lng", and the server's °F value is rounded to °C the way the
        // page shows it.
        String oslo = celsius(ApplicationModules.getInstants().getWeatherData(context(), "59.9139,10.7522")
                .getCurrently().getTemperature());
        assertEquals(oslo, text(shownPage(activity), R.id.tvTemperature));
        // Different values give the later check of Paris's temperature its meaning.
        assertNotEquals(paris, oslo);

        // The saved places are followed by the advertisement page, and past it the pager wraps.
        swipeLeft(pager, 3);
        assertEquals(activity.getString(R.string.txt_advertisement), title.getText().toString());
        // From index 3, the fling settles on index 1, the index that showed Paris at the start.
        swipeLeft(pager, 1);
        assertEquals("Paris, France", title.getText().toString());
        assertEquals(paris, text(shownPage(activity), R.id.tvTemperature));
    }

    /** A location broadcast reloads the places while the pager shows them: the pager's list changes only with its notice. */
    @Test
    public void placesReloadedWhilePagesShowChangeThePagerOnlyWithItsNotice() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity activity = openHome();
        ViewPager pager = activity.findViewById(R.id.pager);
        addPlace("Oslo, Norway", 59.9139, 10.7522);
        List<Runnable> work = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test decides when the background part
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        context().sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        // Delivers the broadcast, whose receiver queues its task into work.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is iterated because a task that queued more work would otherwise change the list
        // during forEach.
        new ArrayList<>(work).forEach(Runnable::run);

        // The background part has run; a layout pass comes before the main thread hears of it.
        pager.forceLayout();
        // ViewPager populates its pages while measuring, and populate throws IllegalStateException
        // when the adapter's count has changed without notifyDataSetChanged. So this pass fails
        // the test if the background part has already changed the adapter's list.
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        // Now the main-thread part runs and gives the pager its notice.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, pager.getAdapter().getCount());
    }

    /** A fling to the left; Robolectric draws no frames, so the settling scroll is stepped as each frame's draw would. */
    private static void swipeLeft(ViewPager pager, int settlesOn) {
        // A one-slot array lets the anonymous listener record the latest scroll state.
        int[] state = {ViewPager.SCROLL_STATE_DRAGGING};
        ViewPager.SimpleOnPageChangeListener idle = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int newState) {
                state[0] = newState;
            }
        };
        pager.addOnPageChangeListener(idle);
        pager.beginFakeDrag();
        // Six moves of a tenth of the width drag the page 60% to the left. The 16 ms sleeps space
        // the moves in time, so the drag has a velocity when it ends.
        for (int i = 0; i < 6; i++) {
            SystemClock.sleep(16);
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        assertTrue(runUntil(() -> {
            // Each poll advances the settling scroll by one step, and polling stops once the pager
            // is idle on settlesOn.
            pager.computeScroll();
            return state[0] == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == settlesOn;
        }, 5000));
        // Removed so that listeners from earlier swipes do not accumulate.
        pager.removeOnPageChangeListener(idle);
    }
}
