package com.mivaro.weather.live.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.mivaro.weather.live.helpers.FamousCityLoader;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the Location in LOCATION_DATA_EXTRA and returns an address string to the
 * RECEIVER extra. Code 0 means success and code 1 means no address. Each geocoded result is cached
 * as a GeoPlace.
 */
public class FetchAddressIntentService extends IntentService {
    protected ResultReceiver resultReceiver;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends nothing, so the receiver gets no reply.
        if (intent == null) {
            return;
        }
        try {
            Location location = intent.getParcelableExtra(
                    "com.mivaro.weather.live.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // The receiver must be read before any sendResult call, because sendResult
                // dereferences it.
                resultReceiver = intent.getParcelableExtra("com.mivaro.weather.live.RECEIVER");
                List<Address> addresses = null;

                // Try to get the location address from the Geocoder. It is possible
                // to experience failures due to conditions when trying to communicate
                // with the geocoding backend that we cannot protect against
                try {
                    // Using getFromLocation() returns an array of Addresses for the area immediately
                    // surrounding the given latitude and longitude. The results are a best guess and are
                    // not guaranteed to be accurate.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // We get just a single address.
                            1);

                } catch (IOException ioException) {
                    // Catch network or other I/O problems.

                } catch (IllegalArgumentException illegalArgumentException) {
                    // Invalid latitude or longitude.
                }
                // Four decimals round the coordinates, about 11 m at the equator. For example,
                // 12.971598 becomes "12.9716", so nearby fixes share one cache entry. A trailing
                // zero is dropped, so 1.5000 becomes "1.5".
                DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#.####");
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    // Geocoder failures and empty results fall back to the cached GeoPlace for the
                    // rounded coordinates.
                    sendCachedAddress(location);
                } else {
                    Address finalAddress = addresses.get(0);
                    ArrayList<String> addressLines = new ArrayList<>();
                    ArrayList<String> shortAddresslines = new ArrayList<>();
                    try {
                        for (int lineIndex = 0; lineIndex <=
                                finalAddress.getMaxAddressLineIndex(); lineIndex++) {
                            // An exception stops collection but keeps the lines gathered so far.
                            addressLines.add(finalAddress.getAddressLine(lineIndex));
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // The short form is the last two lines, or the one line there is.
                    if (addressLines.size() >= 2) {
                        shortAddresslines.add(addressLines.get(addressLines.size() - 2));
                        shortAddresslines.add(addressLines.get(addressLines.size() - 1));
                    } else {
                        shortAddresslines.addAll(addressLines);
                    }
                    String fullOutputAddress = TextUtils.join(", ", addressLines);
                    String shortAddress = TextUtils.join(", ", shortAddresslines);
                    if (!WeatherFormatter.isFullAddressEnabled(this)) {
                        sendResult(0, shortAddress);
                    } else {
                        sendResult(0, fullOutputAddress);
                    }

                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = DECIMAL_FORMATTER.format(location.getLatitude());
                    geoPlace.longitude = DECIMAL_FORMATTER.format(location.getLongitude());
                    geoPlace.full_address_name = fullOutputAddress;
                    geoPlace.short_address_name = shortAddress;
                    // Stores both forms, so a later fallback can honour either full-address
                    // setting.
                    FamousCityLoader.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any failure after the location was read, including a missing receiver, also
                // tries the cache. A null location makes this throw again, and the outer catch
                // swallows it.
                sendCachedAddress(location);
            }
        }catch (Exception e){
        }
    }

    /**
     * Code 1 with "No address found" is sent only when no GeoPlace matches the rounded
     * coordinates.
     */
    private void sendCachedAddress(Location location) {
        DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#.####");
        GeoPlace geoPlace = FamousCityLoader.findGeoPlace(this,DECIMAL_FORMATTER.format(location.getLatitude()),DECIMAL_FORMATTER.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherFormatter.isFullAddressEnabled(this)) {
                sendResult(0,geoPlace.short_address_name);
            } else {
                sendResult(0,geoPlace.full_address_name);
            }
        }else {
            sendResult(1, "No address found");
        }
    }


    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.mivaro.weather.live.RESULT_DATA_KEY", message);
        this.resultReceiver.send(resultCode, bundle);
    }

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }
}
