/*
 * Finds the device position and turns it into a saved address for the weather screens. Each
 * enqueued job connects a fused location client and blocks on a latch. One high-accuracy fix
 * starts FetchAddressIntentService, whose result comes back through AddressResultReceiver to
 * ResultTask. When that gives no address, a geocode HTTP request goes out and AddressTask parses
 * the reply. The success, failure and error paths call broadcastLocationUpdate, which tells
 * listeners and also releases the waiting job; a provider-change receiver reconnects when GPS
 * comes on and otherwise repeats the lookup for a known position.
 */
package com.mivaro.weather.live.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.helpers.FamousCityLoader;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.CurrentLocation.AddressLocation;
import com.mivaro.weather.live.models.CurrentLocation.Components;
import com.mivaro.weather.live.models.CurrentLocation.CurrentLocation;
import com.mivaro.weather.live.models.GeoPlace;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Location.Geometry;
import com.mivaro.weather.live.request.HttpRequester;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.UrlBuilder;
import com.mivaro.weather.live.request.WeatherCallback;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends JobIntentService implements Response.ErrorListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener,
    WeatherCallback
{

	/**
	 * Set to the service in onCreate; onConnected returns early while it is still null.
	 */
	private Context context;
	/**
	 * Set by refreshAddress and cleared by ResultTask; while it is still true, onConnected repeats
	 * the address lookup after a connection.
	 */
	protected boolean locationRequested = false;
	private PreferenceHelper preferences = new PreferenceHelper();
	/**
	 * Last fix from the fused provider, null until the first one arrives; both address tasks read
	 * their coordinates from it rather than from the geocode reply.
	 */
	protected Location location;
	private GoogleApiClient apiClient;
	private AddressResultReceiver resultReceiver;
	private AddressTask addressTask;
	private ResultTask resultTask;
	/**
	 * onHandleWork replaces the latch for each job, and callbacks on the main thread and on
	 * AsyncTask threads count it down. The field is volatile so those threads see the new
	 * instance. A count of 1 means the first broadcast releases the job.
	 */
	private volatile CountDownLatch lookupEnded = new CountDownLatch(1);

	BroadcastReceiver providerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isGpsEnabled())
				connectLocationClient();
			else
				onProviderStateChanged();
		}
	};

	/**
	 * Every request uses the same job id, so JobIntentService runs them one after another on its
	 * worker thread. A scheduling exception is printed and the work is dropped.
	 */
	public static void enqueueWork(Context context, Intent work)
	{
		try
		{
			enqueueWork(context, LocationService.class, 179654, work);
		}
		catch (Exception exception)
		{
			ThrowableExtension.printStackTrace(exception);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
		// The Handler is created in onCreate on the main thread, so
		// AddressResultReceiver.onReceiveResult runs there.
		resultReceiver = new AddressResultReceiver(new Handler());
		buildApiClient();

		// Unregistered in onDestroy, so provider changes are only heard while the service exists.
		registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	protected synchronized void buildApiClient()
	{
		try
		{
			// The client is built only when the check returns SUCCESS; otherwise apiClient stays null
			// and the connect calls skip it.
			if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
			{
				apiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
			}
		}
		catch (Exception e)
		{
			// If building the client throws, the broadcast still releases the waiting job, which
			// then ends without a location.
			broadcastLocationUpdate();
		}
	}

	private void connectLocationClient()
	{
		// Disconnecting first lets a job start or a GPS-enabled event begin a fresh connection
		// even when one is already open.
		disconnectLocationClient();
		if (apiClient == null)
		{
			// Building again covers the case where Play services were unavailable when onCreate
			// ran.
			buildApiClient();
		}
		if (apiClient != null)
		{
			apiClient.connect();
		}
	}

	private void disconnectLocationClient()
	{
		if (apiClient != null && apiClient.isConnected())
		{
			apiClient.disconnect();
		}
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(providerReceiver);
		disconnectLocationClient();
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle)
	{

		if (context == null)
			return;

		try
		{
			if (hasLocationPermission(context))
			{
				// One-shot request: setNumUpdates(1) ends updates after the first fix, so the 10 s
				// and 1 s intervals only shape how soon that fix comes.
				LocationRequest request = LocationRequest.create();
				request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				request.setInterval(10000L);
				request.setFastestInterval(1000L);
				request.setNumUpdates(1);
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
			}
			else {
				// With either permission missing, no fix is requested, and the broadcast releases
				// the job right away.
				DebugLog.loge("Location permission not granted");
				broadcastLocationUpdate();
            }
			if (locationRequested)
			{
				refreshAddress();
			}
		}
		catch (Exception ignore)
		{
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasLocationPermission(Context context)
	{
		// Both permissions must be granted; a device with only coarse access granted gets false.
		int fine = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int coarse = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		return fine == android.content.pm.PackageManager.PERMISSION_GRANTED
			&& coarse == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// A failed connection gives up at once and releases the job through the broadcast.
		disconnectLocationClient();
		broadcastLocationUpdate();
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// Null fixes are ignored, so the stored location is never cleared here.
		if (loc != null)
		{
			location = loc;
			refreshAddress();
		}
	}

	/**
	 * Reached when GPS is switched off. No new fix will come, so the last stored one is resolved
	 * again; with none stored, nothing happens.
	 */
	private void onProviderStateChanged()
	{
		if (location != null)
		{
			refreshAddress();
		}
	}

	public boolean isGpsEnabled()
	{
		try
		{
			// Any failure to read the provider state is treated as GPS off.
			return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void requestAddressFromLatLng(double lat, double lng)
	{
		try
		{
			// With no network there is no reply, so neither onSuccess nor onFailure fires; the
			// broadcast goes out here instead.
			if (!WeatherFormatter.isNetworkConnected(LocationService.this))
			{
				broadcastLocationUpdate();
				return;
			}
			HttpRequester request = new HttpRequester();
			// The reply comes back to onSuccess or onFailure tagged ADDRESS_DETAILS.
			request.requestWeather(UrlBuilder.geocodeUrl(lat, lng),
				"GET_ADDRESS_FROM_LAT_LNG", true, LocationService.this, RequestType.ADDRESS_DETAILS);
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	public void onSuccess(RequestType type, String response, String key)
	{
		if (type == RequestType.ADDRESS_DETAILS)
		{
			if (response != null && !response.isEmpty())
			{
				// A newer reply cancels the earlier task, so only the latest response is parsed.
				if (addressTask != null)
				{
					addressTask.cancel(true);
					addressTask = null;
				}
				addressTask = new AddressTask(this, response);
				addressTask.execute(new String[]{""});
			}
		}
	}

	private class AddressTask extends AsyncTask
	{
		private Context context;
		private String rawLocation;

		AddressTask(Context context, String rawLocation)
		{
			this.rawLocation = rawLocation;
			this.context = context;
		}

		protected Boolean resolveAddress(String... params)
		{
			CurrentLocation result = parseLocation(rawLocation);

			// Unparseable JSON or an empty result list ends the lookup: listeners are told and no
			// address is saved.
			if (result == null || result.getResults().isEmpty())
			{
				broadcastLocationUpdate();

				return false;
			}

			try
			{
				// Only the first geocode result is used. Its full text is kept unless the
				// full-address setting is off, in which case the short "region, country" form from
				// formatAddress replaces it.
				String address = result.getResults().get(0).getFormatted_address();
				String shortname = formatAddress(result.getResults().get(0));
				if (!WeatherFormatter.isFullAddressEnabled(context))
				{
					address = shortname;
				}
				Address formattedAddress = new Address();

				Geometry geometry = new Geometry(new com.mivaro.weather.live.models.Location.Location(
					location.getLatitude(), location.getLongitude()));
				formattedAddress.setFormatted_address(address);
				formattedAddress.setGeometry(geometry);
				// The address and the update flag are saved before the broadcast, so listeners
				// that reload preferences read the new address.
				PreferenceHelper.saveObjectSPR(formattedAddress, "KEY_OBJECT_ADDRESS", context);
				PreferenceHelper.saveKeyWeatherDataCurAllChange(context,
					ApplicationModules.IS_NEED_UPDATE_CURRENT);
				broadcastLocationUpdate();
				notifyLocationSaved();
				WeatherFormatter.refreshAllWidgets(context);

				// Four decimals at most with trailing zeros dropped: 43.6532259 gives "43.6532"
				// and 10.5 gives "10.5".
				DecimalFormat format = new DecimalFormat("#.####");
				GeoPlace place = new GeoPlace();
				place.latitude = format.format(location.getLatitude());
				place.longitude = format.format(location.getLongitude());
				place.full_address_name = address;
				place.short_address_name = shortname;
				FamousCityLoader.saveGeoPlace(context, place);
			}
			catch (Exception ignored)
			{
			}
			// True is returned even when a save step threw, because the exception is swallowed
			// above.
			return true;
		}

		protected void onAddressResolved(Boolean result)
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return resolveAddress((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			onAddressResolved((Boolean) o);
		}
	}

	/**
	 * Parses in two steps, text to a JsonObject tree and then the tree to CurrentLocation.
	 * Malformed input or any other exception returns null.
	 */
	private CurrentLocation parseLocation(String rawLocation)
	{
		try
		{
			Gson gson = new Gson();
			JsonObject json = gson.fromJson(rawLocation, JsonObject.class);
			return gson.fromJson(json,
				new TypeToken<CurrentLocation>()
				{
				}.getType());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private String formatAddress(AddressLocation location)
	{
		// A null result gives an empty short name.
		if (location == null)
		{
			return "";
		}
		try
		{
			StringBuilder builder = new StringBuilder();
			ArrayList<Components> components = location.address_components;
			for (int i = 0; i < components.size(); i++)
			{

				// Builds "region, country", for example "Ontario, Canada", or just the country
				// when no region component exists.
				if (components.get(i).types.contains("administrative_area_level_1"))
					builder.append(components.get(i).long_name);
				if (components.get(i).types.contains("country"))
				{
					if (builder.length() > 0)
						builder.append(", ");
					builder.append(components.get(i).long_name);
				}
			}
			return builder.toString().trim();
		}
		catch (Exception e)
		{
			DebugLog.loge(e);
			// If reading the components throws, the full formatted address is used as the short
			// name.
			return location.getFormatted_address();
		}
	}

	@Override
	public void onFailure(RequestType requestType, int responseCode, String key)
	{
		if (requestType == RequestType.ADDRESS_DETAILS)
		{
			// Failures of other request types are ignored here.
			broadcastLocationUpdate();
		}
	}

	/**
	 * The broadcast tells listeners the lookup ended whether or not an address was saved; counting
	 * down lets onHandleWork return.
	 */
	private void broadcastLocationUpdate()
	{
		sendBroadcast(new Intent("com.droidteam.weather.location.service"));
		lookupEnded.countDown();
	}

	public void refreshAddress()
	{
		// The flag is set before the lookup starts, so a reconnect during the lookup runs it
		// again.
		locationRequested = true;
		startFetchAddressService();
	}

	protected void startFetchAddressService()
	{
		try
		{
			// FetchAddressIntentService receives the receiver and the current location and reports
			// back through AddressResultReceiver.
			Intent intent = new Intent(this, FetchAddressIntentService.class);
			intent.putExtra("com.mivaro.weather.live.RECEIVER", resultReceiver);
			intent.putExtra("com.mivaro.weather.live.LOCATION_DATA_EXTRA", location);
			context.startService(intent);
		}
		catch (Exception ignored)
		{
		}
	}

	private class ResultTask extends AsyncTask
	{
		int resultCode;
		Bundle data;

		ResultTask(int code, Bundle data)
		{
			resultCode = code;
			this.data = data;
		}

		protected Boolean resolveResult(String... params)
		{
			// Cleared first, so a later onConnected does not repeat a lookup that already has its
			// result.
			locationRequested = false;
			String address = data.getString("com.mivaro.weather.live.RESULT_DATA_KEY");
			if (location != null)
			{
				// Result code 0 with non-empty text saves that address directly. Any other code
				// means the text holds an error message, which is logged, and the lookup falls
				// back to the geocode request.
				if (resultCode == 0)
				{
					if (address != null && !address.isEmpty())
					{
						Address formattedAddress = new Address();
						formattedAddress.setFormatted_address(address);
						formattedAddress.setGeometry(new Geometry(new com.mivaro.weather.live.models.Location.Location(
							location.getLatitude(), location.getLongitude())));
						PreferenceHelper.saveObjectSPR(formattedAddress, "KEY_OBJECT_ADDRESS", context);
						PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
						broadcastLocationUpdate();
						notifyLocationSaved();
					}
					else
						requestAddressFromLatLng(location.getLatitude(), location.getLongitude());
				}
				else
				{
					DebugLog.loge("ERROR: " + address);
					requestAddressFromLatLng(location.getLatitude(), location.getLongitude());
				}
			}
			return true;
		}

		protected void onResultResolved(Boolean result)
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return this.resolveResult((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			onResultResolved((Boolean) o);
		}
	}

	class AddressResultReceiver extends ResultReceiver
	{
		public AddressResultReceiver(Handler handler)
		{
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// Cancels an earlier result task so only the newest result is handled.
			if (resultTask != null)
			{
				resultTask.cancel(true);
				resultTask = null;
			}

			resultTask = new ResultTask(resultCode, resultData);
			resultTask.execute(new String[]{""});
		}
	}

	public void notifyLocationSaved()
	{
		// Widgets are redrawn for each saved address; the ongoing notification is rescheduled only
		// when its preference is on.
		WeatherFormatter.refreshAllWidgets(context);
		if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
			this))
		{
			scheduleNotification();
		}
	}

	private void scheduleNotification()
	{
		Intent notificationIntent = new Intent(this, NotificationService.class);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so there is
		// one repeating alarm. It fires now and then every half hour, and the service is also
		// started once directly.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
			AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
		startService(new Intent(this, NotificationService.class));
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// A suspended connection is reopened immediately.
		apiClient.connect();
	}

	@Override
	protected void onHandleWork(Intent work)
	{
		// Each enqueued job reconnects; the location callbacks do all further work. The job waits
		// for their end broadcast (at most a minute), since a job whose work has returned ends and
		// its service is destroyed, disconnecting the client before a fix can arrive.
		lookupEnded = new CountDownLatch(1);
		connectLocationClient();
		try
		{
			lookupEnded.await(60, TimeUnit.SECONDS);
		}
		catch (InterruptedException ignored)
		{
		}
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		// Volley errors end the lookup the same way as request failures.
		broadcastLocationUpdate();
	}

}
