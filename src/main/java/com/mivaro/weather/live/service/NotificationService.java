/*
 * Keeps an ongoing status-bar notification showing the current weather for the first saved
 * address. Each intent runs fetchCurrentAddressWeather, which picks that address and starts a
 * background cache lookup keyed by "lat,lon". The notification is shown once a cached entry loads.
 * When onSuccess gets a NOTIFI_TEMP_WEATHER response, a FetchWeatherTask parses it, shows it and
 * saves it under the same kind of key. Both tasks and showWeatherNotification share the address,
 * formattedAddress and latestWeather fields, so the notification reflects whichever entity was
 * assigned last. Notification id 1122 is used both to post and to cancel.
 */
package com.mivaro.weather.live.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.Currently;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherCallback {

	/**
	 * Holds the running parse task so that a newer response can cancel the older one before
	 * starting its own.
	 */
	private FetchWeatherTask weatherTask;
	private volatile boolean isFetching = false;
	private String formattedAddress;
    /**
     * Reset at the start of every fetch; FetchWeatherTask reads it later to build the key it saves
     * under.
     */
    private Address address = new Address();
    /**
     * Written by both background tasks and read by showWeatherNotification, which has no other
     * source of weather data.
     */
    private WeatherEntity latestWeather;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

	public NotificationService() {
        super("NotificationService");
	}


    public void fetchCurrentAddressWeather() {
        // Cleared first so that a null or empty address list reaches the cancel branch instead of
        // reusing the address from an earlier run.
        address = null;
        List<Address> addressList = ApplicationModules.getAddressList(NotificationService.this);
        if(addressList != null && !addressList.isEmpty()){
            address = addressList.get(0);
        }

        // With no saved address, any notification already posted under id 1122 is removed.
        if (address == null) {
            final NotificationManagerCompat notManager = NotificationManagerCompat.from(this);
            notManager.cancel(1122);
            return;
        }

        // An address lacking geometry or location falls through here: nothing is fetched and an
        // existing notification is left as it is.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            final double lat = address.getGeometry().getLocation().getLat();
            final double lon = address.getGeometry().getLocation().getLng();

                // The lock only guards creating and starting the task; the cache read itself runs
                // later on the AsyncTask thread.
                synchronized (this) {
                    // Find in cache
                    String key = lat + "," + lon;
                    // The key is plain double concatenation; for example, 10.5 and 20.25 give
                    // "10.5,20.25", the same form FetchWeatherTask saves under.
                    new CachedWeatherTask(NotificationService.this, key, lat, lon).execute("");
                }
        }
    }

    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;  // Private field to store the context
        private String key; // Private field to store the key
        double latitude;
        double longitude;

        // Constructor to receive the context and key
        public CachedWeatherTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Assigning the shared field here is what lets showWeatherNotification see the entry.
            // A cache miss also sets latestWeather to null.
            latestWeather = ApplicationModules.getInstants().getWeatherData(context, key);
            return latestWeather; // Show cache first
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A cache miss ends the run with nothing shown and no network request made.
            if (weatherEntity != null) {
                showWeatherNotification();
                // No refresh cache if weatherEntity < 15min
                long now = System.currentTimeMillis();
                // 15 × 60 × 1000 = 900,000 ms.
                long MAX_TIME_MILL_SEC = 15 * 60 * 1000;
                // The notification has already been shown at this point, so the age test only
                // decides whether the log line is written.
                if (now - weatherEntity.getUpdatedTime() < MAX_TIME_MILL_SEC) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                }
            }
        }
    }

    /**
     * Builds the custom notification from latestWeather and the unit and time-format preferences,
     * then posts it under id 1122.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showWeatherNotification() {
        // Turning the preference off both stops new posts and removes a notification already
        // shown.
        boolean isShowNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!isShowNotification) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        if (latestWeather == null) return;

        Currently currently = latestWeather.getCurrently();
        int temperature;

        String notificationTxt;
        // The preference is stored as a string; parseBoolean yields false for null or anything
        // other than "true", so Celsius is the default.
        boolean isFahrenheitTemperature = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        // Negative temperatures are mapped to their own range of icon levels
        if(isFahrenheitTemperature){
            temperature = (int) Math.round(currently.getTemperature());
            notificationTxt = temperature + "°F (" + WeatherFormatter.translateSummary(currently.getSummary(), this) + ")";
            // The label text was built first, so it keeps the real value; only the icon level is
            // remapped. For example, -5°F becomes level 145, and -1..-130 map to 141..270.
            if(-130 <= temperature && temperature <= -1){
                temperature = 140 - temperature;
            }
        } else {
            temperature = (int) Math.round(WeatherFormatter.toCelsius(currently.getTemperature()));
            notificationTxt = temperature + "°C (" + WeatherFormatter.translateSummary(currently.getSummary(), this) + ")";
            // For example, -5°C becomes level 65, and -1..-60 map to 61..120.
            if(-60 <= temperature && temperature <= -1){
                temperature = 60 - temperature;
            }
        }

        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.custom_layout_notification);

        Intent clickIntent = new Intent(this, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent clickPendingIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);

        Notification.Builder builder;
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "com.mivaro.weather.live_Notification_weather_59";
            Log.d("ChannelID", channelID);
            try {
                // Removes every channel whose id differs from the one below, so after each call
                // only that channel remains. Failures are logged and posting continues.
                List<NotificationChannel> channels = manager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    if (!"com.mivaro.weather.live_Notification_weather_59".equals(channel.getId())) {
                        manager.deleteNotificationChannel(channel.getId());
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // The channel name is the current address, and low importance keeps the notification
            // silent.
            NotificationChannel channel = new NotificationChannel(channelID, formattedAddress, NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this, channelID);

            manager.createNotificationChannel(channel);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(this);
        }

        if(isFahrenheitTemperature){
            // The level argument selects a frame of the level-list icon, so the small icon shows
            // the (possibly remapped) temperature.
            builder.setSmallIcon(R.drawable.temp_image_f, temperature);
        } else {
            builder.setSmallIcon(R.drawable.temp_image_c, temperature);
        }


        // Uses the 24-hour pattern unless the preference asks for "hh:mm a".
        String timeDayStr = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if(is12HourFormat()){
            timeDayStr = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }
        int imageId = WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon());

        collapsedView.setTextViewText(R.id.tv_temperature_second, notificationTxt);
        collapsedView.setTextViewText(R.id.tv_address_second, formattedAddress);
        collapsedView.setImageViewResource(R.id.iv_large_weather, imageId);
        collapsedView.setImageViewResource(R.id.iv_small_weather, imageId);
        collapsedView.setTextViewText(R.id.tv_time_system, timeDayStr);

        builder.setAutoCancel(true);
        builder.setContentIntent(clickPendingIntent);
        builder.setContent(collapsedView);
        builder.setOngoing(true);

        Notification notification = builder.build();
        // This assignment replaces the flag bits the builder set, leaving FLAG_NO_CLEAR as the
        // only flag.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Reusing id 1122 replaces the previous notification instead of adding another one.
        manager.notify(1122, notification);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String addressKey) {
		// Responses of any other request type are ignored apart from the isFetching reset.
		if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
			if (weatherTask != null) {
				// Cancelling the older parse first means at most one FetchWeatherTask is started
				// per call.
				weatherTask.cancel(true);
                weatherTask = null;
            }

            weatherTask = new FetchWeatherTask(NotificationService.this, response);
            weatherTask.execute("");
		}
		isFetching = false;
	}

    @Override
	public void onErrorResponse(VolleyError error) {
		isFetching = false;
	}

	@Override
	public void onFailure(RequestType requestType, int errorCode, String errorMessage) {
		isFetching = false;
	}

    public boolean is12HourFormat(){
        // Read as a string and parsed, so a missing value means 24-hour time.
        return Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    private class FetchWeatherTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weather = null;
        private String response;
        private Context context;

        FetchWeatherTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        protected Boolean doInBackground(String... params) {
            return fetchInBackground(params);
        }

        protected Boolean fetchInBackground(String... args) {
            // A failed parse sets latestWeather to null, so the following showWeatherNotification
            // call returns without posting.
            latestWeather = weather = WeatherFormatter.parseWeatherEntity(response);
            // Runs on the background thread, before the entity is time-stamped and saved.
            showWeatherNotification();
            if (weather != null) {
                // The stamp is what CachedWeatherTask later compares against its 15-minute window.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());

                    try {
                        // Rebuilt from the address in the same "lat,lon" form used for the lookup.
                        // Exceptions, for example from missing geometry, are logged and the task
                        // still completes.
                        String cacheKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, cacheKey , weather);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

            return true;
        }

        protected void onResult(Boolean success) {
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread; the intent's contents are not read.
        fetchCurrentAddressWeather();
    }
}
