/*
 * Stand-in for the weather API (the app's "weather" and "forecast/daily" calls), for tests and the
 * README's start: a small HTTP server on a free local port that answers from the cities in
 * stubs/data/weather-cities.json. It stamps the readings with today's dates and converts their
 * Kelvin temperatures to the units asked for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherApi implements HttpHandler {

    /** The system property that points the app at an API base. */
    public static final String BASE_PROPERTY = "weather.api.base";
    private static final String PATH = "/data/2.5/";
    private static final long DAY = 86400;

    private final JSONArray cities;

    private WeatherApi(JSONArray cities) {
        this.cities = cities;
    }

    /**
     * Starts one stand-in for this JVM, unless one runs already, and points the app at it. The app
     * reads the base once per class loading, so the stand-in stays up until the JVM ends.
     */
    public static synchronized String start() throws IOException, JSONException {
        String base = System.getProperty(BASE_PROPERTY);
        if (base != null) {
            return base;
        }
        JSONArray cities;
        try (InputStream in = WeatherApi.class.getResourceAsStream("/weather-cities.json")) {
            cities = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("cities");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(PATH, new WeatherApi(cities));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + PATH;
        System.setProperty(BASE_PROPERTY, base);
        return base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String key = query.get("appid");
            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            // Only the q parameter is matched, so lat/lon, id or zip lookups, which the real API
            // accepts, get a 404 "city not found" here.
            JSONObject city = findCity(query.get("q"));
            // Any non-empty appid passes, whereas the real API answers 401 for a key it did not
            // issue.
            if (key == null || key.isEmpty()) {
                status = 401;
                answer = new JSONObject().put("cod", 401).put("message", "Invalid API key");
            } else if (!path.equals("weather") && !path.equals("forecast/daily")) {
                status = 404;
                answer = new JSONObject().put("cod", "404").put("message", "Internal error");
            } else if (city == null) {
                status = 404;
                answer = new JSONObject().put("cod", "404").put("message", "city not found");
            } else {
                status = 200;
                String units = query.get("units");
                answer = path.equals("weather") ? today(city, units) : daily(city, units, query.get("cnt"));
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** "Paris" or "Paris, FR", in any case. */
    private JSONObject findCity(String q) throws JSONException {
        if (q == null) {
            return null;
        }
        String[] parts = q.split(",");
        String name = parts[0].trim();
        String country = parts.length > 1 ? parts[1].trim() : null;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (city.getString("name").equalsIgnoreCase(name)
                    && (country == null || city.getString("country").equalsIgnoreCase(country))) {
                return city;
            }
        }
        return null;
    }

    private static JSONObject today(JSONObject city, String units) throws JSONException {
        JSONObject reading = city.getJSONObject("today");
        long midnight = now() / DAY * DAY;
        // Only these fields are sent, while the real current-weather answer also carries coord,
        // wind, clouds, visibility and timezone.
        return new JSONObject()
                .put("cod", 200)
                .put("name", city.getString("name"))
                .put("dt", now())
                .put("sys", new JSONObject()
                        .put("country", city.getString("country"))
                        .put("sunrise", midnight + secondsOfDay(city.getString("sunrise")))
                        .put("sunset", midnight + secondsOfDay(city.getString("sunset"))))
                .put("weather", new JSONArray().put(condition(reading)))
                .put("main", new JSONObject()
                        .put("temp", convert(reading.getDouble("temp"), units))
                        .put("humidity", reading.getInt("humidity"))
                        .put("pressure", reading.getInt("pressure")));
    }

    private static JSONObject daily(JSONObject city, String units, String cnt) throws JSONException {
        JSONArray days = city.getJSONArray("days");
        // The real daily forecast allows a cnt of at most 16, but here any count is served by
        // cycling through the stored days, so a count of 10 over 7 days reuses days 0 to 2.
        int count = cnt == null ? 7 : Integer.parseInt(cnt.trim());
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject reading = days.getJSONObject(i % days.length());
            list.put(new JSONObject()
                    .put("dt", now() + i * DAY)
                    .put("temp", new JSONObject()
                            .put("min", convert(reading.getDouble("min"), units))
                            .put("max", convert(reading.getDouble("max"), units)))
                    .put("humidity", reading.getInt("humidity"))
                    .put("pressure", reading.getInt("pressure"))
                    .put("weather", new JSONArray().put(condition(reading))));
        }
        return new JSONObject()
                .put("cod", "200")
                .put("city", new JSONObject().put("name", city.getString("name")).put("country", city.getString("country")))
                .put("cnt", count)
                .put("list", list);
    }

    private static JSONObject condition(JSONObject reading) throws JSONException {
        return new JSONObject()
                .put("id", reading.getInt("id"))
                .put("main", reading.getString("main"))
                .put("description", reading.getString("description"))
                .put("icon", reading.getString("icon"));
    }

    /** metric gives °C, imperial °F, anything else Kelvin; two decimals. */
    static double convert(double kelvin, String units) {
        double value = kelvin;
        if ("metric".equals(units)) {
            value = kelvin - 273.15;
        } else if ("imperial".equals(units)) {
            value = (kelvin - 273.15) * 9 / 5 + 32;
        }
        return Math.round(value * 100) / 100.0;
    }

    private static long secondsOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
