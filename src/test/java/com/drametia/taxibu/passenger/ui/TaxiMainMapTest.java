/*
 * Drives the passenger's main map activity under Robolectric against an in-process TaxiBackend,
 * covering nearby taxis, picking points with route and price, ordering, the ride driven by backend
 * calls, cash and card payment, cancelling, and the drawer menu. openMap starts the backend,
 * enables GPS, feeds a first fix, stores a logged-in user, checks that AppDriver launches onto the
 * map and waits for the map to load; closeMap stops the coming-taxi polling, tears the activity
 * down and shuts the backend. Every helper idles the main looper after its input, and waitFor
 * polls in real time because results can land outside the idled looper. The activity's private
 * fields (appMode, route, markers) are read by reflection.
 */
package com.drametia.taxibu.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.communication.TransactionIdSender;
import com.drametia.taxibu.common.map.MapShape;
import com.drametia.taxibu.common.map.TaxiMapInterface;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.ui.TaxiConfirmationDialog;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.passenger.R;

import com.google.gson.Gson;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.TaxiBackend;
import stubs.start.AppDriver;

/** The main map driven as a passenger does, against the backend stand-in playing the taxi's steps. */
@RunWith(TaxiTestRunner.class)
public class TaxiMainMapTest {

	/**
	 * Set as the logged-in user's msisdn; the logout test also uses it as the key into the
	 * backend's users map.
	 */
	private static final String PASSENGER = "905321112233";
	/**
	 * The taxi expected to come when the order starts at the first fix; the dial test expects the
	 * URI "tel:+" followed by this number.
	 */
	private static final String TAXI_1 = "905550000001";
	private TaxiBackend backend;
	private Application app;
	private ActivityController<Taxi_Main_Map_OSM> controller;
	private Taxi_Main_Map_OSM map;
	/**
	 * Raised by 300000 before each fix, so every fix is later than the one before: the first is
	 * stamped 1300000, the next 1600000.
	 */
	private long fixTime = 1000000;

