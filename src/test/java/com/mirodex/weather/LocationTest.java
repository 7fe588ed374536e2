/*
 * Checks that, with the "localizacion" preference on, the main screen replaces the stored city
 * with the one geocoded from a provider's last known location. setUp starts the WeatherApi server,
 * stores Paris, FR and enables both the network and GPS providers. Each test then registers a
 * position and a matching geocoder address before launching, because the lookup happens while the
 * screen starts.
 */
package com.mirodex.weather;

import static com.mirodex.weather.AppHost.await;
import static com.mirodex.weather.AppHost.prefs;
import static com.mirodex.weather.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import standin.ShadowGeocoderBackend;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        AppHost.startWeatherApi();
        // Paris, FR is the value the last test expects to survive when no provider has a last
        // known location.
        prefs().edit().putBoolean("localizacion", true).putString("city", "Paris, FR").commit();
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static View launch() {
        return Robolectric.buildActivity(WeatherActivity.class).setup().get().findViewById(R.id.container);
    }

    /**
     * The position sits 0.01° from the registered address on each axis, and the expectations show
     * the geocoder answers with that nearby place.
     */
    private void locateInSevilla(String provider) {
        Address sevilla = new Address(Locale.getDefault());
        sevilla.setLatitude(37.39);
        sevilla.setLongitude(-5.98);
        sevilla.setLocality("Sevilla");
        sevilla.setCountryCode("ES");
        ShadowGeocoderBackend.addPlace(sevilla);
        Location here = new Location(provider);
        here.setLatitude(37.38);
        here.setLongitude(-5.99);
        locations.setLastKnownLocation(provider, here);
    }

    @Test
    public void networkLocationBecomesTheCity() {
        locateInSevilla(LocationManager.NETWORK_PROVIDER);

        final View screen = launch();

        // The screen shows the city in capitals, while the preference keeps the geocoder's case,
        // "Sevilla, ES", built as locality, comma and country code.
        await(() -> text(screen, R.id.city_field).equals("SEVILLA, ES"));
        assertEquals("Sevilla, ES", prefs().getString("city", null));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.localizado).getVisibility());
    }

    @Test
    public void gpsLocationWhenTheNetworkProviderIsOff() {
        // With the network provider off, the GPS position has to be used instead. Both providers
        // stay enabled in the other tests.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locateInSevilla(LocationManager.GPS_PROVIDER);

        final View screen = launch();

        await(() -> text(screen, R.id.city_field).equals("SEVILLA, ES"));
    }

    @Test
    public void noLocationKeepsTheStoredCity() {
        final View screen = launch();

        await(() -> text(screen, R.id.city_field).equals("PARIS, FR"));
        assertEquals("Paris, FR", prefs().getString("city", null));
    }
}
