/*
 * Checks the daily alarm. The alarm is scheduled for a saved place, and the device's time zone is
 * shifted so that the local clock reads the alarm's time of day. Firing the alarm runs
 * AlarmService, which posts notification 1100. Its title must be the place's name, and its text
 * must start with the temperature the home page shows.
 */
package com.mivaro.weather.live;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.mivaro.weather.live.helpers.AlarmScheduler;
import com.mivaro.weather.live.service.AlarmService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DailyNotificationTest extends AppTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    /**
     * Captured before the test changes it, so restoreZone can put it back.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void alarmAtItsHourPostsThePlacesForecastAsTheHomePageShowsIt() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        AlarmScheduler.scheduleDailyAlarms(context());
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        // The device clock comes to the alarm's time of day, within its first minute.
        long now = System.currentTimeMillis();
        // Minutes from now to the alarm's next time of day, plus one, so the shifted clock lands
        // inside the alarm's first minute. floorMod maps a trigger time already passed onto the
        // next day. Example: 90.5 minutes ahead gives 90 whole minutes, plus 1, so 91 minutes.
        long toAlarm = (Math.floorMod(alarm.triggerAtTime - now, DAY) / 60000 + 1) * 60000;
        // The zone offset moves local time forward by toAlarm, wrapped into [-12 h, +12 h).
        // Example: with a device offset of 0 and toAlarm of 13 h, (0 + 13 h + 12 h) mod 24 h − 12
        // h gives −11 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(deviceZone.getOffset(now) + toAlarm + DAY / 2, DAY) - DAY / 2), "alarm"));
        alarms.fireAlarm(alarm);
        // Firing only asks for the service to start, so its start is run here.
        runStartedService(AlarmService.class);

        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(1100) != null, 15000));
        Notification daily = shadowOf(notifications).getNotification(1100);
        assertEquals("Paris, France", daily.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = daily.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The home page is opened after the notification, so both read the same cached forecast.
        String shown = text(shownPage(openHome()), R.id.tvTemperature);
        // The expected text is the temperature, "°C", then a parenthesised text of words.
        assertTrue(text, text.matches(shown + "°C \\(\\w[\\w ]*\\)"));
    }
}
