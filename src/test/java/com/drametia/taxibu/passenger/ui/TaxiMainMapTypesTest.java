/*
 * Drives the passenger's main map screen under Robolectric for each map type and location-service
 * type, with a backend started for each test. open() sets the static POCConstants map type, starts
 * the backend and points the app at it, feeds a GPS fix and a user to the application, then builds
 * the activity and returns its private map field. The other helpers read the screen's private
 * fields, so they only work after open(). taxisShown() steps the main looper until the screen's
 * taxi list reaches a count, and pinsDrawn() counts pin bitmaps by drawing a view onto a canvas
 * that records them. close() puts back the statics the tests change and tears down the activity
 * and the backend.
 */
package com.drametia.taxibu.passenger.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.map.MapShape;
import com.drametia.taxibu.common.map.RouteCalculatedListener;
import com.drametia.taxibu.common.map.TaxiMapInterface;
import com.drametia.taxibu.common.map.osmdroid.TaxiOSMDroidMapView;
import com.drametia.taxibu.common.map.osmdroid.TaxiOSMMapView;
import com.drametia.taxibu.common.map.yandex.YandexMapView;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.passenger.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.TaxiBackend;
import stubs.start.AppDriver;

/**
 * The main map on the map kit (MAP_TYPE 3) and on osmdroid (MAP_TYPE 1), and with the Yandex and
 * Octopus location services (MAP_QUERY_TYPE 2 and 3), against the backend stand-in.
 */
@RunWith(TaxiTestRunner.class)
public class TaxiMainMapTypesTest {

	/**
	 * The order fixes the meaning of pinsDrawn's result: index 0 counts the passenger pin and 1 to
	 * 3 count the taxi kinds. So {1, 1, 0, 0} means one passenger and one plain taxi.
	 */
	private static final int[] PINS = { R.drawable.user_red, R.drawable.taxi, R.drawable.taxi_platinum, R.drawable.taxi_lux };
	/**
	 * These are read when JUnit makes the instance, which it does for each test, so they hold the
	 * values from before that test changed the statics.
	 */
	private final int mapType = POCConstants.MAP_TYPE;
	private final int queryType = POCConstants.MAP_QUERY_TYPE;
	private TaxiBackend backend;
	private ActivityController<Taxi_Main_Map_OSM> controller;
	private Taxi_Main_Map_OSM screen;

	@After
	public void close() throws Exception {
		// The statics are shared by every test in the JVM, so they are restored even when a test
		// failed partway.
		POCConstants.MAP_TYPE = mapType;
		POCConstants.MAP_QUERY_TYPE = queryType;
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// backend is set only by open(), so every test has to call open() or this line throws
		// NullPointerException.
		backend.shutdown();
	}

	/** Opens the map as the splash screen does, for a passenger at this fix. */
	private TaxiMapInterface open(int type, double lat, double lon) throws Exception {
		POCConstants.MAP_TYPE = type;
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix has to come from an enabled provider, because LocationClient.getLastLocation
		// only looks at getProviders(true).
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The time must be set, because getLastLocation keeps the newest fix by getTime().
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		User user = new User();
		user.setMsisdn("905321112233");
		((ApplicationGlobalData) app).setUser(user);
		controller = Robolectric.buildActivity(Taxi_Main_Map_OSM.class);
		// This runs on the activity instance before setup() takes it through onCreate and the
		// later lifecycle steps.
		controller.get().initNetworkResources();
		Robolectric.buildService(ResponseProcessor.class).create().startCommand(0, 1);
		screen = controller.setup().get();
		return ReflectionHelpers.getField(screen, "map");
	}

