package com.mivaro.weather.live.request;

import android.os.Handler;
import android.util.Log;

import com.mivaro.weather.live.BaseApplication;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.utility.DebugLog;

/**
 * A controller used to handle request and response from {@link HttpRequester}
 */
public class WeatherFetcher {

  //this will check and cancel timeout request. It will only check for 10 seconds
  private Handler timeoutHandler;
  /**
   * Created lazily on the first hourly fetch, on the calling thread's looper.
   */
  private Handler hourlyTimeoutHandler;

  private WeatherCallback listener;

	private RequestType type = RequestType.WEATHER_REQUEST;

	private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;
	
	private boolean fetching = false;
	private boolean hourlyFetching = false;
	
	private String extraInfo = "";

	// The tags of this fetcher's latest requests, which its timeouts cancel.
	private String requestTag, hourlyRequestTag;

  public WeatherFetcher(WeatherCallback weatherCallback) {
    this.listener = weatherCallback;
  }
	
	public WeatherFetcher(RequestType type,WeatherCallback weatherCallback){
    this.listener = weatherCallback;
		this.type  = type;
	}

  /**
   * Fires 10 seconds after a fetch starts; if the fetch is still running it cancels by tag and
   * reports -101.
   */
  Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if(fetching){
        DebugLog.loge("Cancel get weather data");
        // Cancels by the tag fetchWeather queued its request with. Volley matches tags by
        // identity, so only this fetcher's own request is cancelled.
        BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
        if(listener!=null){
          listener.onFailure(type,-101,"");
        }
      }
    }
  };

  Runnable hourlyTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if(hourlyFetching){
        DebugLog.loge("Cancel get weather data hourly");
        // The cancelled request never answers, so the flag is cleared here for later fetches.
        hourlyFetching = false;
        BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyRequestTag);
        if(listener!=null)
          listener.onFailure(hourlyType,-101,"");
      }
    }
  };


  /**
   * lastUpdatedTime is the time of the last update in milliseconds; 0 or below always fetches.
   */
  public void requestWeather(final double latitude, final double longitude,long lastUpdatedTime){
    DebugLog.loge("getWeatherData");
		//if currentTime- lastTimeUpdate < 15 mins then return
		if(lastUpdatedTime>0&&System.currentTimeMillis()-lastUpdatedTime<15*60*1000l){
			Log.d(WeatherFetcher.this.getClass().getSimpleName(),"\n"
          + "RETURN WHEN request lower 15 minutes:: \n"
					+ "Current Time: "+ WeatherFormatter.formatTime(System.currentTimeMillis(),"HH:mm:ss")+"\n"
					+ "Updated Time: "+ WeatherFormatter.formatTime(lastUpdatedTime,"HH:mm:ss"));
			if(listener!=null){
				listener.onFailure(type,-101,"");
			}
			return;
		}
    fetchWeather(latitude,longitude);
  }


  /**
   * Uses a 30 minute window (1800000 ms), but then runs the same forecast fetch as requestWeather.
   */
  public void requestHourlyWeather(final double latitude, final double longitude,long lastUpdatedTime){
		//if currentTime- lastTimeUpdate < 30 mins then return
		if(lastUpdatedTime>0&&System.currentTimeMillis()-lastUpdatedTime<30*60*1000l){
			Log.e(WeatherFetcher.this.getClass().getSimpleName(),"\n"
					+ "RETURN WHEN request lower 30 minutes:: \n"
					+ "Current Time: "+ WeatherFormatter.formatTime(System.currentTimeMillis(),"HH:mm:ss")+"\n"
					+ "Updated Time: "+ WeatherFormatter.formatTime(lastUpdatedTime,"HH:mm:ss"));
			if(listener!=null){
				listener.onFailure(type,-101,"");
			}
			return;
		}
		fetchWeather(latitude, longitude);
  }


	/**
	 * Any refusal or failure is reported as status -101 with empty extra info.
	 */
	private void fetchWeather(final double latitude,final double longitude){

		// A running hourly fetch blocks this fetch as well.
		if(hourlyFetching){
			if(listener!=null){
				listener.onFailure(type,-101,"");
        }
			return;
        }

		fetching = true;
		HttpRequester httpRequester = new HttpRequester();
		String url =	UrlBuilder.forecastUrl(latitude,longitude);
		requestTag = HttpRequester.REQUEST_TAG_GET_WEATHER_DATA + type.toString();
		// The extra info of this request, so an answer that comes after a later request carries
		// its own.
		final String requestInfo = extraInfo;
		// Passing true cancels a queued request with the same tag object; each call's tag is a new
		// string, so fetchers of the same type do not cancel each other.
		httpRequester.requestString(url, requestTag, true,
				new ResultCallback() {
					@Override
					public void onResult(boolean success, Object result) {
						fetching = false;
						if (success) {
							String response = String.valueOf(result);
							// A body must contain both "timezone" and "hourly" to count as
							// forecast data; error payloads are sent to onFailure.
							if (response == null || response.isEmpty() || !response.contains("timezone") || !response.contains("hourly")) {
								if (listener != null) {
									listener.onFailure(type, -101, "");
                }
                return;
              }
							if (listener != null) {
								listener.onSuccess(type, response, requestInfo);
                }
						}else{
							if(listener!=null){
								listener.onFailure(type,-101,"");
              }
            }
          }
        });
		if(timeoutHandler==null){
			timeoutHandler= new Handler();
        }
		// Removes the pending timeout first, so only one timeout is armed per fetcher.
		timeoutHandler.removeCallbacks(timeoutRunnable);
		timeoutHandler.postDelayed(timeoutRunnable,10000l);
    }

	/**
	 * time is sent in the history URL and returned as extraInfo, so the listener can match the
	 * answer to the request.
	 */
	public void fetchHourlyWeather(final double latitude,final double longitude,final long time){
		if (hourlyFetching) {
			if (listener != null) {
				listener.onFailure(hourlyType, -101, "");
              }
			return;
          }
		
		// Set before the request is queued, so a second call made during the fetch is refused.
		hourlyFetching = true;
		HttpRequester httpRequester = new HttpRequester();
		String url =	UrlBuilder.historyForecastUrl(latitude, longitude, time);
		hourlyRequestTag = HttpRequester.REQUEST_TAG_GET_WEATHER_DATA + hourlyType.toString();
		httpRequester.requestString(url, hourlyRequestTag, true,
            new ResultCallback() {
              @Override
              public void onResult(boolean success, Object result) {
				// Cleared on every outcome, so a later fetch can run.
				hourlyFetching = false;
                if (success) {
                  String response = String.valueOf(result);
                  if (response == null || response.isEmpty() || !response.contains("timezone") || !response.contains("hourly")) {
                    if (listener != null) {
                      listener.onFailure(hourlyType, -101, "");
                    }
                    return;
                  }
                  if (listener != null) {
                    listener.onSuccess(hourlyType, response, String.valueOf(time));
                  }
                } else {
                  if (listener != null) {
                    listener.onFailure(hourlyType, -101, "");
                  }
                }
              }
            });
		if(hourlyTimeoutHandler==null){
	    	hourlyTimeoutHandler= new Handler();
	    }
	    hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
		// The 10 second timeout only reports a failure while hourlyFetching is still true.
		hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable,10000l);
	}


	
	/**
	 * Sent with the answer of every later forecast fetch.
	 */
	public void setExtraInfo(String extraInfo){
		this.extraInfo = extraInfo;
	}


	public void setFetching(boolean fetching) {
		this.fetching = fetching;
	}
}
