/*
 * Stand-in for the geocoding backend, a host service: Geocoder.getFromLocation answers from the
 * places that the caller gave it with addPlace, nearest first, within about ten kilometres.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowGeocoderBackend {

    private static final double NEAR = 0.1;
    private static final List<Address> places = new ArrayList<>();

    /** The address must carry its latitude and longitude. */
    public static void addPlace(Address address) {
        places.add(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) <= NEAR) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    private static double distance(Address place, double latitude, double longitude) {
        return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
    }
}
