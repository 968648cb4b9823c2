/*
 * Exercises the request layer against the weather server whose base URL is in the "weather.server"
 * system property. HttpRequester makes raw calls, WeatherFetcher asks for forecasts and
 * LocationFinder looks up the location by IP, and each reports through a WeatherCallback. Answer
 * records the outcome in volatile fields because callbacks may arrive on another thread than the
 * polling test, and await waits until a status is set. The tests cover failure codes, query
 * encoding, key handling, timeouts while the server holds its replies, and distinct forecasts for
 * two places.
 */
package com.mivaro.weather.live;

import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.request.HttpRequester;
import com.mivaro.weather.live.request.LocationFinder;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.UrlBuilder;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.request.WeatherFetcher;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import standin.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerRequestsTest extends AppTest {

    /**
     * Maps both callbacks onto one status field, recording success as 200, so a test compares one
     * number whichever path fired; WeatherCacheTest and WidgetsTest reuse it.
     */
    static class Answer implements WeatherCallback {
        volatile Integer status;
        volatile String text;

        @Override
        public void onSuccess(RequestType type, String result, String extraInfo) {
            text = result;
            // text is written before status, so once await sees a status, the volatile ordering
            // guarantees the matching text is visible too.
            status = 200;
        }

        @Override
        public void onFailure(RequestType type, int status, String extraInfo) {
            text = extraInfo;
            this.status = status;
        }

        Answer await() {
            // The test fails unless runUntil reports a status set within its 15000 limit.
            assertTrue(runUntil(() -> status != null, 15000));
            return this;
        }
    }

    @Test
    public void aBadRequestAndAServerThatIsDownReachTheFailureCallback() throws Exception {
        String server = System.getProperty("weather.server");
        Answer bad = new Answer();
        // The encoded param asks for an unknown type, and the call is expected to fail with
        // HttpRequester.ERROR_NETWORK rather than a server-specific code.
        new HttpRequester().requestWeather(server + "/api.php?param=" + WeatherFormatter.encodeQuery("version=1&type=9&request=x"),
                "bad", true, bad, RequestType.WEATHER_REQUEST);
        assertEquals(HttpRequester.ERROR_NETWORK, (int) bad.await().status);

        // The server is stopped right after it is created, so its base URL has no listener; it
        // replaces the normal base in forecastUrl so the request hits the dead address.
        WeatherServer stopped = new WeatherServer("London");
        stopped.stop();
        Answer down = new Answer();
        new HttpRequester().requestWeather(UrlBuilder.forecastUrl(51.5074, -0.1278).replace(server, stopped.baseUrl()),
                "down", true, down, RequestType.WEATHER_REQUEST);
        // A refused connection is expected to reach onFailure with status 201.
        assertEquals(201, (int) down.await().status);
    }

    @Test
    public void queriesGoOutEncodedAndAnswersComeBackDecoded() {
        Object[] geocode = new Object[1];
        // The query must go out encoded and the reply come back decoded into readable JSON, or the
        // formatted_address match would fail.
        new HttpRequester().requestString(UrlBuilder.geocodeAddressUrl("Paris"), "geocode", true, (ok, r) -> geocode[0] = r);
        assertTrue(runUntil(() -> geocode[0] != null, 15000));
        assertTrue(geocode[0].toString().contains("\"formatted_address\":\"Paris, France\""));

        Object[] key = new Object[1];
        new HttpRequester().requestString(UrlBuilder.ipLookupUrl(), "key", true, (ok, r) -> key[0] = r);
        assertTrue(runUntil(() -> key[0] != null, 15000));
        Object[] plain = new Object[1];
        // The IP lookup's reply is passed unchanged as the key for ipFindUrl; that call is
        // expected to answer with empty text.
        new HttpRequester().requestString(UrlBuilder.ipFindUrl(key[0].toString()), "plain", true, (ok, r) -> plain[0] = r);
        assertTrue(runUntil(() -> plain[0] != null, 15000));
        assertEquals("", plain[0]);
    }

    @Test
    public void ipLookupRefusesAnUnknownKeyAndWithItsOwnKeyAnswersTheMappedCity() {
        // With a key the server rejects, detectLocation must fail with -101 and
        // DETECT_LOCATION_FAILED as its text.
        PreferenceHelper.saveApiKeyFindLocation(context(), "unknown");
        Answer refused = new Answer();
        new LocationFinder(refused).detectLocation(context());
        assertEquals(-101, (int) refused.await().status);
        assertEquals(HttpRequester.DETECT_LOCATION_FAILED, refused.text);

        PreferenceHelper.saveApiKeyFindLocation(context(), "");
        Answer found = new Answer();
        new LocationFinder(found).detectLocation(context());
        assertEquals(200, (int) found.await().status);
        assertTrue(found.text, found.text.contains("\"city\":\"London\"") && found.text.contains("\"country_code\":\"GB\""));
    }

    /** Requests the server leaves unanswered time out after ten seconds: each reports its failure and frees its requester. */
    @Test
    public void requestsWithNoAnswerTimeOutAndReportTheirFailure() throws Exception {
        WeatherServer server = WeatherServer.shared();
        // hold leaves requests unanswered until release; the finally block releases the shared
        // server so later tests are not left hanging.
        server.hold();
        try {
            Answer forecast = new Answer();
            // An update time of 0L makes the forecast look long out of date, so the fetcher's
            // freshness guard lets the request through.
            new WeatherFetcher(forecast).requestWeather(51.5074, -0.1278, 0L);
            PreferenceHelper.saveApiKeyFindLocation(context(), "");
            Answer key = new Answer();
            LocationFinder keyFinder = new LocationFinder(key);
            keyFinder.detectLocation(context());
            // The two finders run with different saved keys, one for the key answer and one for
            // the place answer, so both kinds of lookup are pending at once.
            PreferenceHelper.saveApiKeyFindLocation(context(), "K0");
            Answer place = new Answer();
            LocationFinder placeFinder = new LocationFinder(place);
            placeFinder.detectLocation(context());
            // Advancing the main looper by ten seconds of fake time fires all three timeouts
            // without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

            assertEquals(-101, (int) forecast.status);
            assertEquals(-101, (int) key.status);
            assertEquals(-101, (int) place.status);
            assertFalse(keyFinder.isLocating());
            assertFalse(placeFinder.isLocating());
        } finally {
            server.release();
        }
    }

    @Test
    public void twoPlacesGetTwoForecasts() {
        WeatherEntity london = forecast(51.5074, -0.1278);
        WeatherEntity tokyo = forecast(35.6762, 139.6503);
        assertNotEquals(london.getTimezone(), tokyo.getTimezone());
        assertNotEquals(london.getCurrently().getTemperature(), tokyo.getCurrently().getTemperature(), 0.01);
        // The server's forecast is expected to carry 48 hourly and 8 daily entries.
        assertEquals(48, tokyo.getHourly().getData().size());
        assertEquals(8, tokyo.getDaily().getData().size());
    }

    /**
     * Fetches a forecast with no freshness restriction and parses the raw JSON from the success
     * callback into a WeatherEntity.
     */
    private static WeatherEntity forecast(double lat, double lng) {
        Answer answer = new Answer();
        new WeatherFetcher(answer).requestWeather(lat, lng, 0L);
        assertEquals(200, (int) answer.await().status);
        return WeatherFormatter.parseWeatherEntity(answer.text);
    }
}
