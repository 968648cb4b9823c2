package com.mivaro.weather.live;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.service.WidgetService;
import com.mivaro.weather.live.widgets.WidgetProvider_4x1;
import com.mivaro.weather.live.widgets.WidgetProvider_4x3;
import com.mivaro.weather.live.widgets.hourly.WidgetDailyService;
import com.mivaro.weather.live.widgets.hourly.WidgetHourlyService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WidgetsTest.WorkKeepingJobScheduler.class)
public class WidgetsTest extends AppTest {

    /** Robolectric's JobScheduler drops the work of enqueue; this one keeps it for the test to hand to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    @Before
    public void setUp() {
        WorkKeepingJobScheduler.WORK.clear();
        rememberSettings();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the queued WidgetService work as the job scheduler would: binds the service and starts the job, which dequeues it. */
    private static void runQueuedWork() throws Exception {
        while (!WorkKeepingJobScheduler.WORK.isEmpty()) {
            List<JobWorkItem> items = new ArrayList<>();
            for (Intent work : WorkKeepingJobScheduler.WORK) {
                items.add(new JobWorkItem(work));
            }
            WorkKeepingJobScheduler.WORK.clear();
            Binder binder = new Binder();
            binder.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[]{IJobCallback.class},
                    (proxy, method, args) -> method.getName().equals("dequeueWork") ? (items.isEmpty() ? null : items.remove(0))
                            : method.getName().equals("asBinder") ? binder : method.getReturnType() == boolean.class ? true : null),
                    "android.app.job.IJobCallback");
            WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
            IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(
                    new JobParameters(binder, null, 189400, null, null, null, 0, false, false, false, null, null, null));
            assertTrue(runUntil(items::isEmpty, 10000));
        }
    }

    private static int placeWidget(Class<? extends AppWidgetProvider> provider) {
        return widgets().createWidget(provider, R.layout.view_widget_empty);
    }

    private static boolean shows(int widgetId, String text) {
        return runUntil(() -> texts(widgets().getViewFor(widgetId)).contains(text), 15000);
    }

    private static String celsius(Address place) {
        double fahrenheit = ApplicationModules.getInstants().getWeatherData(context(),
                place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng()).getCurrently().getTemperature();
        return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyPlacedWidgetFetchesThroughWidgetServiceAndShowsThePlaceInCelsius() throws Exception {
        Address london = addPlace("London", 51.5074, -0.1278);
        List<ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context().getPackageName()), 0);
        assertEquals(16, receivers.size());
        List<Integer> ids = new ArrayList<>();
        for (ResolveInfo receiver : receivers) {
            ids.add(placeWidget((Class<? extends AppWidgetProvider>) Class.forName(receiver.activityInfo.name)));
        }
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();

        assertTrue(shows(ids.get(0), "London"));
        for (int i = 0; i < ids.size(); i++) {
            String provider = receivers.get(i).activityInfo.name;
            assertTrue(provider + texts(widgets().getViewFor(ids.get(i))), shows(ids.get(i), celsius(london)));
            assertTrue(provider + texts(widgets().getViewFor(ids.get(i))), shows(ids.get(i), "London"));
        }
    }

    @Test
    public void nextAndPreviousStepThroughTheSavedPlacesWithWrapAround() throws Exception {
        addPlace("London", 51.5074, -0.1278);
        addPlace("Paris", 48.8566, 2.3522);
        int id = placeWidget(WidgetProvider_4x1.class);
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();
        assertTrue(shows(id, "London"));

        widgets().getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000);
        runQueuedWork();
        assertTrue(shows(id, "Paris"));
        widgets().getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        assertTrue(shows(id, "London"));
        widgets().getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        assertTrue(shows(id, "Paris"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilWidgetServiceHasTheWeather() throws Exception {
        addPlace("London", 51.5074, -0.1278);
        int id = placeWidget(WidgetProvider_4x1.class);
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();
        assertTrue(runUntil(() -> widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility() == View.VISIBLE, 10000));

        widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        assertTrue(runUntil(() -> widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE, 10000));
        assertEquals("51.5074,-0.1278", WorkKeepingJobScheduler.WORK.get(0).getStringExtra("ADDRESS_ENTITY_ID"));
        runQueuedWork();
        assertTrue(runUntil(() -> widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE, 10000));
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility());
    }

    private static List<String> rows(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(String.join(" ", texts(factory.getViewAt(i).apply(context(), new FrameLayout(context())))));
        }
        return rows;
    }

    @Test
    public void tappingAListRowShowsItsNextPage() throws Exception {
        addPlace("London", 51.5074, -0.1278);
        int id = placeWidget(WidgetProvider_4x3.class);
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();
        assertTrue(shows(id, "London"));

        Intent list = new Intent(context(), WidgetHourlyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory hours = Robolectric.buildService(WidgetHourlyService.class, list).create().get().onGetViewFactory(list);
        list = new Intent(context(), WidgetDailyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory days = Robolectric.buildService(WidgetDailyService.class, list).create().get().onGetViewFactory(list);
        hours.onCreate();
        days.onCreate();
        List<String> firstHours = rows(hours);
        List<String> firstDays = rows(days);
        assertEquals(5, firstHours.size());
        assertFalse(firstHours.get(0).contains("--"));

        tapRow(id, R.id.widget_hourly_list, hours);
        tapRow(id, R.id.widget_daily_list, days);
        List<String> nextHours = rows(hours);
        assertFalse(firstHours.contains(nextHours.get(0)));
        assertEquals(firstDays.get(2), rows(days).get(0));
    }

    private static void tapRow(int widgetId, int listId, RemoteViewsService.RemoteViewsFactory factory) {
        AdapterView<?> list = widgets().getViewFor(widgetId).findViewById(listId);
        FrameLayout row = new FrameLayout(context());
        row.addView(factory.getViewAt(0).apply(context(), row));
        list.performItemClick(row, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        factory.onDataSetChanged();
    }
}
