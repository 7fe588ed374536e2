/*
 * Calls RemoteFetch.getJSON against the WeatherApi server and checks the parsed answers for both
 * request kinds and both unit settings, plus the fragment's own HTTP client path.
 */
package com.mirodex.weather;

import static com.mirodex.weather.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteFetchTest {

    /**
     * Field initialisers run for each test instance, so every test starts the server and takes the
     * application context before its body runs. base is needed only by the last test.
     */
    private final String base = AppHost.startWeatherApi();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fetchesTodayInCelsiusWithMetrics() throws Exception {
        prefs().edit().putBoolean("metrics", true).commit();

        JSONObject today = RemoteFetch.getJSON(context, "paris, fr", 0);

        assertEquals("Paris", today.getString("name"));
        assertEquals(15.0, today.getJSONObject("main").getDouble("temp"), 0.001);
    }

    @Test
    public void fetchesFiveDaysInFahrenheitWithoutMetrics() throws Exception {
        // No metrics preference is written here, so units falls back to imperial and the third
        // day's 35.6 maximum is a Fahrenheit value.
        JSONObject days = RemoteFetch.getJSON(context, "London", 1);

        assertEquals(5, days.getInt("cnt"));
        assertEquals(5, days.getJSONArray("list").length());
        JSONObject third = days.getJSONArray("list").getJSONObject(2);
        assertEquals(35.6, third.getJSONObject("temp").getDouble("max"), 0.001);
        assertEquals("Snow", third.getJSONArray("weather").getJSONObject(0).getString("main"));
    }

    @Test
    public void unknownCityGivesNull() {
        // There is one unknown city for each tipo, so both the today path and the forecast path
        // must return null.
        assertNull(RemoteFetch.getJSON(context, "Atlantis", 0));
        assertNull(RemoteFetch.getJSON(context, "Paris, ES", 1));
    }

    @Test
    public void fragmentHttpClientReadsAnAnswer() throws Exception {
        WeatherFragment fragment = new WeatherFragment();

        // Goes around RemoteFetch: the full URL is built by hand with a literal app id, so only
        // the client and the stream reading are exercised.
        HttpResponse response = fragment.getNewHttpClient()
                .execute(new HttpGet(base + "weather?q=Madrid&units=metric&appid=k"));
        String body = fragment.readInputStreamAsString(response.getEntity().getContent());

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals(12.0, new JSONObject(body).getJSONObject("main").getDouble("temp"), 0.001);
    }
}
