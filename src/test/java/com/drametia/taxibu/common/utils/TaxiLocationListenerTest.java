/*
 * Feeds locations through Robolectric's LocationManager shadow and checks what
 * TaxiLocationListener and TaxiLocationProvider report. The listener test sets a location before
 * the singleton exists, then a later one after a listener is added, and idles the main looper so
 * the update is delivered. The provider test checks which of a network location and a GPS location
 * it prefers.
 */
package com.drametia.taxibu.common.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.drametia.taxibu.TaxiTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(TaxiTestRunner.class)
public class TaxiLocationListenerTest {

	/**
	 * Builds a GPS location with the given coordinates and a time in milliseconds; callers change
	 * its provider or accuracy where needed.
	 */
	private static Location fix(double lat, double lon, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time);
		return location;
	}

	@Test
	public void lastLocationIsTheDevicesLatestFix() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// This location is simulated before getInstance, so the first reading comes from what the
		// manager already holds.
		shadowOf(manager).simulateLocation(fix(40.41, 49.86, 1000));
		TaxiLocationListener listener = TaxiLocationListener.getInstance(context);
		assertEquals(40.41, listener.getLastLocation().getLatitude(), 1e-9);
		final List<Location> heard = new ArrayList<Location>();
		listener.addLocationListener(heard::add);

		// a later fix reaches it through the location updates it asked for, and its listeners
		shadowOf(manager).simulateLocation(fix(40.42, 49.87, 2000));
		// Idling delivers the update posted to the main looper before the checks, both to the
		// listener's last location and to the added listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(49.87, listener.getLastLocation().getLongitude(), 1e-9);
		assertEquals(49.87, heard.get(0).getLongitude(), 1e-9);
	}

	@Test
	public void providerTakesTheNetworkFixWhenItIsTheBetterOne() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location network = fix(40.41, 49.86, 1000);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		network.setAccuracy(20);
		shadowOf(manager).simulateLocation(network);

		// with no GPS fix yet, the network fix is the location
		TaxiLocationProvider provider = TaxiLocationProvider.getInstance(context);
		assertEquals(40.41, provider.getLocation().getLatitude(), 1e-9);

		// a later, more accurate network fix is taken over an older, rougher GPS fix
		Location gps = fix(40.42, 49.87, 2000);
		gps.setAccuracy(50);
		// This GPS reading is newer than the first network one but rougher: 50 m against the next
		// network reading's 10 m, which the provider then returns.
		shadowOf(manager).simulateLocation(gps);
		Location better = fix(40.43, 49.88, 3000);
		better.setProvider(LocationManager.NETWORK_PROVIDER);
		better.setAccuracy(10);
		shadowOf(manager).simulateLocation(better);
		assertEquals(40.43, provider.getLocation().getLatitude(), 1e-9);
	}
}
