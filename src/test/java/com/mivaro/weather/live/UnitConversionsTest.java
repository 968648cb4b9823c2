/*
 * Checks that WeatherFormatter converts the server's units (Fahrenheit, miles per hour, inches,
 * hectopascals) into display units, then that formatWindSpeed reads the unit saved under
 * WIND_SPEED_UNIT and rounds.
 */
package com.mivaro.weather.live;

import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.WindSpeed;
import com.utility.SharedPreference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UnitConversionsTest extends AppTest {

    @Test
    public void serverUnitsConvertToTheChosenOnes() {
        // 212 °F → 100 °C and -40 → -40 pin both the 5/9 scale and the 32 offset.
        assertEquals(100, WeatherFormatter.toCelsius(212), 1e-9);
        assertEquals(-40, WeatherFormatter.toCelsius(-40), 1e-9);
        assertEquals(16.09344, WeatherFormatter.toKmh(10), 1e-9);
        assertEquals(4.4704, WeatherFormatter.toMetersPerSecond(10), 1e-9);
        assertEquals(8.68976, WeatherFormatter.toKnots(10), 1e-9);
        // 15 mph × 5280 / 3600 = 22 ft/s.
        assertEquals(22, WeatherFormatter.toFeetPerSecond(15), 1e-9);
        assertEquals(25.4, WeatherFormatter.toMillimeter(1), 1e-9);
        assertEquals(760, WeatherFormatter.toMmHg(1013.25), 0.01);
        assertEquals(29.92, WeatherFormatter.toInHg(1013.25), 0.01);

        SharedPreference.setString(context(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // 10 mph is 16.09 km/h, shown as 16, and 8.69 knots, shown as 9, so the value is rounded
        // to nearest rather than cut down.
        assertEquals("16 " + context().getString(R.string.distance_km), WeatherFormatter.formatWindSpeed(context(), 10));
        SharedPreference.setString(context(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
        assertEquals("9 " + context().getString(R.string.distance_knot), WeatherFormatter.formatWindSpeed(context(), 10));
    }
}
