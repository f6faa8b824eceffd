/*
 * Exercises the services that run beside the screens against a TaxiBackend started per test, with
 * PASSENGER stored as the current user: error reporting, image upload, the network listener,
 * TransactionIdSender and ResponseProcessor. Network threads post work to the main looper, which
 * Robolectric runs only when told, so await idles it between polls. orderLostInMode and openMap
 * build a state where the backend holds an order whose news the app missed, and the listener and
 * sender tests check that it is recovered. Tests that open the map keep its controller so tearDown
 * can stop and destroy it before the socket and backend go.
 */
package com.drametia.taxibu.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.communication.DrametiaNetworkListenerService;
import com.drametia.taxibu.common.communication.TransactionIdSender;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.FileUtils;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.backend.TaxiBackend;
import stubs.start.AppDriver;

/** The services beside the screens, against the backend stand-in on a free loopback port. */
@RunWith(TaxiTestRunner.class)
public class BackgroundServicesTest {

	private static final String PASSENGER = "905321112233";
	private TaxiBackend backend;
	private ApplicationGlobalData app;
	/**
	 * Set only by openMap; null means there is no map to tear down.
	 */
	private ActivityController<Taxi_Main_Map_OSM> map;

	@Before
	public void startBackend() throws Exception {
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		User user = new User();
		user.setMsisdn(PASSENGER);
		app.setUser(user);
	}

	@After
	public void stopBackend() throws Exception {
		if (map != null) {
			// The scheduler is stopped before the lifecycle ends, so no query runs after destroy.
			map.get().stopComingTaxiQueryScheduler();
			map.pause().stop().destroy();
		}
		PocEngine.getInstance().closeWebSocketClient();
		backend.shutdown();
	}

	/** Waits up to 10 s for the condition while the main looper runs what the network threads post. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// 200 polls × 50 ms give the 10 s limit; each poll first runs pending main-looper work, so
		// results posted by network threads are applied before the next check.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a timeout fails here as an assertion.
		assertTrue(condition.call());
	}

	private static boolean connected() {
		// Assumes a client exists; getWebSocketClient() can return null, as the network-loss test
		// allows, and this line would then throw.
		return PocEngine.getInstance().getWebSocketClient().isConnected();
	}

	@Test
	public void anErrorIsLoggedAndReportedToTheBackend() throws Exception {
		await(BackgroundServicesTest::connected);
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captured only after the socket is up, and restored in finally, so a failed wait does not
		// leave later output redirected.
		System.setOut(new PrintStream(console, true));
		try {
			TaxiLogger.logError(app, "Test", new IllegalStateException("meter broke"));
			// the stand-in's console shows what it took: t 50 from the user, the message and the stack
			await(() -> console.toString().contains(
					"t 50 from " + PASSENGER + ": meter broke java.lang.IllegalStateException: meter broke"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void aPictureSentThroughFileUtilsComesBackByItsId() throws Exception {
		// Started first, so the details reply below is processed into the current user.
		Robolectric.buildService(ResponseProcessor.class).create().startCommand(0, 1);
		await(BackgroundServicesTest::connected);
		// An 8×6 bitmap filled red; its size and centre pixel are checked after the round trip.
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FileUtils.sendImageToServer(PASSENGER, picture);

		// the user's details, as the login asks for them (ac 12), carry the picture's id once stored
		final CommunicationRequest details = new CommunicationRequest();
		details.setT(16);
		details.setActivity(12);
		details.setMsisdn(PASSENGER);
		// Each poll sends the details request again and pauses 100 ms, since the id appears only
		// once the backend has stored the upload; with await's own 50 ms, one try takes about 150
		// ms.
		await(() -> {
			new CommunicationChannelSyncTask().executeCommunicationRequest(details);
			Thread.sleep(100);
			return app.getCurrentUser().getImageId() != null;
		});
		InputStream in = FileUtils.createImageUrlFromUUID(app.getCurrentUser().getImageId()).openStream();
		Bitmap back = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(8, back.getWidth());
		assertEquals(6, back.getHeight());
		int pixel = back.getPixel(4, 3);
		// The centre pixel (4, 3) is checked with margins rather than an exact 255/0/0.
		assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
	}

	/**
	 * An order the stand-in's nearest taxi took while no screen listened, so its acceptance was lost;
	 * the app kept it as its current order in mode appMode, as the map saves its state.
	 */
	private String orderLostInMode(int appMode) throws Exception {
		await(BackgroundServicesTest::connected);
		CommunicationRequest order = new CommunicationRequest();
		order.setT(17);
		order.setActivity(2);
		order.setMsisdn(PASSENGER);
		// The id carries the mode, so each test's order is distinct.
		order.setId("order-" + appMode);
		order.setMinimumLatitude(41.012);
		order.setMinimumLongitude(28.98);
		new CommunicationChannelSyncTask().executeCommunicationRequest(order);
		// Returns only after the backend records this id as its current order, so the mode and
		// transaction id set next describe an order the backend really holds.
		await(() -> order.getId().equals(backend.currentOrderId()));
		app.setAppMode(appMode);
		app.setTransactionId(order.getId());
		return order.getId();
	}

