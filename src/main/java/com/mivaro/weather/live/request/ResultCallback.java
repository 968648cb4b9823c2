package com.mivaro.weather.live.request;

/**
 * Callback receiving the outcome of a request made by {@link HttpRequester}.
 */
public interface ResultCallback {
	/**
	 * The result is the response text on success; on failure it may be an error object instead of
	 * a String.
	 */
	public void onResult(boolean success,Object result);
}
