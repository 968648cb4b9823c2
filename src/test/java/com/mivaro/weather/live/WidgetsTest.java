/*
 * Places app widgets through Robolectric's AppWidgetManager shadow and runs the work they queue
 * for WidgetService by hand. The tests cover every provider, next and previous, the refresh
 * spinner, results that arrive together, the half-hourly redraw and the 4x3 widget's list rows.
 * WorkKeepingJobScheduler keeps each enqueued intent in a static list. runQueuedWork wraps that
 * work in JobWorkItems and feeds them to a new WidgetService through a proxy job callback. That
 * list and WidgetPrefs' static maps outlive a single test, so setUp clears them first.
 */
package com.mivaro.weather.live;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.mivaro.weather.live.service.WidgetService;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.mivaro.weather.live.widgets.WidgetProvider_4x1;
import com.mivaro.weather.live.widgets.WidgetProvider_4x3;
import com.mivaro.weather.live.widgets.hourly.WidgetDailyService;
import com.mivaro.weather.live.widgets.hourly.WidgetHourlyService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WidgetsTest.WorkKeepingJobScheduler.class)
public class WidgetsTest extends AppTest {

    /** Robolectric's JobScheduler drops the work of enqueue; this one keeps it for the test to hand to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by all tests, filled in enqueue order; setUp empties it and
         * runQueuedWork drains it.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(work.getIntent());
            // Calling super keeps the shadow's own record of scheduled jobs.
            return super.enqueue(job, work);
        }
    }

    @Before
    public void setUp() {
        WorkKeepingJobScheduler.WORK.clear();
        WidgetPrefs.fetchedKeys.clear();
        WidgetPrefs.hourlyNextPageWidgetIds.clear();
        WidgetPrefs.dailyNextPageWidgetIds.clear();
        // The map is private, so reflection is needed; stale entries would tie new widget ids to
        // places from an earlier test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(WidgetPrefs.class, "addressIdsByWidget").clear();
        // Robolectric hands an explicit broadcast also to every receiver whose filter takes its action, so
        // one provider's APPWIDGET_UPDATE would redraw the widget with all 16 providers; Android delivers it
        // only to the named one.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof AppWidgetProvider) {
                context().unregisterReceiver(receiver);
                // An empty IntentFilter matches no action, so a provider is no longer reached by
                // matching on APPWIDGET_UPDATE.
                context().registerReceiver(receiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
        }
        rememberSettings();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    /**
     * Collects every TextView's text depth-first, so the list follows the layout's order.
     */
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
        // Running the work can enqueue more, so passes repeat until one leaves nothing queued.
        while (!WorkKeepingJobScheduler.WORK.isEmpty()) {
            List<JobWorkItem> items = new ArrayList<>();
            for (Intent work : WorkKeepingJobScheduler.WORK) {
                items.add(new JobWorkItem(work));
            }
            // WORK is cleared before the service runs, so anything it enqueues meanwhile is kept
            // for the next pass.
            WorkKeepingJobScheduler.WORK.clear();
            Binder binder = new Binder();
            // The proxy plays the scheduler's side of the job. dequeueWork hands out items in
            // order and then null, which ends the service's queue. asBinder returns this binder,
            // boolean calls answer true and anything else returns null.
            binder.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[]{IJobCallback.class},
                    (proxy, method, args) -> method.getName().equals("dequeueWork") ? (items.isEmpty() ? null : items.remove(0))
                            : method.getName().equals("asBinder") ? binder : method.getReturnType() == boolean.class ? true : null),
                    "android.app.job.IJobCallback");
            WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
            IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(
                    new JobParameters(binder, null, 189400, null, null, null, 0, false, false, false, null, null, null));
            // items empties as the service dequeues, so this waits until each item was taken, not
            // until its work finished.
            assertTrue(runUntil(items::isEmpty, 10000));
        }
    }

    private static int placeWidget(Class<? extends AppWidgetProvider> provider) {
        // The empty layout is only the starting view; the provider's update replaces it.
        return widgets().createWidget(provider, R.layout.view_widget_empty);
    }

    /** Places a widget and runs the WidgetService work it queues for its place's weather. */
    private static int placeAndFetch(Class<? extends AppWidgetProvider> provider) throws Exception {
        int id = placeWidget(provider);
        // Placing a widget makes its provider update, which is expected to queue service work for
        // its place.
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();
        return id;
    }

    /**
     * Widget views are replaced as updates land, so the current view is polled for the text.
     */
    private static boolean shows(int widgetId, String text) {
        return runUntil(() -> texts(widgets().getViewFor(widgetId)).contains(text), 15000);
    }

    private static String celsius(Address place) {
        // The place's forecast is read under its "lat,lng" key and its Fahrenheit temperature
        // turned into the expected Celsius text.
        double fahrenheit = ApplicationModules.getInstants().getWeatherData(context(),
                place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng()).getCurrently().getTemperature();
        return celsius(fahrenheit);
    }

    /** Two widgets of each provider, placed and updated in one pass: each shows its place. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyPlacedWidgetFetchesThroughWidgetServiceAndShowsThePlaceInCelsius() throws Exception {
        Address london = addPlace("London", 51.5074, -0.1278);
        List<ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context().getPackageName()), 0);
        // Sixteen providers in the package must answer APPWIDGET_UPDATE.
        assertEquals(16, receivers.size());
        List<Integer> ids = new ArrayList<>();
        for (ResolveInfo receiver : receivers) {
            // Two widgets per provider, added in receiver order, so id i belongs to receiver i /
            // 2.
            for (int id : widgets().createWidgets((Class<? extends AppWidgetProvider>) Class.forName(receiver.activityInfo.name), R.layout.view_widget_empty, 2)) {
                ids.add(id);
            }
        }
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        // One pass of queued work must serve all 32 widgets.
        runQueuedWork();

        for (int i = 0; i < ids.size(); i++) {
            String provider = receivers.get(i / 2).activityInfo.name;
            // The message names the provider and its texts so a failure shows which widget is
            // wrong.
            assertTrue(provider + texts(widgets().getViewFor(ids.get(i))), shows(ids.get(i), "London"));
            assertTrue(provider + texts(widgets().getViewFor(ids.get(i))), shows(ids.get(i), celsius(london)));
        }
    }

    @Test
    public void nextAndPreviousStepThroughTheSavedPlacesWithWrapAround() throws Exception {
        addPlace("London", 51.5074, -0.1278);
        addPlace("Paris", 48.8566, 2.3522);
        int id = placeAndFetch(WidgetProvider_4x1.class);
        assertTrue(shows(id, "London"));

        // Stepping to Paris queues service work, run here. Then next from Paris wraps to London
        // and previous from London wraps to Paris, and those steps run no queued work.
        widgets().getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();
        assertTrue(shows(id, "Paris"));
        widgets().getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        assertTrue(shows(id, "London"));
        widgets().getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        assertTrue(shows(id, "Paris"));
    }

    /** Two widgets of one place, both refreshed: the weather that comes ends both spinners. */
    @Test
    public void refreshShowsTheSpinnerUntilWidgetServiceHasTheWeather() throws Exception {
        addPlace("London", 51.5074, -0.1278);
        int[] ids = widgets().createWidgets(WidgetProvider_4x1.class, R.layout.view_widget_empty, 2);
        assertTrue(runUntil(() -> !WorkKeepingJobScheduler.WORK.isEmpty(), 10000));
        runQueuedWork();
        for (int id : ids) {
            // The refresh icon is expected once the widget shows weather.
            assertTrue(runUntil(() -> widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility() == View.VISIBLE, 10000));
            widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
            // Both widgets are tapped before any work runs, so two refreshes of one place are
            // pending together.
            assertTrue(runUntil(() -> widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE, 10000));
        }
        // The queued work names the place by its "lat,lng" key in ADDRESS_ENTITY_ID.
        assertEquals("51.5074,-0.1278", WorkKeepingJobScheduler.WORK.get(0).getStringExtra("ADDRESS_ENTITY_ID"));
        runQueuedWork();
        for (int id : ids) {
            // One pass of work must end the spinner on both widgets, since they share the place.
            assertTrue(runUntil(() -> widgets().getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE, 10000));
        }
    }

    /** Weather of two places coming in together is saved, and their widgets' spinners end, for both. */
    @Test
    public void widgetServiceHandlesTwoPlacesThatComeInTogether() {
        Address london = addPlace("London", 51.5074, -0.1278);
        Address paris = addPlace("Paris", 48.8566, 2.3522);
        ServerRequestsTest.Answer londonForecast = new ServerRequestsTest.Answer();
        new WeatherFetcher(londonForecast).requestWeather(51.5074, -0.1278, 0L);
        ServerRequestsTest.Answer parisForecast = new ServerRequestsTest.Answer();
        new WeatherFetcher(parisForecast).requestWeather(48.8566, 2.3522, 0L);
        londonForecast.await();
        parisForecast.await();

        // Background work waits until both have come in.
        List<Runnable> work = new ArrayList<>();
        // AsyncTask bodies are collected rather than run, so both results are handed over before
        // either is processed.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // The last argument is the place key the result is saved under.
        service.onSuccess(RequestType.WEATHER_REQUEST, londonForecast.text, "51.5074,-0.1278");
        service.onSuccess(RequestType.WEATHER_REQUEST, parisForecast.text, "48.8566,2.3522");
        work.forEach(Runnable::run);
        assertNotNull(ApplicationModules.getInstants().getWeatherData(context(), "51.5074,-0.1278"));
        assertNotNull(ApplicationModules.getInstants().getWeatherData(context(), "48.8566,2.3522"));

        work.clear();
        // Widget ids 1 and 2 are mapped to the places directly; no widgets are placed, only the
        // refreshing flags are checked.
        WidgetPrefs.setWidgetKey(1, "51.5074,-0.1278");
        WidgetPrefs.setWidgetKey(2, "48.8566,2.3522");
        service.refreshWeather(london);
        service.refreshWeather(paris);
        work.forEach(Runnable::run);
        // Runs what the background tasks posted to the main thread, which is where the refreshing
        // flags are expected to clear.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WidgetPrefs.isRefreshing(1));
        assertFalse(WidgetPrefs.isRefreshing(2));
    }

    @Test
    public void widgetServiceRedrawsTheWidgetsEveryHalfHourWhileItLives() {
        addPlace("London", 51.5074, -0.1278);
        placeWidget(WidgetProvider_4x1.class);
        Robolectric.buildService(WidgetService.class).create();
        // The broadcast log is cleared at minute 29, so only minutes 29 to 31 count, and a widget
        // update must be broadcast in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())));
    }

    private static List<String> rows(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row is inflated into a throwaway FrameLayout and its texts joined into one
            // string for comparison.
            rows.add(String.join(" ", texts(factory.getViewAt(i).apply(context(), new FrameLayout(context())))));
        }
        return rows;
    }

    @Test
    public void tappingAListRowShowsItsNextPage() throws Exception {
        addPlace("London", 51.5074, -0.1278);
        int id = placeAndFetch(WidgetProvider_4x3.class);
        assertTrue(shows(id, "London"));

        Intent list = new Intent(context(), WidgetHourlyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factories are built with the widget id extra as the collection host would pass it,
        // and onCreate loads their data.
        RemoteViewsService.RemoteViewsFactory hours = Robolectric.buildService(WidgetHourlyService.class, list).create().get().onGetViewFactory(list);
        list = new Intent(context(), WidgetDailyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory days = Robolectric.buildService(WidgetDailyService.class, list).create().get().onGetViewFactory(list);
        hours.onCreate();
        days.onCreate();
        List<String> firstHours = rows(hours);
        List<String> firstDays = rows(days);
        // The first hour row must hold data rather than "--".
        assertFalse(firstHours.get(0).contains("--"));

        tapRow(id, R.id.widget_hourly_list, hours);
        tapRow(id, R.id.widget_daily_list, days);
        // After a tap, the first hour row must be none of the rows shown before, and the daily
        // list moves on by two, so its first row is the old third.
        assertFalse(firstHours.contains(rows(hours).get(0)));
        assertEquals(firstDays.get(2), rows(days).get(0));

        // A forecast of three hours and three days still fills the lists, from their start.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context(), "51.5074,-0.1278");
        // subList(...).clear() trims the entity's own lists in place, and the trimmed entity is
        // saved back under the same key.
        weather.getHourly().getData().subList(3, weather.getHourly().getData().size()).clear();
        weather.getDaily().getData().subList(3, weather.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(context(), "51.5074,-0.1278", weather);
        hours.onDataSetChanged();
        days.onDataSetChanged();
        assertEquals(firstHours.get(0), rows(hours).get(0));
        assertEquals(firstDays.get(0), rows(days).get(0));
    }

    /** Shows the factory's rows in the widget's list as the collection host does, and taps the first. */
    private static void tapRow(int widgetId, int listId, RemoteViewsService.RemoteViewsFactory factory) {
        AbsListView list = widgets().getViewFor(widgetId).findViewById(listId);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD: only then does a row keep its fill-in intent.
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
                return row.apply(context(), parent);
            }
        });
        // Exact 600×600 measure and layout make the list create its child rows, so getChildAt(0)
        // exists to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        // The item click sends the row's fill-in intent. Idling delivers it, and onDataSetChanged
        // reloads the factory so the caller reads the new page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        factory.onDataSetChanged();
    }
}
