/*
 * Posts a daily weather notification for a saved location when it is woken at a scheduled hour.
 * onHandleIntent checks the HOUR_OF_DAY extra against the clock and a per-hour, per-day flag.
 * loadWeather then picks an address and shows a notification from cached weather at once, and it
 * requests fresh data only when there is no cache or the cache is at least 15 minutes old.
 * onSuccess hands the response to WeatherUpdateTask, which parses and saves it in the background
 * and then posts the notification again. The fields address, formattedAddress and weather carry
 * state between these steps.
 */
package com.mivaro.weather.live.service;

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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.Preference;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.Currently;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener,WeatherCallback {
    /**
     * Set by loadWeather and read later by WeatherUpdateTask to rebuild the same cache key.
     */
    private Address address=new Address();
    private String formattedAddress;
    /**
     * The weather that the notification shows; while it is null, showNotification posts nothing.
     */
    private WeatherEntity weather;
    private PreferenceHelper preferenceHelper =new PreferenceHelper();

    public AlarmService(){
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an HOUR_OF_DAY extra are ignored entirely.
        if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("HOUR_OF_DAY")){
            int hour=intent.getExtras().getInt("HOUR_OF_DAY");
            // "HH" is the 24-hour clock, so 19:04 gives currentHour 19 and currentMinutes 4.
            int currentHour=Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(),"HH"));
            int currentMinutes=Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(),"mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            String currentDate = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
            // The flag value is the date plus the scheduled hour, so an hour of 7 gives "<today's
            // date> 7", which is unique per hour per day.
            String currentTime = currentDate + " " + hour;
            // Fires only in minutes 0 through 5 of the scheduled hour, and only once. A second
            // alarm at 7:03 on the same day finds the flag already equal and does nothing.
            if (hour == currentHour && currentMinutes <= 5 && !SharedPreference.getString(
                    this,
                    "com.mivaro.weather.live.DAILY_NOTIFICATION_FLAG",
                    "").equals(currentTime)) {
                // The flag is written before loading, so a failed load is not retried in the same
                // window.
                SharedPreference.setString(this, "com.mivaro.weather.live.DAILY_NOTIFICATION_FLAG",
                        currentTime);
                loadWeather();
            }
        }
    }
    /**
     * Builds the notification from the weather field with formattedAddress as the title, and does
     * nothing when weather is null.
     */
    private void showNotification(){
        Intent notificationIntent=new Intent(this,MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(weather!=null){
            Currently currently=weather.getCurrently();

            // Celsius is the default, converted with WeatherFormatter.toCelsius and rounded. When
            // the KEY_FAHRENHEIT_TEMPERATURE string parses as "true", the raw temperature is shown
            // rounded with °F instead.
            String textContent=Math.round(WeatherFormatter.toCelsius(currently.getTemperature()))+"°C ("+WeatherFormatter.translateSummary(currently.getSummary(),this)+")";
            if(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",this))){
                textContent=Math.round(currently.getTemperature())+"°F ("+WeatherFormatter.translateSummary(currently.getSummary(),this)+")";
            }
            int iconId=WeatherFormatter.getWeatherIcon(currently.getIcon());
            android.app.Notification.Builder builder;
            NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Android O and later need a channel before a notification can be posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = formattedAddress;
                String contentTitle = formattedAddress;
                String channelId="com.mivaro.weather.live_Notification_weather_59";
                try {
                    // keep only the current channel
                    for (NotificationChannel notificationChannel : mNotifyMgr.getNotificationChannels()) {
                        if (!channelId.equals(notificationChannel.getId())) {
                            mNotifyMgr.deleteNotificationChannel(notificationChannel.getId());
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                builder = new android.app.Notification.Builder(this, channelId);

                mNotifyMgr.createNotificationChannel(mChannel);
            }else {
                builder = new android.app.Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so a tap opens MainActivity
            // with the current intent flags.
            Notification notification = builder.setContentIntent(
                    PendingIntent.getActivity(this, 0, notificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(textContent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconId)
                    .build();
            // The fixed id 1100 makes each post replace the previous one, and loadWeather cancels
            // the same id.
            mNotifyMgr.notify(1100,notification);
        }
    }

    private void loadWeather(){
        // KEY_CURRENT_LOCATION chooses the saved current-location object; otherwise the first
        // saved address is used.
        boolean isCurrentLocation=PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",this);
        Type type = new TypeToken<Address>() { }.getType();
        // Cleared first so that an address from an earlier intent is never reused.
        address =null;
        List<Address> addressList = null;
        if (isCurrentLocation) {
            address =PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",type,AlarmService.this);
        } else {
            addressList=Preference.getAddressList(AlarmService.this);
            final boolean isEmpty =(addressList==null || addressList.size() == 0);
            if(!isEmpty){
                address = addressList.get(0);
            }
        }
        if(address ==null){
            // With no address, any earlier daily notification is removed.
            NotificationManagerCompat.from(AlarmService.this).cancel(1100);
        }
        // Nothing is shown or fetched unless the address has coordinates.
        if (address != null && address.getGeometry()!=null && address.getGeometry().getLocation()!=null) {
            formattedAddress = address.getFormatted_address();

            double lat =address.getGeometry().getLocation().getLat();
            double lng =address.getGeometry().getLocation().getLng();
            // The key is "lat,lng" built from the double values, for example "21.0285,105.8542".
            // WeatherUpdateTask builds it the same way, so the weather it saves is found here next
            // time.
            String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

            weather =ApplicationModules.getInstants().getWeatherData(this, key);


            // Shows the cached weather before any network request. If nothing is cached, weather
            // is null and nothing is posted yet.
            showNotification();

            if (weather!= null) {
                long timeDifference =System.currentTimeMillis() -weather.getUpdatedTime();
                // cached data younger than 15 minutes is used as is
                boolean isUpToDateWeatherInDb = timeDifference < 900000L;
                if (isUpToDateWeatherInDb) {
                    String lastUpdatedTime= UtilsLib.getDateTime(weather.getUpdatedTime(),"dd-MM-yyyy HH:mm:ss");
                    DebugLog.loge("\nUse data in DB - Data updated: "+lastUpdatedTime);
                    // Returning here skips the network request, so the cached notification is
                    // final.
                    return;
                }
            }
            // Offline, the notification from cache, if any, stays as it is.
            if(WeatherFormatter.isNetworkConnected(AlarmService.this)) {
                WeatherFetcher weatherFetcher = new WeatherFetcher(RequestType.NOTIFI_WEATHER, this);
                weatherFetcher.requestWeather(lat,lng,0L);
            }
        }
    }
    /**
     * Holds the running parse task so that a newer response cancels an older one.
     */
    private WeatherUpdateTask weatherTask;
    @Override
    public void onSuccess(RequestType requestType, String responseString, String key) {
        // Only NOTIFI_WEATHER responses are handled, which is the type loadWeather requests.
        if(requestType.equals(RequestType.NOTIFI_WEATHER)){
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherUpdateTask(AlarmService.this,responseString);
            weatherTask.execute("");
        }
    }

    /**
     * Errors are ignored, so the notification built from cached weather, if any, remains.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMessage) {

    }

    /**
     * Parses and saves the response off the main thread, then posts the notification again on the
     * main thread.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Void, Boolean> {

        String response;
        Context context;
        WeatherEntity result=null;

        WeatherUpdateTask(Context context, String weatherResult) {
            this.response = weatherResult;
            this.context=context;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            boolean valid=true;
            // A null result means the response could not be parsed, so nothing is saved.
            result = WeatherFormatter.parseWeatherEntity(response);
            if (result != null) {
                result.setUpdatedTime(System.currentTimeMillis());
                if(AlarmService.this.address!=null){
                    result.setAddressFormatted(AlarmService.this.address.getFormatted_address());
                    try {
                        // Uses the same "lat,lng" form as loadWeather, so the cache entry is
                        // overwritten and not duplicated.
                        String key=AlarmService.this.address.getGeometry().getLocation().getLat() + "," + AlarmService.this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context,key, result);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return valid;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            // Shows the fresh weather; when parsing failed, the cached weather stays shown.
            if (result != null) {
                weather = result;
            }
            showNotification();
        }
    }

}
