/*
 * Checks the three widget sizes the same way. Each test places a widget, confirms its forecast
 * text and finds the update alarm its service gets. It then changes the city, fires the alarm and
 * runs the started service to see the new city arrive. setUp stores Paris, FR and refresh code "2"
 * before each test so the alarm interval can be predicted. Also covered are the headline button,
 * which cycles through news_headlines, and the WidgetUtils table that turns refresh codes into
 * milliseconds.
 */
package com.mirodex.weather;

import static com.mirodex.weather.AppHost.await;
import static com.mirodex.weather.AppHost.prefs;
import static com.mirodex.weather.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        AppHost.startWeatherApi();
        // Code "2" is checked below as the alarm interval: dimeMilisegundos(2) is 7,200,000 ms,
        // two hours.
        prefs().edit().putString("city", "Paris, FR").putString("tiemporefresco", "2").commit();
        host = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Places a widget as the launcher does and waits for its forecast. */
    private View place(Class<? extends AppWidgetProvider> provider, int layout) {
        final int id = host.createWidget(provider, layout);
        await(() -> !text(host.getViewFor(id), R.id.tempmin5).isEmpty());
        return host.getViewFor(id);
    }

    private ScheduledAlarm alarmFor(Class<? extends Service> service) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the component of the intent saved in their PendingIntent,
            // matched against the service class name.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static int parcelSize(Service service) throws Exception {
        // Reads the field by reflection without setAccessible, so remoteViews must stay a field
        // reachable from this package.
        RemoteViews views = (RemoteViews) service.getClass().getDeclaredField("remoteViews").get(service);
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        // dataSize of the written parcel grows with every action recorded in the RemoteViews,
        // which is what the size comparison measures.
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    private void checkWidget(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Service> service)
            throws Exception {
        final View widget = place(provider, layout);

        assertEquals("Paris, FR", text(widget, R.id.title));
        assertEquals("Lluvia", text(widget, R.id.description1));
        // Widgets split the temperatures: the max ends with "/" and the min carries the unit, here
        // Fahrenheit because metrics is off.
        assertEquals("61/", text(widget, R.id.tempmax1));
        assertEquals("46 °F", text(widget, R.id.tempmin1));
        assertEquals("Despejado", text(widget, R.id.description5));
        assertEquals(app.getString(R.string.weather_sunny_des), text(widget, R.id.weather_icon5));
        assertEquals("55/", text(widget, R.id.tempmax5));

        ScheduledAlarm alarm = alarmFor(service);
        assertNotNull(alarm);
        assertEquals(WidgetUtils.dimeMilisegundos(2), alarm.interval);

        prefs().edit().putString("city", "London, GB").commit();
        // Firing the alarm only records a started service, so the test builds and starts that
        // service itself with the intent that was sent.
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Service running = Robolectric.buildService(service, started).create().startCommand(0, 1).get();
        await(() -> text(widget, R.id.title).equals("London, GB") && text(widget, R.id.description3).equals("Snow"));
        assertTrue(text(widget, R.id.desc).startsWith("Updated:"));
        int filled = parcelSize(running);
        // A second start with the same intent must leave a smaller RemoteViews than the filled
        // one. That means each update begins from a new object rather than adding to the old
        // actions.
        running.onStartCommand(started, 0, 2);
        assertTrue("the next update starts from fresh views", parcelSize(running) < filled);

        widget.findViewById(R.id.contenidowidget).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), opened.getComponent().getClassName());

        // ACTION_APPWIDGET_DISABLED is the broadcast for removing the last widget, and after it no
        // alarm of any kind may remain.
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void smallWidget() throws Exception {
        checkWidget(MyWidgetProvider.class, R.layout.widget_layout_pequeno, MyService.class);
    }

    @Test
    public void mediumWidget() throws Exception {
        checkWidget(WidgetProviderMedium.class, R.layout.widget_layout_medium, MyServiceMedium.class);
    }

    @Test
    public void largeWidget() throws Exception {
        checkWidget(WidgetProviderLarge.class, R.layout.widget_layout_large, MyServiceLarge.class);
    }

    @Test
    public void buttonBroadcastShowsNextHeadlineWithFreshForecast() throws Exception {
        final View widget = place(MyWidgetProvider.class, R.layout.widget_layout_pequeno);
        final String[] headlines = app.getResources().getStringArray(R.array.news_headlines);
        prefs().edit().putString("city", "London, GB").commit();

        // clickCount is static and shared, so each send depends on it. From 0 the widget shows
        // headlines[1], and from length-1 it wraps to headlines[0]. This shows the count is
        // advanced before it indexes the array modulo its length.
        MyWidgetIntentReceiver.clickCount = 0;
        MyWidgetProvider.buildButtonPendingIntent(app).send();
        // The same broadcast also fetches again, so London's Snow on day three must appear along
        // with the headline.
        await(() -> text(widget, R.id.desc).equals(headlines[1]) && text(widget, R.id.description3).equals("Snow"));
        assertEquals("London, GB", text(widget, R.id.title));

        MyWidgetIntentReceiver.clickCount = headlines.length - 1;
        MyWidgetProvider.buildButtonPendingIntent(app).send();
        await(() -> text(widget, R.id.desc).equals(headlines[0]));
    }

    @Test
    public void refreshCodesMapToMilliseconds() {
        assertEquals(1800000L, WidgetUtils.dimeMilisegundos(0));
        assertEquals(3600000L, WidgetUtils.dimeMilisegundos(1));
        assertEquals(7200000L, WidgetUtils.dimeMilisegundos(2));
        assertEquals(10800000L, WidgetUtils.dimeMilisegundos(3));
        assertEquals(21600000L, WidgetUtils.dimeMilisegundos(6));
        // The mappings shown: 0 is 30 minutes, 1 is one hour, 2 is two hours, 3 is three hours and
        // 6 is six hours. Code 4, which is not among those, gives one hour.
        assertEquals(3600000L, WidgetUtils.dimeMilisegundos(4));
    }
}
