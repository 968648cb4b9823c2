package com.mivaro.weather.live.helpers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times at a place: a UTC time in milliseconds shifted by the place's offset in
 * milliseconds, with a pattern or the user's date pattern.
 */
public class DateFormatter {

    /**
     * The offset is added to the instant and the result printed as UTC, which gives the place's
     * wall clock without a zone id. For example, 12:00 UTC with an offset of 25,200,000 ms (7 h)
     * prints 19:00.
     */
    public static String formatWithPattern(long millis, long offset, String pattern) {
        // A new format is made per call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + offset));
    }

    public static String formatNowWithPattern(long offset, String pattern) {
        return formatWithPattern(System.currentTimeMillis(), offset, pattern);
    }

    public static String formatLocalizedDate(long millis, long offset, Context context) {
        return formatWithPattern(millis, offset, WeatherFormatter.getDateFormatPattern(context));
    }

    /** Today at the place: the short weekday and the date in the user's pattern. */
    public static String formatDateWithWeekday(Context context, long offset) {
        // One reading of the clock serves both parts, so the weekday and the date cannot straddle
        // midnight.
        long now = System.currentTimeMillis();
        return formatWithPattern(now, offset, "EEE") + " " + formatLocalizedDate(now, offset, context);
    }

    /** The date in the user's pattern in the given time zone. */
    public static String formatDateInTimeZone(Context context, long millis, String timeZoneId) {
        // An unknown zone id falls back to GMT, as TimeZone.getTimeZone does.
        return WeatherFormatter.formatDayName(millis, timeZoneId, WeatherFormatter.getDateFormatPattern(context));
    }
}
