/*
 * Serves made-up answers on a loopback port, shaped like those of the weather proxy, its forecast
 * and geocoding upstreams, and the IP lookup service. Places come from the gazetteer file read at
 * construction. The proxy and lookup handlers share the set of issued keys and the hold latch.
 * Forecast figures follow sine and cosine rules over place, day and hour, not real observations.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the weather proxy (api.php) and the IP lookup service, which can't be reached here.
 * Not part of the app: the start command and the tests run it on a free loopback port and point the
 * app's "weather.server" setting at it. The proxy's param is URL-safe Base64 of
 * "version=1&type=T&app_id=...&request=<upstream URL>", and its answers are URL-safe Base64 of the
 * upstream text: type 1 issues a key, types 2 and 5 compute a forecast from the place and time,
 * type 4 geocodes against the gazetteer in stubs/gazetteer.tsv. /me?auth=KEY answers the caller's
 * place (loopback is mapped to the place given at start) for keys it issued, else 401. hold() keeps
 * answers back until release(), as a server that hangs would.
 */
public class WeatherServer {

    static class Place {
        String name, region, country, countryCode;
        double lat, lng;
    }

    private static WeatherServer shared;

    private final HttpServer server;
    private final List<Place> places = new ArrayList<>();
    private final Map<String, String> ipPlaces = new HashMap<>();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private volatile CountDownLatch held;

