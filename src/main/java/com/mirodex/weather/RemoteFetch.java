/*
 * Builds a query URL from a city, the units preference and the app id string, reads the whole HTTP
 * body and parses it as JSON. units is also usable on its own by screens that need the matching
 * label, so the request and the labels read the same preference. Every failure path, whether
 * thrown or reported in the body, ends in null.
 */
package com.mirodex.weather;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fetches a city's weather from the API. tipo 0 asks for today's weather, any other value for the
 * five-day daily forecast; temperatures come in the units that the "metrics" preference labels.
 */
public class RemoteFetch {

	/**
	 * The API base, ending in "/". The system property "weather.api.base" points it elsewhere, e.g.
	 * at a local stand-in.
	 */
	static final String API_BASE = System.getProperty("weather.api.base",
			"https://api.openweathermap.org/data/2.5/");

	/**
	 * The units the screens label: "metric" (°C) with the "metrics" preference on, else "imperial".
	 */
	static String units(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("metrics", false)
				? "metric" : "imperial";
	}

	/**
	 * Returns the parsed answer, or null when the request fails or its "cod" is not 200.
	 */
	public static JSONObject getJSON(Context context, String city, int tipo) {
		try {
			// Both values are URL-encoded: "Paris, FR" with metrics on becomes
			// q=Paris%2C+FR&units=metric&appid=… after the path.
			String query = "q=" + URLEncoder.encode(city, "UTF-8") + "&units=" + units(context)
					+ "&appid=" + URLEncoder.encode(context.getString(R.string.open_weather_maps_app_id), "UTF-8");
			// tipo 0 gives API_BASE + "weather?" + query. Any other value inserts
			// "forecast/daily?cnt=5&" so that the query parameters follow cnt.
			URL url = new URL(API_BASE + (tipo == 0 ? "weather?" : "forecast/daily?cnt=5&") + query);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line).append('\n');
			}
			reader.close();

			JSONObject data = new JSONObject(json.toString());
			// optInt returns 0 when "cod" is missing, so an answer without it is also treated as a
			// failure.
			if (data.optInt("cod") != 200) {
				return null;
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
