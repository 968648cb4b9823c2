package com.mivaro.weather.live.helpers;

/**
 * The date patterns the user can choose from (saved as DATE_FORMAT).
 */
public class DateFormatOptions {
    /**
     * Each entry is a SimpleDateFormat pattern, saved and used as is.
     */
    public static final String[] PATTERNS = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy",
            "yyyy-MM-dd", "dd.MM.yyyy", "dd MMM yyyy", "MMM dd, yyyy"};
}
