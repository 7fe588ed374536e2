/*
 * Drives WeatherActivity end to end under Robolectric against the WeatherApi server, which is
 * started before each test. launch stores the city in preferences before building the activity,
 * and the expectations show the screen loads that stored city on start. awaitCity then polls until
 * both the city header and the fifth day's minimum show, meaning both fetches finished. The tests
 * cover units, menu actions, widgets following a city change, refresh, settings storage, the
 * no-network alert, the background image and a fetch that completes after the screen is destroyed.
 */
package com.mirodex.weather;

import static com.mirodex.weather.AppHost.await;
import static com.mirodex.weather.AppHost.prefs;
import static com.mirodex.weather.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    @Before
    public void startWeatherApi() {
        AppHost.startWeatherApi();
    }

    private static WeatherActivity launch(String city) {
        prefs().edit().putString("city", city).commit();
        return Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    private static View screen(WeatherActivity activity) {
        return activity.findViewById(R.id.container);
    }

    private static WeatherFragment fragment(WeatherActivity activity) {
        return (WeatherFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void awaitCity(final WeatherActivity activity, final String city) {
        // The header is compared in capitals, as the screen shows it, e.g. "PARIS, FR" for a
        // stored "Paris, FR".
        await(() -> text(screen(activity), R.id.city_field).equals(city)
                && !text(screen(activity), R.id.tempmin5).isEmpty());
    }

    @Test
    public void showsTodayAndFiveDaysInCelsius() {
        prefs().edit().putBoolean("metrics", true).commit();
        WeatherActivity activity = launch("Paris, FR");
        awaitCity(activity, "PARIS, FR");
        View screen = screen(activity);

        // The description is upper-cased on the screen, and humidity and pressure follow on their
        // own lines.
        assertEquals("MUY NUBOSO\nHumedad: 70%\nPresión:1013.0 mbar", text(screen, R.id.details_field));
        assertEquals("15.00 °C", text(screen, R.id.current_temperature_field));
        assertTrue(text(screen, R.id.updated_field).startsWith("Actualizado: "));
        String icon = text(screen, R.id.weather_icon);
        // Two icons are accepted for today's weather, so this check does not pin one; the forecast
        // icons below are fixed.
        assertTrue(icon, icon.equals("\u2600") || icon.equals("\u263D"));

        SimpleDateFormat weekday = new SimpleDateFormat("EEE");
        // fecha1 is today's short weekday in the default locale, and fecha5 is four days later at
        // 86,400,000 ms per day.
        assertEquals(weekday.format(new Date()), text(screen, R.id.fecha1));
        assertEquals("Lluvia", text(screen, R.id.description1));
        assertEquals("\u2614", text(screen, R.id.weather_icon1));
        assertEquals("16 °C", text(screen, R.id.tempmax1));
        assertEquals("8 °C", text(screen, R.id.tempmin1));
        assertEquals(weekday.format(new Date(System.currentTimeMillis() + 4 * 86400000L)), text(screen, R.id.fecha5));
        assertEquals("Despejado", text(screen, R.id.description5));
        assertEquals("\u2600", text(screen, R.id.weather_icon5));
        assertEquals("13 °C", text(screen, R.id.tempmax5));
        assertEquals("4 °C", text(screen, R.id.tempmin5));

        // Neither the location preference nor imagenfondo was set, so the located marker stays
        // gone and the root view has no background.
        assertEquals(View.GONE, screen.findViewById(R.id.localizado).getVisibility());
        assertNull(fragment(activity).rootView.getBackground());
    }

    @Test
    public void asksForFahrenheitWhenMetricsIsOff() {
        WeatherActivity activity = launch("Paris, FR");
        awaitCity(activity, "PARIS, FR");

        // The expected values are the Celsius ones converted: 15 °C is 59 °F, 16 °C is 60.8 °F
        // shown as 61, and 8 °C is 46.4 °F shown as 46.
        assertEquals("59.00 °F", text(screen(activity), R.id.current_temperature_field));
        assertEquals("61 °F", text(screen(activity), R.id.tempmax1));
        assertEquals("46 °F", text(screen(activity), R.id.tempmin1));
    }

    @Test
    public void changeCityFromTheMenu() {
        WeatherActivity activity = launch("Paris, FR");
        awaitCity(activity, "PARIS, FR");
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(activity));
        // One widget of each size exists before the change, so the test checks that the new city
        // reaches them too.
        final int[] widgets = {host.createWidget(MyWidgetProvider.class, R.layout.widget_layout_pequeno),
                host.createWidget(WidgetProviderMedium.class, R.layout.widget_layout_medium),
                host.createWidget(WidgetProviderLarge.class, R.layout.widget_layout_large)};

        assertTrue(shadowOf(activity).clickMenuItem(R.id.change_city));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("London, GB");
        // Pressing OK runs the listener at once, but the fetch it starts still needs awaitCity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitCity(activity, "LONDON, GB");
        assertEquals("London, GB", new CityPreference(activity).getCity());
        assertEquals("Snow", text(screen(activity), R.id.description3));
        for (final int widget : widgets) {
            await(() -> text(host.getViewFor(widget), R.id.title).equals("London, GB")
                    && text(host.getViewFor(widget), R.id.description3).equals("Snow"));
        }
    }

    @Test
    public void fetchQueuedBeforeTheScreenClosesRunsWithoutCrashing() {
        final List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the fetches the screen starts can be held
        // until after destroy.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        prefs().edit().putString("city", "Paris, FR").commit();
        ActivityController<WeatherActivity> screen = Robolectric.buildActivity(WeatherActivity.class).setup();
        // Setup queues exactly two fetches; this count breaks if startup adds or drops one.
        assertEquals(2, queued.size());

        screen.pause().stop().destroy();
        // Running the fetches now delivers their results to a destroyed screen. The test passes as
        // long as neither this loop nor the looper idle below throws.
        for (Runnable fetch : queued) {
            fetch.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshButtonFetchesAgain() {
        WeatherActivity activity = launch("Paris, FR");
        awaitCity(activity, "PARIS, FR");

        // Only the preference changes, so reaching MADRID, ES shows that the refresh button
        // re-reads the stored city.
        prefs().edit().putString("city", "Madrid, ES").commit();
        screen(activity).findViewById(R.id.refresh).performClick();

        awaitCity(activity, "MADRID, ES");
    }

    @Test
    public void menuOpensSettingsAndHelp() {
        WeatherActivity activity = launch("Madrid, ES");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        Help helpScreen = Robolectric.buildActivity(Help.class, help).setup().get();
        ViewGroup content = helpScreen.findViewById(android.R.id.content);
        // The help text is expected as the first child of the first child of the content view.
        TextView helpText = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(helpScreen.getString(R.string.help_text), helpText.getText().toString());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsStoreEachPreference() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        // Checks the defaults first: refresh code "1" and all three checkboxes off. Setting each
        // one then writes straight to the default preferences.
        ListPreference refresco = (ListPreference) settings.findPreference("tiemporefresco");
        assertEquals("1", refresco.getValue());
        for (String key : new String[] {"metrics", "localizacion", "imagenfondo"}) {
            CheckBoxPreference check = (CheckBoxPreference) settings.findPreference(key);
            assertFalse(key, check.isChecked());
            check.setChecked(true);
            assertTrue(key, prefs().getBoolean(key, false));
        }
        refresco.setValue("6");
        assertEquals("6", prefs().getString("tiemporefresco", "1"));
    }

    @Test
    public void alertsWhenNoNetworkIsActive() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, launch is expected to raise the "No Connection" alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        launch("Madrid, ES");

        boolean alerted = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is scanned, so the alert is found whatever order the dialogs
            // appeared in.
            if (dialog instanceof AlertDialog && "No Connection".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                alerted = true;
            }
        }
        assertTrue(alerted);
    }

    @Test
    public void backgroundImageFollowsTheWeather() {
        prefs().edit().putBoolean("imagenfondo", true).commit();
        WeatherActivity activity = launch("Madrid, ES");
        awaitCity(activity, "MADRID, ES");

        // With imagenfondo on, some background is set once Madrid's weather arrives; the drawable
        // itself is not checked.
        assertNotNull(fragment(activity).rootView.getBackground());
    }
}
