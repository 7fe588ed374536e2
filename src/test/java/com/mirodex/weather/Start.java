/*
 * Works as a runner rather than a check. It starts the WeatherApi server, stores the city from the
 * "city" system property (default Madrid, ES) and launches the main screen. It waits for the
 * current weather and the fifth forecast day to fill in, then prints the screen followed by a
 * small, a medium and a large widget. Each widget is created through the shadow AppWidgetManager
 * and waited on the same way before its text is read.
 */
package com.mirodex.weather;

import static com.mirodex.weather.AppHost.await;
import static com.mirodex.weather.AppHost.prefs;
import static com.mirodex.weather.AppHost.text;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app in its host, Robolectric, against the weather stand-in, and prints what the main
 * screen and one widget of each size show. Run by the README: mvn -q test -Dtest=Start -Dcity="Paris, FR"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Holds twenty-five view ids, five per forecast day in print order: date, description, icon,
     * max and min. days relies on that stride of five.
     */
    private static final int[] DAYS = {R.id.fecha1, R.id.description1, R.id.weather_icon1, R.id.tempmax1, R.id.tempmin1,
            R.id.fecha2, R.id.description2, R.id.weather_icon2, R.id.tempmax2, R.id.tempmin2,
            R.id.fecha3, R.id.description3, R.id.weather_icon3, R.id.tempmax3, R.id.tempmin3,
            R.id.fecha4, R.id.description4, R.id.weather_icon4, R.id.tempmax4, R.id.tempmin4,
            R.id.fecha5, R.id.description5, R.id.weather_icon5, R.id.tempmax5, R.id.tempmin5};

    @Test
    public void start() {
        String api = AppHost.startWeatherApi();
        prefs().edit().putString("city", System.getProperty("city", "Madrid, ES")).commit();

        final View screen = Robolectric.buildActivity(WeatherActivity.class).setup().get().findViewById(R.id.container);
        // Waiting on both the city header and tempmin5 covers both the current-weather answer and
        // the forecast answer.
        await(() -> !text(screen, R.id.city_field).isEmpty() && !text(screen, R.id.tempmin5).isEmpty());

        StringBuilder out = new StringBuilder("\nWeather API stand-in: " + api + "\n\nMain screen\n");
        out.append(text(screen, R.id.city_field)).append('\n')
                .append(text(screen, R.id.details_field)).append('\n')
                .append(text(screen, R.id.current_temperature_field)).append("   ")
                .append(text(screen, R.id.weather_icon)).append('\n')
                .append(text(screen, R.id.updated_field)).append('\n');
        days(out, screen, "  ");

        widget(out, "Small widget", MyWidgetProvider.class, R.layout.widget_layout_pequeno);
        widget(out, "Medium widget", WidgetProviderMedium.class, R.layout.widget_layout_medium);
        widget(out, "Large widget", WidgetProviderLarge.class, R.layout.widget_layout_large);
        System.out.println(out);
    }

    private static void widget(StringBuilder out, String name, Class<? extends AppWidgetProvider> provider, int layout) {
        ShadowAppWidgetManager host = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget gives a new widget id for the given provider and layout, and await then
        // polls that id's view until the fifth day's minimum appears.
        final int id = host.createWidget(provider, layout);
        await(() -> !text(host.getViewFor(id), R.id.tempmin5).isEmpty());
        View widget = host.getViewFor(id);
        out.append('\n').append(name).append('\n')
                .append(text(widget, R.id.title)).append("  ").append(text(widget, R.id.desc)).append('\n');
        days(out, widget, "");
    }

    /** Five rows of date, description, icon, max and min; beforeMin goes between max and min. */
    private static void days(StringBuilder out, View root, String beforeMin) {
        for (int i = 0; i < DAYS.length; i++) {
            // i%5 picks the separator: 4 ends the row, 3 (after max) inserts beforeMin, and the
            // others add two spaces. The main screen passes two spaces, giving "16 °C  8 °C".
            // Widgets pass "", so "61/" and "46 °F" print as "61/46 °F".
            out.append(text(root, DAYS[i])).append(i % 5 == 4 ? "\n" : i % 5 == 3 ? beforeMin : "  ");
        }
    }
}
