/*
 * Walks the place list screen opened from MainActivity's toolbar title. A blank search sends
 * nothing, searching "berlin" adds Berlin, Germany, and deleting Paris leaves only Berlin. The
 * current-location toggle is then switched on, and picking Berlin returns RESULT_OK. Passing that
 * result back to MainActivity must show Berlin's title, and pager index 1 then shows the
 * current-location title. searchesSent counts the geocode requests still waiting in the app's
 * Volley queue, which tells whether a search was sent.
 */
package com.mivaro.weather.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivaro.weather.live.activities.MyLocationActivity;
import com.mivaro.weather.live.request.HttpRequester;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyLocationTest extends AppTest {

    @Test
    public void searchAddDeleteSwitchCurrentAndPickReturnToThePager() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.tvTitle);
        // Waits for the first page's title before the toolbar is touched.
        assertTrue(runUntil(() -> title.getText().toString().equals("Paris, France"), 15000));
        // Runs 8 seconds of looper time so delayed work from the home page is done before the
        // title click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLocationActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is built with the very Intent that MainActivity started.
        MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class, opened).setup().get();
        RecyclerView places = screen.findViewById(R.id.rv_my_location);
        ListView found = screen.findViewById(R.id.lv_search_location);
        TextView search = screen.findViewById(R.id.et_search_location);

        // Text made only of whitespace must send no geocode request.
        search.setText("  ");
        screen.findViewById(R.id.iv_search_location).performClick();
        assertEquals(0, searchesSent());

        search.setText("berlin");
        screen.findViewById(R.id.iv_search_location).performClick();
        // Counted right after the click, before Volley delivers the answer on the main looper.
        assertEquals(1, searchesSent());
        assertTrue(runUntil(() -> found.getVisibility() == View.VISIBLE, 15000));
        // The first result row is built directly from the adapter.
        View result = found.getAdapter().getView(0, null, found);
        assertEquals("Berlin, Germany", ((TextView) result.findViewById(R.id.tv_info_location_search)).getText().toString());
        result.performClick();
        // The result of this wait is not asserted; the assertions that follow check the outcome.
        runUntil(() -> places.getChildCount() == 2, 3000);
        assertEquals(View.GONE, found.getVisibility());
        assertEquals("Berlin, Germany", rowText(places, 1));

        // Deletes the first row, Paris, and confirms it in the dialog.
        places.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the adapter's count and the number of laid-out children must drop to 1.
        assertTrue(runUntil(() -> places.getAdapter().getItemCount() == 1 && places.getChildCount() == 1, 3000));
        assertEquals("Berlin, Germany", rowText(places, 0));

        screen.findViewById(R.id.tg_current_location).performClick();

        // Picking the remaining row, Berlin, finishes the screen.
        places.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is handed to MainActivity by hand, together with the Intent that opened the
        // screen.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue("title: " + title.getText(), runUntil(() -> title.getText().toString().equals("Berlin, Germany"), 5000));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        String current = main.getString(R.string.txt_current_location);
        // Pager index 1 is expected to show the current-location string as its title.
        assertTrue("title: " + title.getText(), runUntil(() -> title.getText().toString().equals(current), 5000));
    }

    /** Geocode searches queued and not yet answered (Volley answers on the main looper). */
    private static int searchesSent() {
        int[] count = {0};
        // The filter visits every queued request and returns false each time, so it counts the
        // requests and cancels none.
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> {
            if (HttpRequester.REQUEST_TAG_GET_ADDRESS_FROM_NETWORK.equals(request.getTag())) count[0]++;
            return false;
        });
        return count[0];
    }

    /**
     * The row is a child index among laid-out views, not an adapter position.
     */
    private static String rowText(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvInfoLocation)).getText().toString();
    }
}