    /** Starts the server on a free loopback port; loopback callers are located at the place named loopbackPlace. */
    public WeatherServer(String loopbackPlace) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/gazetteer.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("place")) {
                Place p = new Place();
                p.name = f[1];
                p.region = f[2];
                p.country = f[3];
                p.countryCode = f[4];
                p.lat = Double.parseDouble(f[5]);
                p.lng = Double.parseDouble(f[6]);
                places.add(p);
            } else if (f[0].equals("ip")) {
                ipPlaces.put(f[1], f[2]);
            }
        }
        ipPlaces.put("127.0.0.1", loopbackPlace);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.php", this::proxy);
        server.createContext("/me", this::ipLookup);
        server.start();
    }

    /**
     * The one stand-in of this JVM, started on first use (loopback located at the place named by the
     * system property "standin.place", London by default), with the app's setting pointed at it.
     */
    public static synchronized WeatherServer shared() throws IOException {
        if (shared == null) {
            shared = new WeatherServer(System.getProperty("standin.place", "London"));
            System.setProperty("weather.server", shared.baseUrl());
        }
        return shared;
    }

    /** The base address the app's "weather.server" setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Until release(), requests get no answer, as from a server that hangs. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch latch = held;
        held = null;
        if (latch != null) {
            latch.countDown();
        }
    }

    private void awaitRelease() {
        CountDownLatch latch = held;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void proxy(HttpExchange ex) throws IOException {
        awaitRelease();
        String raw = ex.getRequestURI().getRawQuery();
        String query;
        try {
            query = new String(Base64.getUrlDecoder().decode(raw.substring(raw.indexOf("param=") + 6).trim()),
                    StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            reply(ex, 400, "malformed param");
            return;
        }
        int at = query.indexOf("&request=");
        String type = at < 0 ? "" : field(query.substring(0, at), "type");
        String request = at < 0 ? "" : query.substring(at + 9);
        String body;
        switch (type) {
            case "1":
                body = "K" + Integer.toHexString((field(query, "app_id") + keys.size()).hashCode());
                keys.add(body);
                break;
            case "2":
            case "5":
                String[] point = request.substring(request.lastIndexOf('/') + 1).split(",");
                if (point.length < 2) {
                    reply(ex, 400, "bad forecast request");
                    return;
                }
                long time = point.length > 2 ? Long.parseLong(point[2]) : System.currentTimeMillis() / 1000;
                body = forecast(Double.parseDouble(point[0]), Double.parseDouble(point[1]), time, point.length > 2);
                break;
            case "4":
                body = geocode(request);
                break;
            default:
                reply(ex, 400, "unknown type");
                return;
        }
        reply(ex, 200, Base64.getUrlEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
    }

    private void ipLookup(HttpExchange ex) throws IOException {
        awaitRelease();
        String key = field(String.valueOf(ex.getRequestURI().getQuery()), "auth");
        Place p = find(ipPlaces.get(ex.getRemoteAddress().getAddress().getHostAddress()));
        if (!keys.contains(key)) {
            reply(ex, 401, "{\"error\":\"invalid auth key\"}");
        } else if (p == null) {
            reply(ex, 404, "{\"error\":\"unknown address\"}");
        } else {
            reply(ex, 200, String.format(Locale.US,
                    "{\"city\":\"%s\",\"country\":\"%s\",\"country_code\":\"%s\",\"latitude\":%s,\"longitude\":%s}",
                    p.name, p.country, p.countryCode, p.lat, p.lng));
        }
    }

    private String geocode(String request) {
        String latlng = field(request.substring(request.indexOf('?') + 1), "latlng");
        List<Place> found = new ArrayList<>();
        if (latlng != null) {
            String[] ll = latlng.split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            Place nearest = null;
            for (Place p : places) {
                if (nearest == null || distance(p, lat, lng) < distance(nearest, lat, lng)) {
                    nearest = p;
                }
            }
            // A reverse lookup answers only the single nearest gazetteer place, whereas Google's
            // geocoder returns several results of differing precision for a point.
            found.add(nearest);
        } else {
            String text = URLDecoder.decode(String.valueOf(field(request.substring(request.indexOf('?') + 1), "address")),
                    StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
            // Address search is a case-blind substring match on "name, country" over the gazetteer
            // alone, unlike Google's geocoder, which parses free-form addresses anywhere.
            for (Place p : places) {
                if (!text.isEmpty() && (p.name + ", " + p.country).toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(p);
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (Place p : found) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(String.format(Locale.US,
                    "{\"formatted_address\":\"%s, %s\",\"address_components\":["
                            + "{\"long_name\":\"%s\",\"short_name\":\"%s\",\"types\":[\"locality\",\"political\"]},"
                            + "{\"long_name\":\"%s\",\"short_name\":\"%s\",\"types\":[\"administrative_area_level_1\",\"political\"]},"
                            + "{\"long_name\":\"%s\",\"short_name\":\"%s\",\"types\":[\"country\",\"political\"]}],"
                            + "\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}}",
                    p.name, p.country, p.name, p.name, p.region, p.region, p.country, p.countryCode, p.lat, p.lng));
        }
        return json.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
    }

    /**
     * A Dark Sky-shaped forecast (°F, mph, inches, hPa) from a plain rule: warmer near the equator and
     * in the local afternoon, wetter where a wave over place and day is high.
     */
    static String forecast(double lat, double lng, long time, boolean oneDay) {
        int offset = (int) Math.round(lng / 15);
        long dayStart = Math.floorDiv(time + offset * 3600L, 86400) * 86400 - offset * 3600L;
        long hourStart = oneDay ? dayStart : time - Math.floorMod(time, 3600);
        StringBuilder json = new StringBuilder();
        // The zone is a whole-hour Etc/GMT offset rounded from the longitude, with no daylight
        // saving (lng -0.13 gives offset 0 and "Etc/GMT+0"), whereas Dark Sky gives the place's
        // IANA zone name and its current offset.
        json.append(String.format(Locale.US, "{\"latitude\":%s,\"longitude\":%s,\"timezone\":\"Etc/GMT%s%d\",\"offset\":%d,",
                lat, lng, offset > 0 ? "-" : "+", Math.abs(offset), offset));
        json.append("\"currently\":").append(point(lat, lng, time, offset, false)).append(",\"hourly\":{\"data\":[");
        for (int i = 0; i < (oneDay ? 24 : 48); i++) {
            json.append(i == 0 ? "" : ",").append(point(lat, lng, hourStart + i * 3600L, offset, false));
        }
        json.append("]},\"daily\":{\"data\":[");
        for (int i = 0; i < (oneDay ? 1 : 8); i++) {
            json.append(i == 0 ? "" : ",").append(point(lat, lng, dayStart + i * 86400L, offset, true));
        }
        return json.append("]}}").toString();
    }

    private static String point(double lat, double lng, long t, int offset, boolean day) {
        double hour = Math.floorMod(t + offset * 3600L, 86400) / 3600.0;
        long dayIndex = Math.floorDiv(t + offset * 3600L, 86400);
        double season = Math.cos(2 * Math.PI * (dayIndex % 365 - 196) / 365.0) * Math.signum(lat) * Math.abs(lat) / 90;
        double base = 82 - 0.8 * Math.abs(lat) + 18 * season + 4 * Math.sin(lng / 17);
        double temp = base + 9 * Math.sin(2 * Math.PI * (hour - 9) / 24);
        double wet = Math.sin(lat * 0.7 + lng * 0.3 + dayIndex * 1.3);
        boolean night = !day && (hour < 6 || hour >= 19);
        String icon, summary;
        if (wet > 0.6) {
            icon = temp < 32 ? "snow" : "rain";
            summary = temp < 32 ? "Snow" : "Rain";
        } else if (wet > 0.2) {
            icon = "cloudy";
            summary = "Overcast";
        } else if (wet > -0.2) {
            icon = night ? "partly-cloudy-night" : "partly-cloudy-day";
            summary = "Partly Cloudy";
        } else {
            icon = night ? "clear-night" : "clear-day";
            summary = "Clear";
        }
        double rain = Math.max(0, wet);
        StringBuilder s = new StringBuilder(String.format(Locale.US,
                "{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"precipIntensity\":%.3f,\"precipProbability\":%.2f,",
                t, summary, icon, wet > 0.6 ? 0.1 * rain : 0, rain));
        if (wet > 0.2) {
            s.append("\"precipType\":\"").append(temp < 32 ? "snow" : "rain").append("\",");
        }
        if (day) {
            s.append(String.format(Locale.US,
                    "\"sunriseTime\":%d,\"sunsetTime\":%d,\"moonPhase\":%.2f,\"temperatureMin\":%.2f,\"temperatureMax\":%.2f,"
                            + "\"apparentTemperatureMin\":%.2f,\"apparentTemperatureMax\":%.2f,",
                    t + (long) ((6 - 2 * season) * 3600), t + (long) ((18 + 2 * season) * 3600),
                    Math.floorMod(dayIndex - 10962, 30) / 30.0, base - 9, base + 9, base - 11, base + 10));
        } else {
            s.append(String.format(Locale.US, "\"temperature\":%.2f,\"apparentTemperature\":%.2f,", temp, temp - 2 * rain));
        }
        return s.append(String.format(Locale.US,
                "\"dewPoint\":%.2f,\"humidity\":%.2f,\"pressure\":%.1f,\"windSpeed\":%.2f,\"windBearing\":%d,"
                        + "\"cloudCover\":%.2f,\"uvIndex\":%d,\"visibility\":10,\"ozone\":%.1f}",
                temp - 12 + 10 * rain, 0.45 + 0.45 * rain, 1013 + 12 * Math.sin(lng + dayIndex), 3 + 12 * Math.abs(Math.sin(lat + lng + dayIndex)),
                (int) Math.floorMod((long) (lat * lng * 7 + dayIndex * 40), 360L), Math.min(1, 0.5 + wet / 2),
                night ? 0 : (int) Math.round(Math.max(0, 10 * Math.cos(Math.toRadians(lat)) * (1 - rain))), 280 + 40 * rain)).toString();
    }

    private Place find(String name) {
        for (Place p : places) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static double distance(Place p, double lat, double lng) {
        return Math.hypot(p.lat - lat, (p.lng - lng) * Math.cos(Math.toRadians(lat)));
    }

    /** The value of name in an a=b&c=d text, or null. */
    private static String field(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
