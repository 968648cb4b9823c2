/*
 * Builds GET string requests on the application's shared Volley queue and reports their outcome
 * through ResultCallback or WeatherCallback. Each method decodes the body as UTF-8 and can first
 * cancel queued requests with the same tag. It then enqueues the request under that tag, and
 * exceptions from the queue are swallowed. Three of the four methods use a 5000 ms, no-retry
 * policy and pass the body through WeatherFormatter.decodeResponse; requestWithContext keeps
 * Volley's default policy and the raw body. The two weather methods map Volley error classes to
 * numeric statuses for onFailure.
 */
package com.mivaro.weather.live.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.mivaro.weather.live.BaseApplication;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.utility.DebugLog;

public class HttpRequester {
	/**
	 * Message that LocationFinder sends with onFailure when a location step fails.
	 */
	public static final String DETECT_LOCATION_FAILED = "Detect current location failed.";

	/**
	 * Tags passed to cancelAll; LocationFinder cancels by the address and key tags when its
	 * timeouts fire.
	 */
	public static final String REQUEST_TAG_GET_ADDRESS_FROM_NETWORK = "GET_ADDRESS_FROM_NETWORK";
	public static final String REQUEST_TAG_GET_KEY = "REQUEST_TAG_GET_KEY";
	public static final String REQUEST_TAG_GET_WEATHER_DATA = "GET_WEATHER_DATA";
	public static final String REQUEST_TAG_GET_WEATHER_DATA_HOURLY = "GET_WEATHER_DATA_HOURLY";

	/**
	 * Statuses from the weather error mapping: timeouts give 408, server errors 100 and other
	 * network errors 102.
	 */
	public static final int ERROR_REQUEST_TIMEOUT=408;
	public static final int ERROR_NETWORK=100;
	public static final int ERROR_CONNECTION=102;

	/**
	 * Hands the decoded body to onResult(true, body), turning null into an empty string. On a
	 * Volley error, the callback receives the error object itself as its result.
	 */
	public void requestString(String url,String tag,boolean cancelPrevious, final ResultCallback callback){
		StringRequest request =
				new StringRequest(Request.Method.GET,
						url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								// Runs in Volley's main-thread listener, after
								// parseNetworkResponse has already turned the bytes into a UTF-8
								// string.
								response = WeatherFormatter.decodeResponse(response);
								DebugLog.logd("response: " + response);
                if (callback != null) {
                  callback.onResult(true, response == null ? "" : response);
                }
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if(callback!=null)
									callback.onResult(true,error);
							}
						}
				) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					String utf8String = new String(response.data, "UTF-8");
					return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception ignored) {}
				return null;
			}
		};
		// A 5000 ms initial timeout, zero retries and a zero backoff multiplier give a single
		// five-second attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
		// Responses are not cached, so every call goes to the network.
		request.setShouldCache(false);
		try {
			// Cancelling before enqueueing drops an earlier request with a matching tag, so only
			// this request's listener can still fire.
			if (cancelPrevious) {
				BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			}
			// Attaches the tag while enqueueing; if the queue throws, the exception is swallowed
			// and the callback is never called.
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		} catch (Exception e) {
		}
	}

	/**
	 * Success reaches onSuccess with an empty extra info, and the decoded body is passed on
	 * without any content check.
	 */
	public void requestWeather(String url,String tag,boolean cancelPrevious,final WeatherCallback listener
			,final RequestType type){
		StringRequest request =
				new StringRequest(Request.Method.GET,
						url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								response = WeatherFormatter.decodeResponse(response);
								DebugLog.logd("response: " + response);
								if (listener != null) {
				listener.onSuccess(type, response, "");
                }
              }
        },
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e("VolleyError", error.toString());
								if(listener!=null){
									// NoConnectionError is a kind of NetworkError, so it is tested
									// before NetworkError: a lost connection gives 201 rather than
									// 102. An error of any other class reaches no callback.
									if (error instanceof TimeoutError){
				listener.onFailure(type, ERROR_REQUEST_TIMEOUT, "Network Error");
									} else if (error instanceof NoConnectionError){
				listener.onFailure(type, 201, "Network Error");
									} else if (error instanceof AuthFailureError){
				listener.onFailure(type, 401, "Network Error");
									} else if (error instanceof ServerError){
				listener.onFailure(type, ERROR_NETWORK, "Network Error");
									} else if (error instanceof NetworkError){
				listener.onFailure(type, ERROR_CONNECTION, "Network Error");
									} else if (error instanceof ParseError){
				listener.onFailure(type, 103, "Network Error");
									}
								}

							}
						}
				) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					String utf8String = new String(response.data, "UTF-8");
					return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception ignored) {}
				return null;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
		request.setShouldCache(false);
		try{
		if(cancelPrevious)
			BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		}catch (Exception e){}
	}

	/**
	 * Works like requestWeather, but hands extraTag to onSuccess so the caller can match each
	 * answer to its request; the body is decoded once for the log and again for the callback.
	 */
	public void requestWeatherWithTag(String url,String tag,boolean cancelPrevious,final WeatherCallback listener
			,final RequestType type,final String extraTag){
		StringRequest request =
				new StringRequest(Request.Method.GET,
						url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								DebugLog.logd("response: " + WeatherFormatter.decodeResponse(response));
								if(listener!=null)
				listener.onSuccess(type, WeatherFormatter.decodeResponse(response), extraTag);
              }
        },
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e("VolleyError", error.toString());
								if(listener!=null){
									if (error instanceof TimeoutError){
				listener.onFailure(type, ERROR_REQUEST_TIMEOUT, "Network Error");
									} else if (error instanceof NoConnectionError){
				listener.onFailure(type, 201, "Network Error");
									} else if (error instanceof AuthFailureError){
				listener.onFailure(type, 401, "Network Error");
									} else if (error instanceof ServerError){
				listener.onFailure(type, ERROR_NETWORK, "Network Error");
									} else if (error instanceof NetworkError){
				listener.onFailure(type, ERROR_CONNECTION, "Network Error");
									} else if (error instanceof ParseError){
				listener.onFailure(type, 103, "Network Error");
									}
								}

							}
						}
				) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					String utf8String = new String(response.data, "UTF-8");
					return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception ignored) {}
				return null;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
		request.setShouldCache(false);
		try {
			if (cancelPrevious)
				BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike the other methods, this one reports an empty body as failure with "Server error" and
	 * an error as failure with the error's string form. The body it passes on is the raw UTF-8
	 * string.
	 */
	public void requestWithContext(Context context,String url,String tag,boolean cancelPrevious,
			final ResultCallback callback){
		StringRequest request =
				new StringRequest(Request.Method.GET,
						url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {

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
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if(callback!=null)
									callback.onResult(false, String.valueOf(error));
							}
						}
				) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					String utf8String = new String(response.data, "UTF-8");
					return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception ignored) {}
				return null;
			}
		};
		request.setShouldCache(false);
		try {
			if (cancelPrevious)
				BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(request, tag);
		} catch (Exception e) {
		}
	}


}
