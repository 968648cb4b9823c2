/*
 * Turns on the ongoing notification from the home page, runs NotificationService by hand and
 * checks notification 1122. The notification cannot be cleared, and its RemoteViews, applied into
 * a FrameLayout, show Paris and the home page's temperature followed by "°C" and a bracketed
 * description. After all notifications are cancelled, BOOT_COMPLETED must bring the notification
 * back.
 */
package com.mivaro.weather.live;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.mivaro.weather.live.service.NotificationService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OngoingNotificationTest extends AppTest {

    @Test
    public void drawerToggleShowsThePlacesTemperatureAndBootShowsItAgain() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity home = openHome();
        home.findViewById(R.id.tg_notifi_ongoing).performClick();
        runStartedService(NotificationService.class);

        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // The notification is waited for, up to 10000 ms, before it is read.
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(1122) != null, 10000));
        Notification ongoing = shadowOf(notifications).getNotification(1122);
        assertTrue((ongoing.flags & Notification.FLAG_NO_CLEAR) != 0);
        // contentView.apply inflates the custom layout so that its texts can be read as views.
        View shown = ongoing.contentView.apply(context(), new FrameLayout(context()));
        assertEquals("Paris, France", text(shown, R.id.tv_address_second));
        String temperature = text(shown, R.id.tv_temperature_second);
        // For example, "12°C (Partly Cloudy)": the home temperature, "°C", then brackets around
        // text that starts with a word character and goes on with word characters and spaces.
        assertTrue(temperature, temperature.matches(text(shownPage(home), R.id.tvTemperature) + "°C \\(\\w[\\w ]*\\)"));

        // Everything is cancelled first, so the check below passes only if the boot posts the
        // notification again.
        notifications.cancelAll();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver on the main looper before the service it starts is run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService(NotificationService.class);
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(1122) != null, 10000));
    }
}
