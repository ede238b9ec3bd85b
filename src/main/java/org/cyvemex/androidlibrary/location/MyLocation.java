/*
 * Requests updates on the main looper from whichever of the GPS and network providers are enabled,
 * and starts a timeout on a main-thread Handler. The first fix from either provider, or the
 * timeout, goes through deliver, which cancels the pending timeout, removes the listener and calls
 * the result. On timeout it passes the newer of the two last known fixes, or null if neither
 * exists.
 */
package org.cyvemex.androidlibrary.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled location providers for a fix and hands the first one to a LocationResult.
 * Without a fix within TIMEOUT the newest last known fix is handed on, or null.
 */
public class MyLocation {

	/**
	 * In milliseconds, so the providers get 20 seconds before the last-known fallback runs.
	 */
	private static final long TIMEOUT = 20000;

	private LocationManager locationManager;
	private LocationResult locationResult;
	/**
	 * Bound to the main looper, so the timeout runs on the main thread, the same thread the
	 * listener is registered on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Returns false, and never calls the result, when no provider is enabled.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		// These fields are overwritten on every call. A second call before delivery replaces the
		// result object, and the first one is then never called.
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled)
			return false;

		if (gpsEnabled)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		if (networkEnabled)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		// Posted only when at least one provider was registered, because the early return above
		// skips it otherwise.
		handler.postDelayed(lastKnownLocation, TIMEOUT);
		return true;
	}

	private void deliver(Location location) {
		// Removing the pending timeout stops lastKnownLocation from delivering a second time after
		// a live fix.
		handler.removeCallbacks(lastKnownLocation);
		locationManager.removeUpdates(listener);
		locationResult.gotLocation(location);
	}

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private Runnable lastKnownLocation = new Runnable() {
		public void run() {
			Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Network is chosen when GPS has no fix or network's fix is newer. For example, GPS at
			// time 1000 and network at 1500 picks network; with both null, gps stays null.
			if (gps == null || (network != null && network.getTime() > gps.getTime()))
				gps = network;
			// A null here is passed on to gotLocation, so the result must handle a missing fix.
			deliver(gps);
		}
	};
}
