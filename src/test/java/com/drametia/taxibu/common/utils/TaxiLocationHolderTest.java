/*
 * Runs the TaxiLocationHolder service against a user's price table and stored state to check its
 * meter. The first test seeds a saved trip, a standby time and a device location, then starts the
 * service. It waits up to 10 s for a price and checks the distance, both prices and their sum, and
 * then that cleared data stays cleared on the next start. The second test counts standby seconds
 * while Robolectric's system clock is moved forward.
 */
package com.drametia.taxibu.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(TaxiTestRunner.class)
public class TaxiLocationHolderTest {

	@Test
	public void pricesTheDistanceAcrossItsIntervalsAndTheStandbyTime() throws Exception {
		ApplicationGlobalData app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		// minimum 5; [0, 2000 m) at 3 a km, [2000 m, open) at 2 a km (listed first); 2 a standby minute
		app.setUser(new Gson().fromJson("{msisdn:'994500000001',taxiPrice:{minimumPrice:5,minutePrice:2,intervalList:["
				+ "{minimumDistance:2000,maximumDistance:0,pricePerKilometer:2},"
				+ "{minimumDistance:0,maximumDistance:2000,pricePerKilometer:3}]}}", User.class));
		// a trip of steps of about 255 m, stored as a restarted meter finds it, with 150 s standing
		List<DrametiaLocation> trip = new ArrayList<DrametiaLocation>();
		// 14 points 0.0023 degrees of latitude apart, about 255 m each, make 13 steps and some
		// 3318 m, inside the 3000 to 3600 m checked below.
		for (int i = 0; i < 14; i++) {
			trip.add(new DrametiaLocation(40.0 + i * 0.0023, 49.8));
		}
		app.setLocationListString(new Gson().toJson(trip));
		app.setStandByDuration(150);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The device's location is set to the trip's last point.
		fix.setLatitude(40.0 + 13 * 0.0023);
		fix.setLongitude(49.8);
		fix.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TaxiLocationListener.getInstance(app).getLastLocation();

		ServiceController<TaxiLocationHolder> controller = Robolectric.buildService(TaxiLocationHolder.class).create()
				.startCommand(0, 1);
		TaxiLocationHolder holder = controller.get();
		try {
			// Polls every 50 ms, at most 200 times or 10 s, because the price only appears after
			// the service has worked on its own.
			for (int i = 0; i < 200 && holder.getTotalPrice() == 0; i++) {
				Thread.sleep(50);
			}
			double metres = holder.getTotalDistance();
			assertTrue(metres > 3000 && metres < 3600);
			// For 3318 m the price is the minimum 5, plus 2000 m at 3 a km (6), plus 1318 m at 2 a
			// km (2.636): 13.636 in all. The open interval listed first still prices only the part
			// above 2000 m.
			assertEquals(5 + 2 * 3 + (metres - 2000) / 1000 * 2, holder.getDistancePrice(), 0.01);
			// 150 s is 2.5 minutes at 2 a minute, so 5.
			assertEquals(150.0 / 60 * 2, holder.getDurationPrice(), 0.001);
			assertEquals(holder.getDistancePrice() + holder.getDurationPrice(), holder.getTotalPrice(), 0.01);

			// the trip, once cleared, is not brought back by the next start
			holder.stopDataCollection();
			holder.clearData();
			// A second service is started and destroyed at once; an empty list shows that
			// clearData also cleared the stored trip a new start would read.
			Robolectric.buildService(TaxiLocationHolder.class).create().startCommand(0, 1).destroy();
			assertTrue(TaxiLocationHolder.getLocationList().isEmpty());
		} finally {
			controller.destroy();
		}
	}

	/** The meter reads the device's clock, which moves 2.6 s before each of its ticks (every 5 s). */
	@Test
	@Config(instrumentedPackages = "com.drametia.taxibu.common.utils.TaxiLocationHolder")
	public void countsEveryStandbySecondOverSeveralTicks() throws Exception {
		((ApplicationGlobalData) RuntimeEnvironment.getApplication()).setUser(new User());
		ServiceController<TaxiLocationHolder> controller = Robolectric.buildService(TaxiLocationHolder.class).create();
		TaxiLocationHolder holder = controller.get();
		try {
			// Each tick reads the count, moves the clock 2.6 s and waits for the count to change;
			// three ticks move it 7.8 s, which the check expects as 7 whole seconds.
			holder.startStandByMode();
			for (int tick = 0; tick < 3; tick++) {
				int counted = holder.getStandByDuration();
				ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
				// 150 waits of 50 ms let each tick wait up to 7.5 s, longer than the 5 s between
				// the meter's ticks.
				for (int i = 0; i < 150 && holder.getStandByDuration() == counted; i++) {
					Thread.sleep(50);
				}
			}
			assertEquals(7, holder.getStandByDuration());
		} finally {
			controller.destroy();
		}
	}
}
