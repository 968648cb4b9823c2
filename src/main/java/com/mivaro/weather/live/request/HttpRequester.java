package com.mivaro.weather.live.request;

import android.content.Context;
import android.util.Log;

import com.a.a.a.g;
import com.a.a.a.l;
import com.a.a.e;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.mivaro.weather.live.BaseApplication;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.utility.DebugLog;

public class HttpRequester {
	public static final String DETECT_LOCATION_FAILED = "Detect current location failed.";

	public static final String REQUEST_TAG_GET_ADDRESS_FROM_NETWORK = "GET_ADDRESS_FROM_NETWORK";
	public static final String REQUEST_TAG_GET_KEY = "REQUEST_TAG_GET_KEY";
	public static final String REQUEST_TAG_GET_WEATHER_DATA = "GET_WEATHER_DATA";
	public static final String REQUEST_TAG_GET_WEATHER_DATA_HOURLY = "GET_WEATHER_DATA_HOURLY";

	/**
	 * Status codes passed to onFailure by requestWeather and requestWeatherWithTag.
	 */
	public static final int ERROR_REQUEST_TIMEOUT=408;
	public static final int ERROR_NETWORK=100;
	public static final int ERROR_CONNECTION=102;

	/**
	 * Every response is decoded before delivery, and a null result is sent as "".
	 */
	public void requestString(String url,String tag,boolean cancelPrevious, final ResultCallback callback){
		l request =
				new l(0,
						url,
						new p.b_2<String>() {
							@Override
							public void a(String response) {
								response = WeatherFormatter.decodeResponse(response);
								DebugLog.logd("response: " + response);
                if (callback != null) {
                  callback.onResult(true, response == null ? "" : response);
                }
							}
						},
						new p.a_2() {
							@Override
							public void a(u error) {
								// Errors are passed with success set to true and the error object
								// as the result, so callers must check the result's content.
								if(callback!=null)
									callback.onResult(true,error);
							}
						}
				) {
			@Override
			protected p<String> a(k response) {
				// The body is read as UTF-8 whatever charset the server reports; on error it
				// returns null.
				try {
					String utf8String = new String(response.b, "UTF-8");
					return p.a(utf8String, g.a(response));
				} catch (Exception parsed) {}
				return null;
			}
		};
		// Allows 5000 ms with no retries.
		request.a(new e(5000, 0, 0f));
		request.a(false);
		try {
			if (cancelPrevious) {
				// Cancelling by the same tag first means only one request per tag is in flight at
				// a time.
				BaseApplication.getInstance().getRequestQueue().a(tag);
			}
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		} catch (Exception e) {
		}
	}

	public void requestWeather(String url,String tag,boolean cancelPrevious,final WeatherCallback listener
			,final RequestType type){
		l request =
				new l(0,
						url,
						new p.b_2<String>() {
							@Override
							public void a(String response) {
								response = WeatherFormatter.decodeResponse(response);
								DebugLog.logd("response: " + response);
								if (listener != null) {
				listener.onSuccess(type, response, "");
                }
              }
        },
						new p.a_2() {
							@Override
							public void a(u error) {
								Log.e("VolleyError", error.toString());
								if(listener!=null){
									// Error classes not listed here send no callback at all.
									if (error instanceof t){
				listener.onFailure(type, ERROR_REQUEST_TIMEOUT, "Network Error");
									} else if (error instanceof com.a.a.l){
				listener.onFailure(type, 201, "Network Error");
									} else if (error instanceof com.a.a.a_2){
				listener.onFailure(type, 401, "Network Error");
									} else if (error instanceof s){
				listener.onFailure(type, ERROR_NETWORK, "Network Error");
									} else if (error instanceof j){
				listener.onFailure(type, ERROR_CONNECTION, "Network Error");
									} else if (error instanceof m){
				listener.onFailure(type, 103, "Network Error");
									}
								}

							}
						}
				) {
			@Override
			protected p<String> a(k response) {
				try {
					String utf8String = new String(response.b, "UTF-8");
					return p.a(utf8String, g.a(response));
				} catch (Exception parsed) {}
				return null;
			}
		};
		request.a(new e(5000, 0, 0f));
		request.a(false);
		try{
		if(cancelPrevious)
			BaseApplication.getInstance().getRequestQueue().a(tag);
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		}catch (Exception e){}
	}

	public void requestWeatherWithTag(String url,String tag,boolean cancelPrevious,final WeatherCallback listener
			,final RequestType type,final String extraTag){
		l request =
				new l(0,
						url,
						new p.b_2<String>() {
							@Override
							public void a(String response) {
								// The response is decoded twice, once for the log and once for the
								// listener.
								DebugLog.logd("response: " + WeatherFormatter.decodeResponse(response));
								if(listener!=null)
				listener.onSuccess(type, WeatherFormatter.decodeResponse(response), extraTag);
              }
        },
						new p.a_2() {
							@Override
							public void a(u error) {
								Log.e("VolleyError", error.toString());
								if(listener!=null){
									if (error instanceof t){
				listener.onFailure(type, ERROR_REQUEST_TIMEOUT, "Network Error");
									} else if (error instanceof com.a.a.l){
				listener.onFailure(type, 201, "Network Error");
									} else if (error instanceof com.a.a.a_2){
				listener.onFailure(type, 401, "Network Error");
									} else if (error instanceof s){
				listener.onFailure(type, ERROR_NETWORK, "Network Error");
									} else if (error instanceof j){
				listener.onFailure(type, ERROR_CONNECTION, "Network Error");
									} else if (error instanceof m){
				listener.onFailure(type, 103, "Network Error");
									}
								}

							}
						}
				) {
			@Override
			protected p<String> a(k response) {
				try {
					String utf8String = new String(response.b, "UTF-8");
					return p.a(utf8String, g.a(response));
				} catch (Exception parsed) {}
				return null;
			}
		};
		request.a(new e(5000, 0, 0f));
		request.a(false);
		try {
			if (cancelPrevious)
				BaseApplication.getInstance().getRequestQueue().a(tag);
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		} catch (Exception e) {
		}
	}

	public void requestWithContext(Context context,String url,String tag,boolean cancelPrevious,
			final ResultCallback callback){
		l request =
				new l(0,
						url,
						new p.b_2<String>() {
							@Override
							public void a(String response) {

				// An empty body is sent as a failure with "Server error".
				if (response == null || response.isEmpty()) {
									if(callback!=null)
										callback.onResult(false,"Server error");
									return;
				}
                if (callback != null) {
                  callback.onResult(true, response);
                }
              }
        },
						new p.a_2() {
							@Override
							public void a(u error) {
								if(callback!=null)
									callback.onResult(false, String.valueOf(error));
							}
						}
				) {
			@Override
			protected p<String> a(k response) {
				try {
					String utf8String = new String(response.b, "UTF-8");
					return p.a(utf8String, g.a(response));
				} catch (Exception parsed) {}
				return null;
			}
		};
		// Sets no retry policy, so the queue's default timeout applies.
		request.a(false);
		try {
			if (cancelPrevious)
				BaseApplication.getInstance().getRequestQueue().a(tag);
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		} catch (Exception e) {
		}
	}


}