	/** The app opened from its launcher at a fix near the order: the splash goes on to the map. */
	private void openMap() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.012);
		fix.setLongitude(28.98);
		fix.setTime(1000);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).simulateLocation(fix);
		// Key marked as entered, so launching leads to the map rather than key entry.
		app.setKeyEnteredBefore(true);
		// the splash starts it too, but Robolectric runs it only after the splash, whose details it must take
		Robolectric.buildService(ResponseProcessor.class).create().startCommand(0, 1);
		// setup() runs create, start and resume, so the map is live when the test goes on.
		map = Robolectric.buildActivity(Taxi_Main_Map_OSM.class, AppDriver.launch()).setup();
	}

	/** Runs the service as the app's own startService call asked for it, with that call's intent. */
	private <T extends android.app.Service> ServiceController<T> started(Class<T> service) {
		// Only intents the app itself passed to startService are searched; the first one for this
		// class is replayed, so the service gets the app's own extras.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return Robolectric.buildService(service, intent).create().startCommand(0, 1);
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	private int statusIcon() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under NOTIFICATION_MANAGER_APPID; calling this before any
		// post leaves status null and throws.
		Notification status = shadowOf(manager).getNotification(POCConstants.NOTIFICATION_MANAGER_APPID);
		return status.getSmallIcon().getResId();
	}

	@Test
	public void networkListenerReconnectsAfterALossAndAsksForTheActiveOrder() throws Exception {
		// The app waits in APP_MODE_WARNING_DISPLAYED on an order the backend already gave to a
		// taxi, whose acceptance never arrived.
		String order = orderLostInMode(Taxi_Main_Map_OSM.APP_MODE_WARNING_DISPLAYED);
		openMap();
		ServiceController<DrametiaNetworkListenerService> listener = started(DrametiaNetworkListenerService.class);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		try {
			shadowOf(connectivity).setActiveNetworkInfo(null);
			// Robolectric delivers the broadcast only when the main looper is idled next.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.taxi_mini_icon_busy, statusIcon());
			assertTrue(PocEngine.getInstance().getWebSocketClient() == null || !connected());

			// back online: a new socket, a ping, the active order (t 53) and the order check (t 52)
			shadowOf(connectivity).setActiveNetworkInfo(network);
			long start = System.currentTimeMillis();
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			// the main thread does not wait for the socket
			assertTrue(System.currentTimeMillis() - start < 2000);
			assertEquals(R.drawable.taxi_mini_icon, statusIcon());
			// the taxi's acceptance, lost before, reaches the waiting map now
			await(() -> app.getAppMode() == Taxi_Main_Map_OSM.APP_MODE_TAXI_COMING);
			assertEquals(order, app.getTransactionId());
			assertEquals("905550000001", app.getComingTaxi().getMsisdn());
		} finally {
			// In finally, so the service does not outlive a failing test.
			listener.destroy();
		}
	}

	/** The service alone, as a sticky restart brings it back with no extras, before any screen or login. */
	@Test
	public void networkListenerRestartedOnItsOwnShowsTheStatus() throws Exception {
		// No user, and no intent extras, as after a sticky restart; the service must still post a
		// status notification.
		app.setUser(null);
		ServiceController<DrametiaNetworkListenerService> listener = Robolectric
				.buildService(DrametiaNetworkListenerService.class).create().startCommand(0, 1);
		try {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.notification_icon_available, statusIcon());
		} finally {
			listener.destroy();
		}
	}

	@Test
	public void anOrderCheckPushOfAFinishedOrderWithoutItsTripStillReachesTheMap() throws Exception {
		CommunicationRequest gone = new CommunicationRequest();
		gone.setT(52);
		gone.setId("order-gone");
		gone.setMsisdn(PASSENGER);
		gone.setOrderStatus(1);
		// The push is handed straight to processServerRequest, with no socket; an orderStatus of 1
		// and no past trip must still start the map with action transactionIdNotFound and the
		// order's id.
		Robolectric.buildService(ResponseProcessor.class).create().startCommand(0, 1).get().processServerRequest(gone);
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals("transactionIdNotFound", map.getStringExtra("action"));
		assertEquals("order-gone", map.getStringExtra("transactionId"));
	}

	@Test
	public void orderCheckBringsTheMapBackWhenTheBackendDroppedTheOrder() throws Exception {
		String order = orderLostInMode(Taxi_Main_Map_OSM.APP_MODE_TAXI_COMING);
		User taxi = new User();
		taxi.setMsisdn("905550000001");
		app.setComingTaxi(taxi);
		// the taxi cancels while no screen listens: the push is lost
		assertTrue(backend.cancelled(order));
		// Vibration is switched on, so the isVibrating check below can fail.
		app.setVibrationStatus(true);
		openMap();
		// Opening the map alone does not notice the cancellation; only TransactionIdSender's check
		// brings it in.
		assertEquals(Taxi_Main_Map_OSM.APP_MODE_TAXI_COMING, app.getAppMode());
		ServiceController<TransactionIdSender> sender = started(TransactionIdSender.class);
		try {
			// The answer for a dropped order returns the app to APP_MODE_NORMAL and clears the
			// transaction id.
			await(() -> app.getAppMode() == Taxi_Main_Map_OSM.APP_MODE_NORMAL);
			assertEquals(null, app.getTransactionId());
			// push 52 is the one push that does not vibrate
			assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		} finally {
			sender.destroy();
		}
	}
}
