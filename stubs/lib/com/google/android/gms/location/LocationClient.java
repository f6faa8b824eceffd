// Stand-in for Google Play services' LocationClient: hands on to Android's LocationManager, so the
// fixes are the device's own (under Robolectric, those a test or run sets on the LocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// failedListener is dropped and never called, whereas Play services calls it when
		// connecting fails.
		this.callbacks = callbacks;
	}

	/** The location manager is at hand at once, so this connects and reports it straight away. */
	public void connect() {
		connected = true;
		callbacks.onConnected(null);
	}

	public void disconnect() {
		for (android.location.LocationListener forwarder : forwarders.values()) {
			manager.removeUpdates(forwarder);
		}
		forwarders.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The newest of the enabled providers' last fixes, or null when none has one. */
	public Location getLastLocation() {
		// There is no connected check here, whereas Play services throws IllegalStateException
		// when this is called before onConnected.
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	/** Fixes arrive on the main thread. */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		forwarders.put(listener, forwarder);
		for (String provider : manager.getProviders(true)) {
			if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY || !LocationManager.GPS_PROVIDER.equals(provider)) {
				// The request's fastestInterval is never passed on, so it has no effect here.
				manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, forwarder,
						Looper.getMainLooper());
			}
		}
	}
}
