/*
 * Finds the device's location by IP in two steps. If no key is stored, it first fetches one
 * through the proxy, saves it and calls detectLocation again, which then asks the IP lookup with
 * that key. Each step posts a 10-second Handler timeout that cancels the step's tagged request and
 * reports failure, and a response removes both timeouts. Results reach the WeatherCallback as
 * CURRENT_LOCATION_IP, and failures arrive with status -101.
 */
package com.mivaro.weather.live.request;

import android.content.Context;
import android.os.Handler;

import com.mivaro.weather.live.BaseApplication;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.utility.DebugLog;

/**
 * A controller used to request the current location from the network using an IP lookup.
 */
public class LocationFinder {

	private WeatherCallback listener;
  private Handler handler;
	/**
	 * Set on the first key fetch and never cleared, so each instance asks for a key at most once;
	 * later calls with no stored key go straight to the lookup.
	 */
	private boolean keyRequested = false;

	/**
	 * Delay before either timeout runnable fires, in milliseconds.
	 */
	private static int timeoutMs = 10000;

	private RequestType locationType = RequestType.CURRENT_LOCATION_IP;

	//true while a key or location request is running
	private volatile boolean locating = false;

	//false while the API key request is running
	private volatile boolean keyReady = true;

	//false while the IP location request is running
	private volatile boolean ipLocationReady = true;

	public LocationFinder(WeatherCallback weatherCallback) {
    this.listener = weatherCallback;
    // The Handler binds to the constructing thread's Looper, so that thread must have one; both
    // timeouts run there.
    handler = new Handler();
  }

  Runnable ipTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      // Acts only while the lookup is still unanswered; a late firing after the answer finds
      // ipLocationReady true and does nothing.
      if(!ipLocationReady){
        DebugLog.loge("Cancel get location from network");
        locating = false;
        BaseApplication.getInstance().getRequestQueue().cancelAll(HttpRequester.REQUEST_TAG_GET_ADDRESS_FROM_NETWORK);
        if(listener!=null){
          listener.onFailure(locationType,-101,HttpRequester.DETECT_LOCATION_FAILED);
		}
      }
    }
  };


	Runnable keyTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if(!keyReady){
				DebugLog.loge("Cancel get API key");
				locating = false;
				BaseApplication.getInstance().getRequestQueue().cancelAll(HttpRequester.REQUEST_TAG_GET_KEY);
				if(listener!=null){
					listener.onFailure(locationType,-101,HttpRequester.DETECT_LOCATION_FAILED);
		}
	}
		}
	};



  public void detectLocation(final Context context){
    // A null context returns without any callback.
    if(context==null){
      return;
    }
	String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
    // Takes the key branch only when no key is stored and none has been requested yet; that branch
    // calls back into this method once a key arrives.
    if(apiKey.isEmpty()&&!keyRequested){
      getApiKeyFromNetwork(context);
      return;
    }
    DebugLog.loge("getAddressFromNetwork");

	// Both flags are set before the request, so a timeout that fires finds the lookup still
	// pending.
	ipLocationReady = false;
	locating = true;
	HttpRequester httpRequester = new HttpRequester();
	String url = UrlBuilder.ipFindUrl(apiKey);
	// Passing true cancels an earlier lookup with the same tag, so only the latest call's callback
	// runs.
	httpRequester.requestWithContext(context, url, HttpRequester.REQUEST_TAG_GET_ADDRESS_FROM_NETWORK,
		true, new ResultCallback() {
			@Override
			public void onResult(boolean success,Object result) {
				locating = false;
				ipLocationReady = true;
				handler.removeCallbacks(ipTimeoutRunnable);
				handler.removeCallbacks(keyTimeoutRunnable);
		// A body without "country_code" counts as a failure even when the request itself
		// succeeded.
		if (!success || !String.valueOf(result).contains("country_code")) {
					if(listener!=null){
						listener.onFailure(locationType,-101,HttpRequester.DETECT_LOCATION_FAILED);
					}
					return;
				}
		listener.onSuccess(locationType, String.valueOf(result), "");
      }
    });
	try{
    // Both timeouts are cleared before posting, so each instance has at most one pending.
    handler.removeCallbacks(ipTimeoutRunnable);
    handler.removeCallbacks(keyTimeoutRunnable);
	handler.postDelayed(ipTimeoutRunnable, timeoutMs);
	}catch (Exception e){}
}


	private void getApiKeyFromNetwork(final Context context){
		keyRequested = true;
		keyReady = false;
		locating = true;
		HttpRequester httpRequester = new HttpRequester();
		String url = UrlBuilder.ipLookupUrl();
		httpRequester.requestString(url, 
				HttpRequester.REQUEST_TAG_GET_KEY,true, new ResultCallback() {
					
					@Override
			public void onResult(boolean success, Object result) {
						// The key step is done, so both timeouts are cleared and the pending key
						// timeout cannot report a second failure.
						keyReady = true;
						handler.removeCallbacks(ipTimeoutRunnable);
						handler.removeCallbacks(keyTimeoutRunnable);
						if(!success){
							locating = false;
							if(listener!=null){
					listener.onFailure(locationType, -101, HttpRequester.DETECT_LOCATION_FAILED);
            }
            return;
          }
				String apiKey = String.valueOf(result);
				DebugLog.loge("apiKey received");
				// requestString hands over a Volley error object as its result, so an error's
				// string form, which names its class, is screened out here along with an empty
				// body.
				if(apiKey.isEmpty()||apiKey.contains("com.android.volley")||apiKey.contains("Exception")){
					if(listener!=null){
						locating = false;
						listener.onFailure(locationType,-101,HttpRequester.DETECT_LOCATION_FAILED);
					}
						return;
          }

				// Saves the key only when it differs from the stored one, then reruns
				// detectLocation, which now finds a stored key and starts the lookup.
				if(!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
					PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
          }
				detectLocation(context);
      }
    });
		try {
			handler.removeCallbacks(ipTimeoutRunnable);
			handler.removeCallbacks(keyTimeoutRunnable);
			handler.postDelayed(keyTimeoutRunnable, timeoutMs);
		}catch (Exception e){}
	}

	/**
	 * True from the start of a step until its response, its failure or a timeout clears it.
	 */
	public boolean isLocating() {
return locating;
	}
}