	@Before
	public void openMap() throws Exception {
		// The backend is running and the app is pointed at it before anything launches, so the
		// map's first requests reach it.
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		app = RuntimeEnvironment.getApplication();
		// GPS is enabled here, before moveTo, so the fix it simulates comes from an enabled
		// provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(
				LocationManager.GPS_PROVIDER, true);
		moveTo(41.0110, 28.9800);
		// a passenger who logged in before: the app starts on the map
		User user = new User();
		// Together with setKeyEnteredBefore(true), this is the state that makes AppDriver.launch
		// choose the map, which the next assertion checks.
		user.setMsisdn(PASSENGER);
		((ApplicationGlobalData) app).setUser(user);
		((ApplicationGlobalData) app).setKeyEnteredBefore(true);
		Intent start = AppDriver.launch();
		assertEquals(Taxi_Main_Map_OSM.class.getName(), start.getComponent().getClassName());
		controller = Robolectric.buildActivity(Taxi_Main_Map_OSM.class, start);
		// setup() takes the activity through create, start, resume and visible, so later clicks
		// and touches reach a laid-out screen.
		map = controller.setup().get();
		// Needs the first fix from moveTo above; the reflected boolean is returned as the
		// Callable's result on each poll.
		waitFor("map loaded", () -> ReflectionHelpers.getField(map, "isMapLoaded"));
	}

	@After
	public void closeMap() throws Exception {
		// Stopped explicitly before the lifecycle teardown, and before the backend is shut down.
		map.stopComingTaxiQueryScheduler();
		controller.pause().stop().destroy();
		backend.shutdown();
	}

	// ---- the device and the screen

	/** A new fix of the device, minutes after the last. */
	private void moveTo(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(fixTime += 300000);
		// Advancing the looper clock 2 s before reading elapsedRealtimeNanos makes each fix's
		// elapsed time later than the previous fix's as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the simulated location to the listeners registered by the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// A 15 s real-time deadline, measured with the wall clock rather than the looper clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so a condition met on the last round
			// still passes; fail throws, which ends the loop.
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("waited for " + what);
			}
			// Sleeping in real time leaves room for work on other threads; the next round idles
			// the looper again to run whatever they posted.
			Thread.sleep(20);
		}
	}

	private TaxiMapInterface mapView() {
		// The activity's map wrapper, read from its private "map" field; pan, tapCentre and the
		// centre checks all go through it.
		return ReflectionHelpers.getField(map, "map");
	}

	private int appMode() {
		return ReflectionHelpers.getField(map, "appMode");
	}

	private void click(int id) {
		// Idling afterwards runs whatever the click posted, so the caller can assert on the result
		// right away.
		map.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, float x, float y, int action) {
		long now = SystemClock.uptimeMillis();
		// Down and event times are both now, with meta state 0; the event goes straight to the
		// view's dispatch, not through the window.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static double mercatorY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		// Web Mercator y normalised to 0..1; it is 0.5 at the equator (sin 0 gives log 1 = 0) and
		// falls going north, so a northern point has the smaller value.
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/** Drags the map so that the point comes to its centre. */
	private void pan(double lat, double lon) {
		View view = mapView().getMapView();
		DrametiaLocation centre = mapView().getCenter();
		// The world's width in pixels at this zoom with 256-pixel tiles; at zoom 15 that is 256 *
		// 32768 = 8388608.
		double size = 256 * Math.pow(2, mapView().getZoom());
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		float dx = (float) ((lon - centre.getLongitude()) / 360 * size);
		// Negative when the point is north of the centre, so the finger ends below the centre and
		// pulls the map down.
		float dy = (float) ((mercatorY(lat) - mercatorY(centre.getLatitude())) * size);
		touch(view, cx, cy, MotionEvent.ACTION_DOWN);
		// A first move of 100 pixels each way comes before the move to the target, so the drag is
		// already under way when it reaches its end point.
		touch(view, cx + 100, cy + 100, MotionEvent.ACTION_MOVE);
		// Moving the finger against the point's offset brings that point to the centre: the map
		// moves with the finger by (-dx, -dy).
		touch(view, cx - dx, cy - dy, MotionEvent.ACTION_MOVE);
		touch(view, cx - dx, cy - dy, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapCentre() {
		View view = mapView().getMapView();
		// A down and an up at the same point with no move between them give a tap at the centre,
		// where pan has just placed a taxi marker.
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f, MotionEvent.ACTION_DOWN);
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the newest dialog to show this layout's view. */
	private Dialog dialogWith(final int id) throws Exception {
		// Only the latest dialog is looked at; one opened earlier but now covered never matches.
		waitFor("a dialog with view " + id, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	private void confirm() throws Exception {
		((TaxiConfirmationDialog) dialogWith(R.id.ConfirmationYesButton)).getYesButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a notification with this text and closes it. */
	private void notified(final int text) throws Exception {
		final String expected = app.getString(text);
		waitFor("notification " + expected, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.NotificationExitText) != null
					&& expected.equals(((TextView) d.findViewById(R.id.NotificationExitText)).getText().toString());
		});
		// Pressing OK closes the notification, so it is not left showing when the next step waits
		// on the latest dialog.
		click(ShadowDialog.getLatestDialog(), R.id.NotificationOkButton);
	}

	private String text(int id) {
		// Any view that is not a TextView fails with a ClassCastException.
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	private void waitForComingTaxi(final String taxi) throws Exception {
		// All three must hold: the coming-taxi mode, its panel visible, and an arrival distance
		// already filled in.
		waitFor("the coming taxi's panel", () -> appMode() == Taxi_Main_Map_OSM.APP_MODE_TAXI_COMING
				&& map.findViewById(R.id.IncomingTaxiLayout).getVisibility() == View.VISIBLE
				&& text(R.id.TaxiArrivalDistanceText).length() > 0);
		// The comingTaxi field is checked only after the panel shows, so it holds the taxi that
		// accepted.
		assertEquals(taxi, ((User) ReflectionHelpers.getField(map, "comingTaxi")).getMsisdn());
	}

	/** Types into a place field and takes its first suggestion, which must name the place. */
	private static void choosePlace(AutoCompleteTextView field, String typed, final String place) throws Exception {
		// Typing starts the field's filtering; the adapter's suggestions then fill in while
		// waitFor polls.
		field.setText(typed);
		final ListAdapter suggestions = field.getAdapter();
		waitFor("suggestions for " + typed,
				() -> suggestions.getCount() > 0 && suggestions.getItem(0).toString().startsWith(place));
		// The full text of the first suggestion replaces the typed prefix, as picking it from the
		// list would.
		field.setText(suggestions.getItem(0).toString());
	}

	private Dialog payment() throws Exception {
		// The payment dialog is recognised by its price text view.
		return dialogWith(R.id.MainMapPassengerCheckOutPaymentPriceText);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// ---- the jobs

	@Test
	public void taxisNearbyAreShownAndATappedTaxiCanBeCalled() throws Exception {
		// the viewport poll shows the taxis inside it (the fourth is kilometres away)
		waitFor("taxi markers", () -> ((List<?>) ReflectionHelpers.getField(map, "taxiMarkers")).size() == 3);
		click(R.id.ZoomInButton);
		click(R.id.ZoomInButton);
		// Two clicks of the zoom-in button have to end exactly on zoom 15.
		assertEquals(15, mapView().getZoom(), 1e-9);
		// Brings the taxi at 41.0150, 28.9800 to the centre, where tapCentre then hits its marker.
		pan(41.0150, 28.9800);
		tapCentre();
		Dialog details = dialogWith(R.id.MainMapDriverDetailPlate);
		assertEquals("34 TX 101", text(details, R.id.MainMapDriverDetailPlate));
		assertEquals("Ali Demir", text(details, R.id.MainMapDriverDetailName));
		assertEquals(4.0f, ((RatingBar) details.findViewById(R.id.MainMapDriverTaxiRate)).getRating(), 0.01);
		// Accepting the driver's details asks for a confirmation before the call is sent.
		click(details, R.id.MainMapDriverDetailAcceptButton);
		confirm();
		// t 13 to that taxi, its acceptance (push 18), its details, then the coming taxi
		waitForComingTaxi(TAXI_1);
		assertEquals("Ali Demir", text(R.id.TaxiArrivalNameText));
		assertEquals("34 TX 101", text(R.id.IncomingTaxiPlate));
		// While a taxi is coming, the Find button is hidden.
		assertEquals(View.GONE, map.findViewById(R.id.MapFindButton).getVisibility());
		// the passenger calls the driver
		touch(map.findViewById(R.id.DriverCallButton), 1, 1, MotionEvent.ACTION_DOWN);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+" + TAXI_1, dial.getDataString());
		// the coming taxi's position is polled (t 37) and the map follows it
		pan(41.0300, 29.0000);
		waitFor("the coming taxi's position", () -> Math.abs(mapView().getCenter().getLatitude() - 41.0150) < 1e-6);
		MapShape coming = ReflectionHelpers.getField(map, "comingTaxiMarker");
		assertEquals(28.9800, coming.getPosition().getLongitude(), 1e-6);
		// the centre button brings the map back to the passenger
		click(R.id.CurrentPositionButton);
		// 41.0110 is where openMap's fix put the passenger.
		assertEquals(41.0110, mapView().getCenter().getLatitude(), 1e-6);
	}

	@Test
	public void pointsPickedGiveARouteAndPriceAndTheOrderedTripIsPaidInCash() throws Exception {
		// Taxi_Select_Points opens on the start (the passenger's position) and takes a typed start and end
		click(R.id.MapStartPointButton);
		Intent select = shadowOf(app).getNextStartedActivity();
		// The map is paused while Taxi_Select_Points is on top and resumed after OK, as in a real
		// switch between activities.
		controller.pause();
		Taxi_Select_Points points = Robolectric.buildActivity(Taxi_Select_Points.class, select).setup().get();
		final AutoCompleteTextView start = points.findViewById(R.id.StartPointTextFixed);
		// The start field opens filled with the address of the passenger's position.
		waitFor("the start's address", () -> start.getText().toString().equals("Divan Yolu Caddesi, 12"));
		choosePlace(start, "Sultan", "Sultanahmet Square");
		choosePlace((AutoCompleteTextView) points.findViewById(R.id.EndPointText), "Grand", "Grand Bazaar");
		points.findViewById(R.id.OKButton).performClick();
		assertTrue(points.isFinishing());
		controller.resume();
		// The chosen end becomes the map's centre, while the passenger marker moves to the chosen
		// start at 41.0057.
		waitFor("the end at the map's centre", () -> Math.abs(mapView().getCenter().getLatitude() - 41.0107) < 1e-6);
		MapShape passenger = ReflectionHelpers.getField(map, "passengerMarker");
		assertEquals(41.0057, passenger.getPosition().getLatitude(), 1e-6);
		waitFor("the end's address", () -> text(R.id.CurrentLocationText).equals("Kalpakcilar Caddesi, 22"));
		// the end follows the map's centre, its address shown
		pan(41.0256, 28.9742);
		waitFor("the centre's address", () -> text(R.id.CurrentLocationText).equals("Galata Kulesi Sokak, 8"));
		// or comes from the search dialog (long press), with suggestions
		map.findViewById(R.id.MapEndPointButton).performLongClick();
		Dialog search = dialogWith(R.id.SearchLocationText);
		choosePlace((AutoCompleteTextView) search.findViewById(R.id.SearchLocationText), "Taks", "Taksim Square");
		click(search, R.id.SearchLocationSearchButton);
		waitFor("the found place at the centre", () -> Math.abs(mapView().getCenter().getLatitude() - 41.0370) < 1e-6);
		waitFor("its address", () -> text(R.id.CurrentLocationText).equals("Istiklal Caddesi, 1"));

		// both points: the route is drawn, with its distance, duration and price (t 15)
		click(R.id.MapFindButton);
		waitFor("the route's price", () -> map.findViewById(R.id.RouteLayout).getVisibility() == View.VISIBLE);
		Route route = ReflectionHelpers.getField(map, "route");
		assertEquals(route.getDistanceText(), text(R.id.RouteDistanceText));
		assertEquals(route.getDurationText(), text(R.id.RouteDurationText));
		assertTrue(route.getDistance() > 3000);
		// The price is formatted with the default locale's NumberFormat and must match the
		// backend's price for the route's distance.
		assertEquals(NumberFormat.getInstance().format(backend.price(route.getDistance())), text(R.id.RoutePriceText));
		MapShape end = ReflectionHelpers.getField(map, "endPointMarker");
		assertEquals(28.9850, end.getPosition().getLongitude(), 1e-6);

		// the order with the route: confirmed, searched, accepted by the taxi nearest the start
		click(R.id.MapFindButton);
		confirm();
		// Taxi 905550000003 is the one nearest the chosen start, not TAXI_1, which is nearest the
		// passenger's fix.
		waitForComingTaxi("905550000003");
		String order = backend.currentOrderId();
		// the trip, played by the taxi
		backend.arrived(order);
		assertEquals(app.getString(R.string.arrived_passenger_text), text(dialogWith(R.id.NotificationExitText), R.id.NotificationExitText));
		backend.gotIn(order);
		waitFor("the trip", () -> appMode() == Taxi_Main_Map_OSM.APP_MODE_TAXI_TOOK_THE_PASSENGER);
		assertEquals(app.getString(R.string.main_map_page_your_taxi), text(R.id.IncomingTaxiText));
		// The finished trip's price must equal the route price the map showed before ordering.
		PastTrip trip = backend.finished(order, null);
		Dialog payment = payment();
		assertEquals("Mehmet Yilmaz", text(payment, R.id.MainMapPassengerCheckOutDriverName));
		assertEquals("34 TX 303", text(payment, R.id.MainMapPassengerCheckOutPlateNumber));
		assertEquals(backend.price(route.getDistance()), trip.getPrice(), 1e-9);
		assertTrue(text(payment, R.id.MainMapPassengerCheckOutPaymentPriceText).length() > 0);
		((RatingBar) payment.findViewById(R.id.MainMapPassengerCheckOutDriverRateBar)).setRating(4);
		click(payment, R.id.MainMapPassengerCheckOutCashSendButton);
		// t 40 approves the trip as paid in cash, rated 4; the screen is reset
		final List<PastTrip> trips = ReflectionHelpers.getField(backend, "trips");
		waitFor("the approved trip", () -> trips.size() == 1 && trips.get(0).getRate() == 4);
		// A cash payment is recorded as payment type 1; the card test below checks 2.
		assertEquals(1, (int) ReflectionHelpers.getField(trips.get(0), "paymentType"));
		assertEquals(Taxi_Main_Map_OSM.APP_MODE_NORMAL, appMode());
		assertTrue(!payment.isShowing());
		assertEquals(View.GONE, map.findViewById(R.id.RouteLayout).getVisibility());
		// Resetting the screen clears the end-point marker as well as the route panel.
		assertNull(ReflectionHelpers.getField(map, "endPointMarker"));
	}

	@Test
	public void pointsScreenClosesWhenNoMapScreenIsLeft() throws Exception {
		// as when the app was restarted on Taxi_Select_Points, before the map screen is made again
		ReflectionHelpers.setStaticField(Taxi_Main_Map_OSM.class, "me", null);
		Intent select = new Intent(app, Taxi_Select_Points.class).putExtra("startLat", 41.0110).putExtra("startLon", 28.9800);
		Taxi_Select_Points points = Robolectric.buildActivity(Taxi_Select_Points.class, select).setup().get();
		((TextView) points.findViewById(R.id.StartPointTextFixed)).setText("Taksim Square");
		points.findViewById(R.id.OKButton).performClick();
		// With no map screen, OK still finishes the points screen, and so does Cancel below.
		assertTrue(points.isFinishing());
		Taxi_Select_Points cancelled = Robolectric.buildActivity(Taxi_Select_Points.class, select).setup().get();
		cancelled.findViewById(R.id.CancelButton).performClick();
		assertTrue(cancelled.isFinishing());
	}

	/** The trip of the current order, played by the taxi up to the payment dialog. */
	private Dialog rideToPayment() throws Exception {
		String order = backend.currentOrderId();
		backend.arrived(order);
		// Waits for the arrival notification but leaves it open; gotIn follows without closing it.
		dialogWith(R.id.NotificationExitText);
		backend.gotIn(order);
		waitFor("the trip", () -> appMode() == Taxi_Main_Map_OSM.APP_MODE_TAXI_TOOK_THE_PASSENGER);
		backend.finished(order, null);
		return payment();
	}

	@Test
	public void anOrderWithoutEndPointIsRefusedFarAwayNotFoundOrAcceptedAndPaidByCard() throws Exception {
		// the start stays where the passenger was; 10 km away a call needs an end point, 60 km away none is taken
		moveTo(41.1010, 28.9800);
		// the first new fix moves the map there, later ones leave it
		assertEquals(41.1010, mapView().getCenter().getLatitude(), 1e-6);
		click(R.id.MapFindButton);
		notified(R.string.main_map_page_taxi_cannot_call_without_end_point);
		moveTo(41.5500, 28.9800);
		// The later fix leaves the centre at 41.1010 while the passenger's position moves on.
		assertEquals(41.1010, mapView().getCenter().getLatitude(), 1e-6);
		click(R.id.MapFindButton);
		notified(R.string.main_map_page_too_far_from_location);
		// Neither refusal created an order on the backend.
		assertNull(backend.currentOrderId());
		// the end point button starts again from the passenger's position; no taxi is near there
		click(R.id.MapEndPointButton);
		click(R.id.MapFindButton);
		confirm();
		notified(R.string.main_map_page_taxi_not_found);
		// the search spinner ran and stopped
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.findViewById(R.id.CircularSearchText1) != null && !d.isShowing()));
		// Find orders again at once
		click(R.id.MapFindButton);
		confirm();
		notified(R.string.main_map_page_taxi_not_found);
		// back among the taxis, the nearest one takes the call
		moveTo(41.0110, 28.9800);
		// Back at the first fix, the end-point button again sets an end at the passenger's
		// position.
		click(R.id.MapEndPointButton);
		click(R.id.MapFindButton);
		confirm();
		waitForComingTaxi(TAXI_1);
		// paying by card asks the gateway for a first (storing) payment id (t 61) and opens its page
		Dialog payment = rideToPayment();
		click(payment, R.id.MainMapPassengerCheckOutCreditCardSendButton);
		confirm();
		// The page's transaction id and the stored recurring payment id are checked only by their
		// prefixes.
		assertTrue(leaveGatewayPage(false).startsWith("gw"));
		assertTrue(((ApplicationGlobalData) app).getCurrentUser().getRecurringPaymentId().startsWith("rc"));
		final List<PastTrip> trips = ReflectionHelpers.getField(backend, "trips");
		// Choosing the card already records payment type 2, before any payment is made.
		assertEquals(2, (int) ReflectionHelpers.getField(trips.get(0), "paymentType"));
		// left unpaid, the map's check (t 66) fails; the order check meanwhile (t 52) leaves the dialog be
		notified(R.string.main_map_credit_payment_failed);
		// The service is built and its send called directly; the fixed 25 rounds of idling, about
		// half a second, give the replies time, since no visible change marks the end.
		Robolectric.buildService(TransactionIdSender.class).create().get().sendTransactionId();
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// and the passenger pays cash instead
		click(payment, R.id.MainMapPassengerCheckOutCashSendButton);
		// Cash after a failed card payment moves the same trip's payment type from 2 to 1.
		waitFor("the trip paid in cash", () -> (int) ReflectionHelpers.getField(trips.get(0), "paymentType") == 1);
		assertEquals(Taxi_Main_Map_OSM.APP_MODE_NORMAL, appMode());
		assertTrue(!payment.isShowing());

		// with the card now stored, a payment id (t 62) opens the page, where the payment is made
		orderFromHere();
		Dialog second = rideToPayment();
		click(second, R.id.MainMapPassengerCheckOutCreditCardSendButton);
		// Here the backend marks the transaction paid before the page is left, so the map's check
		// finds it paid and resets the screen.
		leaveGatewayPage(true);
		waitFor("the paid trip's screen reset", () -> appMode() == Taxi_Main_Map_OSM.APP_MODE_NORMAL && !second.isShowing());

		// a stored card that the gateway has paid at once needs no page
		orderFromHere();
		String third = backend.currentOrderId();
		Dialog last = rideToPayment();
		// The order is marked paid before the card button, so the map reports success without
		// opening the gateway page.
		backend.markPaid(third);
		click(last, R.id.MainMapPassengerCheckOutCreditCardSendButton);
		notified(R.string.main_map_credit_payment_successful);
		assertEquals(Taxi_Main_Map_OSM.APP_MODE_NORMAL, appMode());
		assertTrue(!last.isShowing());
	}

	/**
	 * The card gateway's page that the map opened, which the passenger leaves after the gateway took
	 * the payment or not; its transaction id.
	 */
	private String leaveGatewayPage(boolean paid) throws Exception {
		// peekNextStartedActivity does not consume the intent, so polling does not lose it;
		// getNextStartedActivity below takes it.
		waitFor("the card payment page", () -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(Taxi_CreditCard_MilliKart.class.getName());
		});
		Intent page = shadowOf(app).getNextStartedActivity();
		String transaction = page.getStringExtra("transactionId");
		// The map is paused while the gateway page is on top and resumed once it is left, as a
		// real switch would do.
		controller.pause();
		Taxi_CreditCard_MilliKart shown = Robolectric.buildActivity(Taxi_CreditCard_MilliKart.class, page).setup().get();
		if (paid) {
			// Marked paid before the back press, so the map's check after resume sees the payment.
			backend.markPaid(transaction);
		}
		shown.onBackPressed();
		controller.resume();
		return transaction;
	}

	private void orderFromHere() throws Exception {
		// With no end set, the order starts at the current fix; from the first fix, TAXI_1 takes
		// it.
		click(R.id.MapFindButton);
		confirm();
		waitForComingTaxi(TAXI_1);
	}

	@Test
	public void theCallIsCancelledWithAReasonAStaleAcceptanceIsRefusedAndTheTaxiMayCancel() throws Exception {
		orderFromHere();
		String first = backend.currentOrderId();
		// a cancel needs a reason
		click(R.id.CancelTripButton);
		Dialog cancel = dialogWith(R.id.CanceledByMyselfRadioButton);
		click(cancel, R.id.CancelTripButton);
		// Without a reason the cancel is refused with a notification, and the order stays current
		// on the backend.
		notified(R.string.main_map_page_select_a_cancel_reason);
		assertEquals(first, backend.currentOrderId());
		((RadioButton) cancel.findViewById(R.id.CanceledByMyselfRadioButton)).setChecked(true);
		click(cancel, R.id.CancelTripButton);
		waitFor("the screen back to normal", () -> appMode() == Taxi_Main_Map_OSM.APP_MODE_NORMAL && !cancel.isShowing());
		assertNull(backend.currentOrderId());
		assertEquals(View.VISIBLE, map.findViewById(R.id.MapFindButton).getVisibility());

		// a new order; a late acceptance of the first one is refused (t 34, reason 3) and changes nothing
		orderFromHere();
		String second = backend.currentOrderId();
		CommunicationRequest stale = new CommunicationRequest();
		// A type 18 message for the first, already cancelled order, from another taxi, is fed
		// straight into the web socket client as JSON, as the backend would push it.
		stale.setT(18);
		stale.setId(first);
		stale.setUsername("905550000002");
		PocEngine.getInstance().getWebSocketClient().onMessage(new Gson().toJson(stale));
		// There is no visible change to wait for, so the looper is idled for a fixed time before
		// checking that nothing moved.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(Taxi_Main_Map_OSM.APP_MODE_TAXI_COMING, appMode());
		assertEquals(View.VISIBLE, map.findViewById(R.id.IncomingTaxiLayout).getVisibility());
		// The late acceptance did not replace the second order on the backend.
		assertEquals(second, backend.currentOrderId());

		// the taxi cancels: the screen says so and is back to normal
		backend.cancelled(second);
		// A cancel by the taxi is shown as a notification, after which the screen is back to
		// normal.
		notified(R.string.main_map_page_driver_canceled_trip);
		assertEquals(Taxi_Main_Map_OSM.APP_MODE_NORMAL, appMode());
		assertEquals(View.GONE, map.findViewById(R.id.IncomingTaxiLayout).getVisibility());
	}

	@Test
	public void theDrawerOpensEachMenuScreenAndLogoutReturnsToLoginRetry() throws Exception {
		Class<?>[] screens = { Taxi_Profile_Settings.class, Taxi_Menu_Past_Travel.class, Taxi_Menu_Credit_Card_List.class,
				Taxi_Menu_Language.class, Taxi_Menu_Settings.class, Taxi_Menu_Help.class, Taxi_Menu_About.class,
				Taxi_Menu_Share.class };
		ListView drawer = map.findViewById(R.id.left_drawer);
		ListAdapter items = drawer.getAdapter();
		// One item per screen plus the logout item, which is last.
		assertEquals(screens.length + 1, items.getCount());
		for (int i = 0; i < screens.length; i++) {
			drawer.performItemClick(items.getView(i, null, drawer), i, items.getItemId(i));
			// getNextStartedActivity consumes each intent, so every round checks only the activity
			// its own click started.
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// the last item logs out, once confirmed
		int logout = items.getCount() - 1;
		drawer.performItemClick(items.getView(logout, null, drawer), logout, items.getItemId(logout));
		// Declining the logout keeps the current user.
		click(dialogWith(R.id.ExitNoButton), R.id.ExitNoButton);
		assertNotNull(((ApplicationGlobalData) app).getCurrentUser());
		drawer.performItemClick(items.getView(logout, null, drawer), logout, items.getItemId(logout));
		click(dialogWith(R.id.ExitYesButton), R.id.ExitYesButton);
		final java.util.Map<String, User> users = ReflectionHelpers.getField(backend, "users");
		// The logout reaches the backend, which records the passenger as offline.
		waitFor("the logout (t 20)", () -> users.get(PASSENGER).getStatus() == User.STATUS_OFFLINE);
		assertEquals(Taxi_Login_Retry.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After logging out, the app is marked as logged out, the current user is cleared, and the
		// next screen is Taxi_Login_Retry.
		assertTrue(((ApplicationGlobalData) app).isLoggedOut());
		assertNull(((ApplicationGlobalData) app).getCurrentUser());
	}
}
