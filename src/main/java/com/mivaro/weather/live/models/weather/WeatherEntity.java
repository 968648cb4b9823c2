package com.mivaro.weather.live.models.weather;

import java.util.ArrayList;

/**
 * A forecast as the server sends it (timezone, offset in hours, currently, hourly and daily),
 * plus the app's own time of the update and the address it was fetched for.
 */
public class WeatherEntity {
    private String timezone;
    /**
     * Offset in hours, held as text. For example, "-5" must be parsed and multiplied by 3600000 to
     * give milliseconds.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * updatedTime and addressFormatted are set by the app, not read from the server answer.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() { return timezone; }
    public String getOffset() { return offset; }
    public Currently getCurrently() { return currently; }
    public Hourly getHourly() { return hourly; }
    public Daily getDaily() { return daily; }
    public long getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(long updatedTime) { this.updatedTime = updatedTime; }
    public String getAddressFormatted() { return addressFormatted; }
    public void setAddressFormatted(String addressFormatted) { this.addressFormatted = addressFormatted; }

    public static class Hourly {
        /**
         * data is null when the answer had no hourly entries, so check it before iterating. The
         * same holds for Daily.
         */
        private ArrayList<DataHour> data;

        public ArrayList<DataHour> getData() { return data; }
    }

    public static class Daily {
        private ArrayList<DataDay> data;

        public ArrayList<DataDay> getData() { return data; }
    }
}