	/** Lets the screen draw frames until its taxi poll has put this many taxis on the map. */
	private List<MapShape> taxisShown(int count) throws Exception {
		// The deadline is wall-clock time, while each pass also advances the looper's simulated
		// clock by one second.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling for a simulated second lets the screen's delayed and repeated main-thread
			// tasks, such as its taxi poll, run on each pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			pinsDrawn(screen.getWindow().getDecorView());
			List<MapShape> taxis = ReflectionHelpers.getField(screen, "taxiMarkers");
			// Only an exact count ends the wait. A list that stays above or below the count runs
			// until the 20-second deadline.
			if (taxis.size() == count) {
				return taxis;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which is the only way out of the loop besides the
				// return.
				fail("waited for " + count + " taxis, " + taxis.size() + " shown");
			}
			Thread.sleep(50);
		}
	}

	/** How often the view draws the passenger's pin and each kind of taxi. */
	private static int[] pinsDrawn(View view) {
		final Bitmap[] pins = new Bitmap[PINS.length];
		for (int i = 0; i < PINS.length; i++) {
			pins[i] = ((BitmapDrawable) view.getResources().getDrawable(PINS[i])).getBitmap();
		}
		final int[] drawn = new int[PINS.length];
		// Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
		// view must already be laid out. Only this drawBitmap overload is counted; other draw
		// calls go to the canvas untouched.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				for (int i = 0; i < pins.length; i++) {
					drawn[i] += bitmap == pins[i] ? 1 : 0;
				}
			}
		});
		return drawn;
	}

	private static void assertAt(DrametiaLocation at, double lat, double lon) {
		// The tolerance is one millionth of a degree, so a position rounded to five decimals would
		// fail.
		assertEquals(lat, at.getLatitude(), 1e-6);
		assertEquals(lon, at.getLongitude(), 1e-6);
	}

	private MapShape passenger() {
		return ReflectionHelpers.getField(screen, "passengerMarker");
	}

	@Test
	public void mapKitShowsThePassengerAndTheTaxisAround() throws Exception {
		TaxiMapInterface map = open(3, 41.0110, 28.9800);
		assertTrue(map instanceof YandexMapView && map.getMapView().isShown());
		// the fourth taxi is kilometres away, out of the view
		List<MapShape> taxis = taxisShown(3);
		assertAt(passenger().getPosition(), 41.0110, 28.9800);
		// This relies on the order of the screen's taxiMarkers list: index 1 is the second taxi it
		// added.
		assertEquals("905550000002", taxis.get(1).getTitle());
		assertAt(taxis.get(1).getPosition(), 41.0200, 28.9900);
		// The passenger pin and one taxi of each of the three kinds are each drawn once on the map
		// view.
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, pinsDrawn(map.getMapView()));
	}

	@Test
	public void osmdroidShowsThePassengerAndTheTaxisAroundAndFindsRoutes() throws Exception {
		// its tiles cover Azerbaijan only, where the map stays
		final TaxiMapInterface map = open(1, 40.4000, 49.8500);
		assertTrue(map instanceof TaxiOSMDroidMapView && map.getMapView().isShown());
		// a taxi's app reports that it is nearby
		CommunicationRequest position = new CommunicationRequest();
		position.setT(7);
		position.setMsisdn("905550000001");
		position.setLan(40.4010);
		position.setLon(49.8520);
		// The request is executed here directly, without any network round trip from a taxi's app.
		new CommunicationChannelSyncTask().executeCommunicationRequest(position);
		List<MapShape> taxis = taxisShown(1);
		assertAt(passenger().getPosition(), 40.4000, 49.8500);
		assertAt(taxis.get(0).getPosition(), 40.4010, 49.8520);
		assertArrayEquals(new int[] { 1, 1, 0, 0 }, pinsDrawn(map.getMapView()));

		// a route comes from the location service to the screen's one-shot listener
		final Route[] found = new Route[1];
		map.addRouteCalculatedListener(new RouteCalculatedListener() {
			public void routeCalculated(Route route) {
				// Removing every listener on the first route means a later route calculation
				// cannot overwrite found[0].
				map.removeAllRouteCalculatedListeners();
				found[0] = route;
			}
		});
		map.createRoute(40.4000, 49.8500, 40.4100, 49.8700);
		// found[0] is read right after createRoute returns, so the route must already have
		// arrived; if it has not, this line throws NullPointerException.
		assertAt(found[0].getPoints().get(found[0].getPoints().size() - 1), 40.4100, 49.8700);
	}

	@Test
	public void osmdroidMapIsLoadedOnceItsLoadEventFires() throws Exception {
		open(1, 40.4000, 49.8500);
		// a map view that no one listens to yet
		TaxiOSMDroidMapView map = new TaxiOSMDroidMapView(screen.getApplicationContext(), new TaxiOSMMapView(screen, null));
		map.fireMapLoadedEvent();
		assertTrue(map.isLoaded());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the map with this location service and searches Taksim Square in the end point's
	 * dialog (long press) by its first suggestion: it comes to the centre, its address shown.
	 */
	private void searchTaksimSquare(int queryType) throws Exception {
		// The query type has to be set before open(), since the screen reads its settings as it is
		// built.
		POCConstants.MAP_QUERY_TYPE = queryType;
		TaxiMapInterface map = open(0, 41.0110, 28.9800);
		// The long press opens the search dialog, and ShadowDialog.getLatestDialog() picks it up
		// as the most recently shown dialog.
		screen.findViewById(R.id.MapEndPointButton).performLongClick();
		Dialog search = ShadowDialog.getLatestDialog();
		AutoCompleteTextView field = search.findViewById(R.id.SearchLocationText);
		field.setText("Taks");
		final ListAdapter suggestions = field.getAdapter();
		// The suggestions arrive asynchronously, so the test waits until the adapter has at least
		// one before reading item 0.
		AppDriver.waitFor(() -> suggestions.getCount() > 0);
		field.setText(suggestions.getItem(0).toString());
		search.findViewById(R.id.SearchLocationSearchButton).performClick();
		// The address text changes once the search has moved the map, so the centre is checked
		// only after that.
		AppDriver.waitFor(() -> text(R.id.CurrentLocationText).equals("Istiklal Caddesi, 1"));
		assertAt(map.getCenter(), 41.0370, 28.9850);
	}

	@Test
	public void yandexGeocoderAndSuggestionsFindAPlaceAndTheAddressAtTheCentre() throws Exception {
		searchTaksimSquare(2);
	}

	@Test
	public void octopusServicesFindAPlaceTheAddressAtTheCentreAndTheRoute() throws Exception {
		searchTaksimSquare(3);
		screen.findViewById(R.id.MapFindButton).performClick();
		AppDriver.waitFor(() -> screen.findViewById(R.id.RouteLayout).getVisibility() == View.VISIBLE);
		Route route = ReflectionHelpers.getField(screen, "route");
		// 2921.34 and the displayed "2.92" agree as the distance divided by 1000 to two decimal
		// places.
		assertEquals(2921.34, route.getDistance(), 0.01);
		assertEquals("2.92", text(R.id.RouteDistanceText));
		assertEquals("5 min", text(R.id.RouteDurationText));
	}
}
