/*
 * Refreshes home-screen weather widgets from the cache or the network. Each enqueued intent
 * carries an address, either serialized or by id, which goes to refreshWeather. If the device is
 * online and the screen is on, refreshWeather either starts location detection for an unresolved
 * current address or checks the "lat,lon" cache and requests hourly weather when the entry is
 * missing or over 30 minutes old. Network results come back through onSuccess, where
 * WidgetRefreshTask either saves the weather or turns an IP lookup into a current address and
 * refreshes it again. onFailure falls back to the cache through WidgetCacheTask. Separately, a
 * Handler message redraws all widgets every 30 minutes while the service is alive.
 */
package com.mivaro.weather.live.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.support.v4.app.JobIntentService;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.PermissionHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.request.LocationFinder;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Location.Geometry;
import com.mivaro.weather.live.models.Location.Location;
import com.mivaro.weather.live.models.LocationNetwork;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends JobIntentService implements Handler.Callback, WeatherCallback {

    private WeatherFetcher weatherFetcher;
    private LocationFinder locationFinder;
    private Context context;
    /**
     * Keeps the last id read from an intent that had no serialized address.
     */
    String addressId;

    public WidgetService() {
        // The Handler is bound to the looper of the thread that constructs the service.
        // scheduleRefresh recreates it if it is ever null.
        handler = new Handler(this);
    }

    private Handler handler;
    /**
     * The what code of the periodic redraw message, used to schedule it, match it and remove it.
     */
    private final int REFRESH_INTERVAL_WHAT = 22;

    public static void enqueueWork(Context context, Intent intent) {
        try {
            // All work shares job id 189400. Enqueue failures are logged instead of reaching the
            // caller.
            enqueueWork(context, WidgetService.class, 189400,
                    intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service itself serves as the context; handleMessage checks it before rescheduling.
        context = this;
        locationFinder = new LocationFinder(this);
        weatherFetcher = new WeatherFetcher(this);

        // Refresh time checking, refresh widgets each 30 minutes
        scheduleRefresh(1800000L);
    }


    private WidgetRefreshTask refreshTask;
    LocationRefreshTask locationRefreshTask = null;
    WidgetCacheTask cacheTask = null;

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras are dropped before any lookup.
        if (intent == null || intent.getExtras() == null) return;
        try {
            Bundle extras = intent.getExtras();
            // Only the presence of this key matters; its value is never read.
            if (extras.containsKey("com.mivaro.weather.liveWIDGET_REFRESH")) {
                // A serialized address takes priority, and the id lookup runs only when there is
                // none.
                Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = extras.getString("ADDRESS_ENTITY_ID");
                    address = WeatherFormatter.getAddressById(context, addressId);
                }

                if (address != null){
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWeather(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Refreshes weather if the network is available
     */
    public void refreshWeather(Address address) {
        // Offline or null requests return silently, leaving widgets on their current data.
        if (!UtilsLib.isNetworkConnect(context)) return;
        if (address == null) return;

        DebugLog.logd("address_id: "+address.getFormatted_address());
        // Make sure this refresh is only done if the screen is on
        boolean isScreenOn = true;

        // If the power service call throws, isScreenOn stays true and the refresh goes ahead.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
        } catch (Exception e) {
        }

        // With the screen off nothing is fetched; only the periodic redraw or a later intent
        // updates the widgets.
        if (!isScreenOn) return;


        // A current-location address without coordinates triggers detection instead of a weather
        // lookup. LocationService is queued as well, but only when location permission is held.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationFinder.detectLocation(context);

            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.enqueueWork(context, intent);
            }
        } else {
            // This branch reads geometry and location without null checks, so the address must
            // carry both.
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            // Cancels a pending lookup of the same address so that only its latest result reaches
            // onPostExecute; another address's lookup goes on.
            String cacheKey = latitude + "," + longitude;
            if (locationRefreshTask != null && locationRefreshTask.key.equals(cacheKey)) {
                locationRefreshTask.cancel(true);
            }
            // The task key uses the same "lat,lon" form as the saved weather entries.
            locationRefreshTask = new LocationRefreshTask(WidgetService.this, cacheKey, latitude, longitude);
            locationRefreshTask.execute("");
        }
    }


    /**
     * When fetch Weather success from network
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String addressKey) {

        // Save weather info
        if (refreshTask != null && TextUtils.equals(refreshTask.addressKey, addressKey)) {
            // TextUtils.equals also treats two null keys as equal, so a null-key task is replaced
            // in the same way.
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Parsing and saving happen off the main thread. The previous refresh task for the same
        // address is cancelled so only one saves it at a time.
        refreshTask = new WidgetRefreshTask(requestType, WidgetService.this, response, addressKey);
        refreshTask.execute("");
    }

    private class WidgetRefreshTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weather = null;
        private String response;
        private Context context;
        private RequestType requestType;
        private String addressKey;

        WidgetRefreshTask(RequestType requestType, Context context, String response, String addressKey) {
            this.requestType = requestType;
            this.response = response;
            this.addressKey = addressKey;
            this.context = context;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        protected Boolean doInBackground(String... params) {
            return runInBackground(params);
        }

        protected Boolean runInBackground(String... args) {
            // Handles two response kinds, weather data and IP location; any other type only
            // triggers the redraw in onResult.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {

                weather = WeatherFormatter.parseWeatherEntity(response);
                if(weather != null){
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressKey != null) {
                        // With a null key nothing is saved, but the widget key is still cleared
                        // and fetchedKeys is still updated.
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, addressKey, weather);
                    }

                    WidgetPrefs.clearWidgetKey(addressKey);
                    // Removing the key undoes the mark WidgetCacheTask adds when a failed request
                    // had no cached fallback.
                    if (WidgetPrefs.fetchedKeys.contains(addressKey)) {
                        WidgetPrefs.fetchedKeys.remove(addressKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // Null when the body cannot be parsed; that case is handled by the catch below.
                LocationNetwork location = parseLocationNetwork(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                // If the location is null, getCity throws and the catch gives the address a
                // string-resource label with no geometry. refreshWeather then takes its detection
                // branch, because the address is current and has no coordinates.
                try {
                    address.setFormatted_address(location.getCity() + "," + location.getCountry());
                    address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    // A successful lookup is stored as the current address, with a flag marking
                    // current-location data for update.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }

                // Called from this background thread. For a resolved address it starts a
                // LocationRefreshTask, which may issue another request.
                refreshWeather(address);

            }

            return true;
        }

        protected void onResult(Boolean success) {
            // Runs on the main thread after every response type, so all widgets are redrawn
            // whether or not parsing worked.
            WeatherFormatter.refreshAllWidgets(context);
        }

    }

    private class LocationRefreshTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;  // Private field to store the context
        private String key; // Private field to store the key
        private double latitude;
        private double longitude;

        // Constructor to receive the context and key
        public LocationRefreshTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Only reads the cache; whether to go to the network is decided in onPostExecute.
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {

            // Returns without redrawing or fetching when either coordinate equals exactly 0.
            if (latitude == 0 || longitude == 0) return;

            // No refresh cache if weatherEntity < 30min
            long now = System.currentTimeMillis();
            // 30 × 60 × 1000 = 1,800,000 ms, the same length as the periodic redraw interval.
            long MAX_TIME_MILL_SEC = 30 * 60* 1000;
            // A fresh cache entry avoids a network call. Its widget key is cleared and the redraw
            // is posted 1000 ms later on the main-thread Handler created here, since onPostExecute
            // runs on the UI thread.
            if (weatherEntity != null && now - weatherEntity.getUpdatedTime() < MAX_TIME_MILL_SEC){
                WidgetPrefs.clearWidgetKey(WeatherFormatter.buildLocationKey(latitude, longitude));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherFormatter.refreshAllWidgets(WidgetService.this.context);
                    }
                }, 1000);
            } else {
                // The extra info has the same "lat,lon" form as the cache key read above.
                weatherFetcher.setExtraInfo(latitude + "," + longitude);
                weatherFetcher.requestHourlyWeather(latitude, longitude, 0L);
            }
        }
    }


    private class WidgetCacheTask extends AsyncTask<String, Void, WeatherEntity> {
        private String key;
        private Context context;

        public WidgetCacheTask(Context context, String key) {
            this.context = context;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity cache) {
            onCacheLoaded(cache);
        }

        /**
         * A missing cache entry adds the key to fetchedKeys, where it stays until a later
         * successful WidgetRefreshTask removes it. The widgets are redrawn in either case.
         */
        protected void onCacheLoaded(WeatherEntity cached) {
            if (cached == null) {
                WidgetPrefs.fetchedKeys.add(key);
            }
            WidgetPrefs.clearWidgetKey(key);
            WeatherFormatter.refreshAllWidgets(WidgetService.this.context);
        }
    }


    private LocationNetwork parseLocationNetwork(String data) {
        // Parses the body into a JsonObject first and then maps that to LocationNetwork. Malformed
        // input or any other exception gives null.
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(data, JsonObject.class);

            Type type = new TypeToken<LocationNetwork>() {}.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }


    @Override
    public void onFailure(RequestType requestType, int errorCode, String cacheKey) {

        // Only weather requests fall back to the cache. Unlike the other two tasks, any pending
        // cache task is cancelled whatever its key.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The third callback argument is used directly as the cache key to read.
            cacheTask = new WidgetCacheTask(WidgetService.this, cacheKey);
            cacheTask.execute("");
        }

    }

    @Override
    public void onDestroy() {

        try {
            // Removing the pending redraw before super.onDestroy keeps the message from firing
            // after the service has gone.
            cancelScheduledRefresh();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        super.onDestroy();
    }

    /**
     * Stops any scheduled refreshes
     */
    public void cancelScheduledRefresh() {
        if (handler != null) {
            handler.removeMessages(REFRESH_INTERVAL_WHAT);
        }
    }

    /**
     * Schedules a refresh delay in milliseconds
     */
    public void scheduleRefresh(long delayMilliseconds) {
        if (handler == null) {
            // Recreated lazily so scheduling still works if the handler field is null.
            handler = new Handler(this);
        }

        // Clearing first keeps at most one redraw message pending, so repeated calls move the
        // deadline instead of stacking messages.
        handler.removeMessages(REFRESH_INTERVAL_WHAT);
        Message msg = new Message();
        msg.what = REFRESH_INTERVAL_WHAT;
        handler.sendMessageDelayed(msg, delayMilliseconds);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == REFRESH_INTERVAL_WHAT) {
            // Redraws every widget without fetching anything.
            WeatherFormatter.refreshAllWidgets(context);

            // Schedule the next refresh
            if (context != null) {
                // Rescheduling from inside the handler chains redraws every 1,800,000 ms for as
                // long as context is set.
                scheduleRefresh(1800000L);
            }
        }

        // Returning false also lets the Handler's own handleMessage run after this callback.
        return false;
    }

    @Override
    public boolean onStopCurrentWork() {
        // Stops the redraw chain. Returning true asks JobIntentService to reschedule the
        // interrupted work.
        cancelScheduledRefresh();
        return true;
    }

}
