/*
 * Drives the navigation drawer of MainActivity under Robolectric with one saved place, Paris. One
 * test waits for the home page to show a Celsius forecast and a 24-hour sunrise time, then flips
 * the temperature and clock toggles and checks that the same TextViews change. The other test
 * clicks each drawer link and inspects the Intent that Robolectric recorded as the next started
 * activity. The private helpers find the drawer fragment's view and the views of the pager's
 * current page, so both tests read the widgets actually on screen.
 */
package com.mivaro.weather.live;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mivaro.weather.live.activities.MyLocationActivity;
import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.widget_guide.AppWidgetsGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    @Test
    public void unitAndClockTogglesRedrawTheHomePage() {
        // The settings and the place are stored before the activity is built, so its first page is
        // Paris.
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The three TextViews are looked up once and read again after each toggle, so the checks
        // show that the existing page was redrawn.
        TextView unit = homeText(pager, R.id.tvTypeTemperature);
        TextView temperature = homeText(pager, R.id.tvTemperature);
        TextView sunrise = homeText(pager, R.id.tvSunrise);
        // Waits up to 20000 ms for both the unit "C" and a non-empty sunrise before taking the
        // Celsius temperature as the baseline.
        assertTrue(runUntil(() -> unit.getText().toString().equals("C") && sunrise.getText().length() > 0, 20000));
        String celsius = temperature.getText().toString();
        assertTrue(sunrise.getText().toString().matches("\\d\\d:\\d\\d"));

        drawer(main).findViewById(R.id.tgTemperature).performClick();
        assertEquals("F", unit.getText().toString());
        assertNotEquals(celsius, temperature.getText().toString());

        drawer(main).findViewById(R.id.tg_time_format_menu).performClick();
        // The 24-hour "HH:mm" shape must become "hh:mm AM" or "hh:mm PM"; the message argument
        // shows the actual text if this fails.
        assertTrue(sunrise.getText().toString(), sunrise.getText().toString().matches("\\d\\d:\\d\\d (AM|PM)"));
    }

    @Test
    public void linksStartTheirIntents() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Play Store link is built from the package name; the share text and the rate link use
        // it as it is, and the full-version link adds ".pro".
        String store = "https://play.google.com/store/apps/details?id=" + main.getPackageName();

        // Each clicked call takes one entry from Robolectric's queue of started activities, so
        // every click here has to start exactly one activity for the following Intents to line up.
        Intent share = clicked(main, R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share button wraps its ACTION_SEND intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(store, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(store, clicked(main, R.id.llRate).getDataString());
        assertEquals(store + ".pro", clicked(main, R.id.ll_get_full_version).getDataString());
        assertTrue(clicked(main, R.id.llMoreApp).getDataString().startsWith("https://play.google.com/store/apps/developer"));

        Intent feedback = clicked(main, R.id.llfeedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("Feedback on Weather Live59", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the shape of the mailto address is checked, not the address itself.
        assertTrue(feedback.getDataString(), feedback.getDataString().matches("mailto:[^@]+@.+"));
        Intent report = clicked(main, R.id.ll_report_problem);
        // Feedback and problem reports go to the same mailto URI and differ only in their subject.
        assertEquals(feedback.getData(), report.getData());
        assertEquals("Report incorrect weather: Weather Live59", report.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(AppWidgetsGuideActivity.class.getName(), clicked(main, R.id.ll_weather_widgets).getComponent().getClassName());
        assertEquals(MyLocationActivity.class.getName(), clicked(main, R.id.llLocation).getComponent().getClassName());
    }

    /**
     * Clicks the view with this id inside the drawer and returns the Intent that Robolectric
     * recorded next.
     */
    private static Intent clicked(MainActivity main, int id) {
        drawer(main).findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The drawer is the fragment registered under navigation_drawer, and its root view holds every
     * toggle and link clicked here.
     */
    private static View drawer(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /**
     * Looks up the fragment through AddressPagerAdapter.getItem at the pager's current index and
     * searches that fragment's view for the id.
     */
    private static TextView homeText(ViewPager pager, int id) {
        View page = ((AddressPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page.findViewById(id);
    }
}
