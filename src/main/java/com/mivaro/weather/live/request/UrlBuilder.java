/*
 * Assembles request URLs, mostly by wrapping a target request in a proxy query. The version, a
 * numeric type, an app id and the target URL are joined, passed through
 * WeatherFormatter.encodeQuery and appended to PROXY_URL. The key, geocoding, forecast and history
 * calls all follow that path. ipFindUrl alone appends a key straight to IP_FIND_URL without
 * encoding. Each built query is logged before it is encoded.
 */
package com.mivaro.weather.live.request;

import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {
	/**
	 * The proxy's and the IP lookup's base addresses, read once from the "weather.server" system
	 * property (which points both at one host); by default the published addresses.
	 */
	private static final String PROXY_URL = System.getProperty("weather.server", "http://api.weather-proxy.example") + "/api.php?param=";
	private static final String IP_FIND_URL = System.getProperty("weather.server", "https://ipfind.co") + "/me?auth=";

	public static String ipLookupUrl(){
		StringBuilder url = new StringBuilder();
		url.append("version=1&");
		url.append("type="+"1");
		url.append("&app_id=");
		url.append("YOUR_APP_ID");
		url.append("&request=");
		url.append("https://ipfind.co/me?auth=TOH_KEY");
		String query = WeatherFormatter.encodeQuery(url.toString());
		DebugLog.logd("URL: " + url.toString());
		// Since the result starts with the base address, trim can only remove trailing whitespace.
		return (PROXY_URL + query).trim();
	}

	public static String geocodeUrl(double latitude, double longitude){
		DecimalFormat format = new DecimalFormat("#.####");
		String latitudeText = format.format(latitude).replaceAll("\\,",".");
		String longitudeText = format.format(longitude).replaceAll("\\,",".");
		StringBuilder url = new StringBuilder();
		url.append("version=1&");
		url.append("type="+"4");
		url.append("&app_id=");
		url.append("YOUR_APP_ID");
		url.append("&request=");
		url.append("https://maps.googleapis.com/maps/api/geocode/json?");
		// Coordinates go in through Double's string form, so 21.0285 and 105.8542 give
		// latlng=21.0285,105.8542.
		url.append("latlng="+latitude+","+longitude);
		url.append("&key=TOH_KEY");
		String query = WeatherFormatter.encodeQuery(url.toString());
		DebugLog.logd("URL: " + url.toString());
		return (PROXY_URL + query).trim();
	}


	public static String geocodeAddressUrl(String address){
		StringBuilder url = new StringBuilder();
		url.append("version=1&");
		url.append("type="+"4");
		url.append("&app_id=");
		url.append("YOUR_APP_ID");
		url.append("&request=");
		url.append("https://maps.googleapis.com/maps/api/geocode/json?");
		// The address goes through encodeParam before the whole query goes through encodeQuery, so
		// it is encoded twice.
		url.append("address="+ WeatherFormatter.encodeParam(address));
		url.append("&key=TOH_KEY");
		String query = WeatherFormatter.encodeQuery(url.toString());
		DebugLog.logd("URL: " + url.toString());
		return (PROXY_URL + query).trim();
	}


	public static String forecastUrl(double latitude, double longitude){
		DecimalFormat format = new DecimalFormat("#.00");
		String latitudeText = format.format(latitude).replaceAll("\\,",".");
		String longitudeText = format.format(longitude).replaceAll("\\,",".");
		StringBuilder url = new StringBuilder();
		url.append("version=1&");
		url.append("type="+"2");
		url.append("&app_id=");
		url.append("YOUR_APP_ID");
		url.append("&request=");
		// Latitude and longitude form one comma-separated path segment, in that order.
		url.append("https://api.forecast.io/forecast/TOH_KEY/"+latitude+","+longitude);
		String query = WeatherFormatter.encodeQuery(url.toString());
		DebugLog.logd("URL: " + url.toString());
		return (PROXY_URL + query).trim();
	}

	public static String historyForecastUrl(double latitude, double longitude, long time){
		StringBuilder url = new StringBuilder();
		url.append("version=1&");
		url.append("type="+"5");
		url.append("&app_id=");
		url.append("YOUR_APP_ID");
		url.append("&request=");
		// The time is appended as a third comma-separated segment, for example 10.5,20.25,t.
		url.append("https://api.forecast.io/forecast/TOH_KEY/"+latitude+","+longitude+","+time);
		String query = WeatherFormatter.encodeQuery(url.toString());
		DebugLog.logd("URL: " + url.toString());
		return (PROXY_URL + query).trim();
	}

	/**
	 * The key is appended as given, without encoding and without the proxy; detectLocation passes
	 * the stored key.
	 */
	public static String ipFindUrl(String key){
		return IP_FIND_URL+key;
	}

}
