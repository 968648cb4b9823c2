/*
 * Checks the first run of SettingActivity: it presets the wind unit from the device's located
 * country, its Done button opens MainActivity and finishes the screen, and a later launch goes
 * straight to MainActivity. The second launch relies on the state left by the first, so the steps
 * run in this order.
 */
package com.mivaro.weather.live;

import android.content.Intent;
import android.widget.TextView;

import com.mivaro.weather.live.activities.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends AppTest {

    @Test
    public void settingsPresetFromIpThenDoneOpensMainAndLaterStartsSkipThem() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = first.get();
        TextView wind = activity.findViewById(R.id.tv_wind_speed_format);
        // The stand-in locates loopback in London: the United Kingdom reads wind in mph.
        assertTrue(runUntil(() -> wind.getText().toString().equals("mph"), 15000));

        // Tapping Done both starts MainActivity and finishes the settings screen, and both effects
        // are checked.
        activity.findViewById(R.id.tvDone).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Only create() is run this time; the redirect to MainActivity and the finish already
        // happen during onCreate.
        SettingActivity later = Robolectric.buildActivity(SettingActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
