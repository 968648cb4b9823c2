package com.mivaro.weather.live.request;

/**
 * Callback interface used to notify {@link HttpRequester} results
 * to it's client. This will handle both weather request and location
 * request in one parameter <tt>RequestType</tt>.
 */
public interface WeatherCallback {
	/**
	 * extraInfo carries context about the request, such as the requested time for hourly fetches.
	 */
	public void onSuccess(RequestType requestType,String result,String extraInfo);
	public void onFailure(RequestType requestType,int status, String extraInfo);
}
