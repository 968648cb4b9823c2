/*
 * Follows the lock-screen overlay from start to finish. The home page toggle starts
 * ServiceLockScreen, which holds a SCREEN_ON receiver, and SCREEN_ON leads to LockScreen adding a
 * window that overlay() finds. The test checks the overlay's temperature and place and dismisses
 * it with a swipe to the right. It then ends the service as a reboot would and sends
 * BOOT_COMPLETED to bring the receiver back, and finally turns the toggle off and confirms the
 * dialog. Services are run by hand with runStartedService, and the main looper is idled after each
 * broadcast so the receivers run first.
 */
package com.mivaro.weather.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivaro.weather.live.service.LockScreen;
import com.mivaro.weather.live.service.ServiceLockScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockScreenTest extends AppTest {

    @Test
    public void screenOnShowsTheCachedWeatherOverASwipeDismissesItABootKeepsItAndOffStopsIt() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        // Robolectric is told that drawing over other apps is allowed, which the overlay window
        // needs.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity home = openHome();
        home.findViewById(R.id.tg_lock_screen).performClick();
        ServiceLockScreen keeper = runStartedService(ServiceLockScreen.class);
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenOn));

        context().sendBroadcast(screenOn);
        // Idling the main looper delivers the broadcast before LockScreen is run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService(LockScreen.class);
        View overlay = overlay();
        assertNotNull(overlay);
        // The overlay is measured and laid out at 480 by 800 by hand, so the touch events below
        // land inside it.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 480, 800);
        // The overlay repeats the home page's temperature with a degree sign added.
        assertEquals(text(shownPage(home), R.id.tvTemperature) + "°", text(overlay, R.id.tv_lock_temperature));
        assertEquals("Paris, France", text(overlay, R.id.tv_lock_address));

        long down = SystemClock.uptimeMillis();
        // A swipe at y 400 goes down at x 60, moves to 120 and then 460, and goes up at 460, 400
        // pixels to the right across the 480-wide view.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 60}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_MOVE, 460}, {MotionEvent.ACTION_UP, 460}}) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], step[1], 400, 0));
        }
        assertEquals(null, overlay());
        // No window of the plain View class may be left behind either.
        assertTrue(windows().getViews().stream().noneMatch(view -> view.getClass() == View.class));

        // A reboot ends the service; the boot starts it again, so a later SCREEN_ON shows the overlay.
        keeper.onDestroy();
        // Ending the service removed the SCREEN_ON receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenOn));
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The new keeper instance is kept so it can be ended again at the end of the test.
        keeper = runStartedService(ServiceLockScreen.class);
        // Any LockScreen already started is ended at once and must leave no overlay, so the
        // overlay checked next comes only from SCREEN_ON.
        runStartedService(LockScreen.class).onDestroy();
        assertEquals(null, overlay());
        context().sendBroadcast(screenOn);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService(LockScreen.class);
        assertNotNull(overlay());

        home.findViewById(R.id.tg_lock_screen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records the stop without calling onDestroy on this hand-run instance, so
        // onDestroy is called below.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        keeper.onDestroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenOn));
    }

    private static ShadowWindowManagerImpl windows() {
        // Robolectric's shadow of the WindowManager lists the views added as windows.
        return Shadow.extract(context().getSystemService(WindowManager.class));
    }

    /** The lock screen's window, if one is shown. */
    private static View overlay() {
        // Returns the window whose tree contains view_main_lock_screen, or null when there is
        // none.
        for (View view : windows().getViews()) {
            if (view.findViewById(R.id.view_main_lock_screen) != null) {
                return view;
            }
        }
        return null;
    }
}
