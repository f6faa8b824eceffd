/*
 * Starts a TaxiBackend for each test and points the app at it. It then checks that
 * LocationServicesGoogle turns that backend's answers into a Route, with its distance, its
 * distance text and its ends, and into a street name for a coordinate. The backend is shut down
 * after every test.
 */
package com.drametia.taxibu.common.communication;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.TaxiTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.TaxiBackend;

/** LocationServicesGoogle against the maps web API stand-in and its places data. */
@RunWith(TaxiTestRunner.class)
public class LocationServicesGoogleTest {

	private TaxiBackend backend;

	@Before
	public void start() throws Exception {
		backend = TaxiBackend.start(0, 0);
		// pointAppHere must run before LocationServicesGoogle is used, so that its requests reach
		// this backend.
		backend.pointAppHere();
	}

	@After
	public void stop() throws Exception {
		backend.shutdown();
	}

	@Test
	public void routeAndStreetNameComeFromTheMapsApi() {
		Context app = RuntimeEnvironment.getApplication();
		LocationServicesGoogle maps = new LocationServicesGoogle();
		// Sultanahmet Square to Galata Tower, 2224 m apart as the crow flies
		Route route = maps.findRoute(41.0057, 28.9768, 41.0256, 28.9742, app);
		// The distance may be off by up to half a metre; 2224 m is shown as the text "2.2 km".
		assertEquals(2224, route.getDistance(), 0.5);
		assertEquals("2.2 km", route.getDistanceText());
		assertEquals(41.0057, route.getStart().getLatitude(), 1e-9);
		assertEquals(28.9742, route.getEnd().getLongitude(), 1e-9);
		// a point some 40 m from Sultanahmet Square, whose street is Divan Yolu Caddesi 12
		assertEquals("Divan Yolu Caddesi, 12", maps.findNameOfTheLocation(41.006, 28.977, app));
	}
}
