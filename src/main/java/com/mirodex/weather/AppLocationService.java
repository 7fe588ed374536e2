/*
 * Wraps the system LocationManager so callers can read a named provider's cached last position
 * without asking for new updates.
 */
package com.mirodex.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the device's last known location from one provider.
 */
public class AppLocationService {

	/**
	 * Looked up once from the constructor's context and reused by every getLocation call.
	 */
	LocationManager locationManager;

	public AppLocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The provider's last known location, or null when the provider is off or knows none.
	 */
	public Location getLocation(String provider) {
		if (locationManager.isProviderEnabled(provider)) {
			return locationManager.getLastKnownLocation(provider);
		}
		return null;
	}
}
