/*
 * Sets the running ApplicationGlobalData's user, points, route, mode, sound flag and camera, and
 * saves them. reload then reads them back through a second instance over the same preferences, as
 * a restarted process would. The second test checks that logoutUser clears the user and the key
 * flag both in memory and in what a reload sees.
 */
package com.drametia.taxibu.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.drametia.taxibu.TaxiTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TaxiTestRunner.class)
public class ApplicationGlobalDataTest {

	/** A second application object over the same preferences, loaded as at a new start. */
	private ApplicationGlobalData reload(ApplicationGlobalData app) {
		ApplicationGlobalData fresh = new ApplicationGlobalData();
		// A bare new ApplicationGlobalData has neither preferences nor a base context, so both are
		// set by reflection; loadState then reads the same store the running app wrote to.
		ReflectionHelpers.setField(fresh, "sharedPreferences", EnhancedSharedPreferences.getPreferences(app));
		ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, fresh, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(android.content.Context.class, app.getBaseContext()));
		fresh.loadState();
		return fresh;
	}

	@Test
	public void orderAndSettingsSurviveSaveStateAndLoadState() {
		ApplicationGlobalData app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		User user = new User();
		user.setMsisdn("905551112233");
		app.setUser(user);
		app.setStartPoint(new DrametiaLocation(41.01, 28.97));
		app.setEndPoint(new DrametiaLocation(41.05, 29.02));
		Route route = new Route();
		route.setDistance(5300);
		route.getPoints().add(new DrametiaLocation(41.01, 28.97));
		app.setRoute(route);
		app.setAppMode(POCConstants.APP_MODE_ROUTE_FOUND);
		app.setSoundStatus(false);
		// camera position and zoom are written only by saveState, on one pending edit
		app.setCameraLocation(new DrametiaLocation(41.03, 28.99));
		app.setCameraZoom(15);
		app.saveState();

		ApplicationGlobalData loaded = reload(app);
		assertEquals("905551112233", loaded.getCurrentUser().getMsisdn());
		assertEquals(41.05, loaded.getEndPoint().getLatitude(), 0);
		assertEquals(28.97, loaded.getStartPoint().getLongitude(), 0);
		assertEquals(5300, loaded.getRoute().getDistance(), 0);
		assertEquals(1, loaded.getRoute().getPoints().size());
		assertEquals(POCConstants.APP_MODE_ROUTE_FOUND, loaded.getAppMode());
		assertFalse(loaded.isSoundStatus());
		// Vibration is never set in this test, and it loads as true.
		assertTrue(loaded.isVibrationStatus());
		assertEquals(41.03, loaded.getCameraLocation().getLatitude(), 0);
		assertEquals(15, loaded.getCameraZoom(), 0);
	}

	@Test
	public void logoutForgetsTheUserAndTheKeyFlag() {
		ApplicationGlobalData app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		User user = new User();
		user.setMsisdn("905551112233");
		app.setUser(user);
		app.setKeyEnteredBefore(true);

		app.logoutUser(2);

		assertNull(app.getCurrentUser());
		assertFalse(app.isKeyEnteredBefore());
		// Reloading shows that the logout reached the stored state and not only the fields in
		// memory.
		ApplicationGlobalData loaded = reload(app);
		assertNull(loaded.getCurrentUser());
		assertFalse(loaded.isKeyEnteredBefore());
	}
}
