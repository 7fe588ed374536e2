/*
 * Reverse-geocodes a latitude and longitude on a new background thread and hands the city string
 * back through the caller's Handler, so the result runs on whatever looper that handler is bound
 * to. Only the first address is used. An empty answer or an I/O failure sends no message, so the
 * caller is never told that the lookup failed.
 */
package com.mirodex.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a point into the city text the weather API takes, "Locality, CC".
 */
public class LocationAddress {

	/**
	 * Geocodes off the UI thread. When an address is found the handler gets a message with what 1
	 * and the city under "address"; otherwise it gets nothing.
	 */
	public void getAddressFromLocation(final double latitude, final double longitude,
			final Context context, final Handler handler) {
		new Thread() {
			public void run() {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					// Asks for at most one match. The Geocoder call can block on the network,
					// which is why it runs off the UI thread.
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses != null && !addresses.isEmpty()) {
						Address address = addresses.get(0);
						Bundle bundle = new Bundle();
						bundle.putString("address", address.getLocality() + ", " + address.getCountryCode());
						Message message = Message.obtain(handler, 1);
						message.setData(bundle);
						message.sendToTarget();
					}
				} catch (IOException e) {
					Log.e("LocationAddress", "Geocoder no disponible: " + e.toString());
				}
			}
		}.start();
	}
}
