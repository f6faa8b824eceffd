/*
 * Opens each drawer screen directly by intent against a TaxiBackend, with PASSENGER logged in and
 * the services and socket started in setUp. setUp wraps the engine's ResponseListener so every
 * reply is recorded in replies and also passed on, letting reply(t) find the answer to a request
 * type while the screens still react to it. Some checks read the backend's private maps through
 * ReflectionHelpers to confirm what it stored. trip() builds an ordered, finished, card-approved
 * trip for the tests that need one, and tearDown restores the default locale.
 */
package com.drametia.taxibu.passenger.ui;

import static com.drametia.taxibu.passenger.ui.AccountScreensTest.assertScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.start.AppDriver.nextScreen;
import static stubs.start.AppDriver.notice;
import static stubs.start.AppDriver.open;
import static stubs.start.AppDriver.press;
import static stubs.start.AppDriver.startServices;
import static stubs.start.AppDriver.texts;
import static stubs.start.AppDriver.type;
import static stubs.start.AppDriver.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.communication.LocationServicesGoogle;
import com.drametia.taxibu.common.communication.ResponseListener;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.EnhancedSharedPreferences;
import com.drametia.taxibu.common.utils.FileUtils;
import com.drametia.taxibu.passenger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.TaxiBackend;

/** The drawer's menu screens, each opened as the map's drawer opens it, against the backend stand-in. */
@RunWith(TaxiTestRunner.class)
public class MenuScreensTest {

	/** The backend stand-in's seed passenger and the taxi nearest to Sultanahmet Square. */
	private static final String PASSENGER = "905321112233", TAXI = "905550000003";

	/**
	 * Captured when the test object is built, so the locale change in the language test is undone
	 * in tearDown.
	 */
	private final Locale locale = Locale.getDefault();
	/**
	 * Appended from the listener callback while reply() iterates it; a copy-on-write list lets
	 * both happen without ConcurrentModificationException.
	 */
	private final List<String> replies = new CopyOnWriteArrayList<String>();
	private TaxiBackend backend;
	private ApplicationGlobalData app;

	@Before
	public void logInAndConnect() throws Exception {
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		User user = new User();
		user.setMsisdn(PASSENGER);
		user.setNameSurname("Test Passenger");
		user.setPassword("1234");
		app.setUser(user);
		// as the splash does before the first request
		Robolectric.buildActivity(Taxi_Menu_Settings.class).setup().get().initNetworkResources();
		startServices();
		// the backend's replies still reach the screens through ResponseProcessor, and are kept
		final ResponseListener processor = PocEngine.getInstance().getResponseListener();
		// Only responses are recorded; server pushes are passed straight on, and the sound calls
		// do nothing, so tests play no audio.
		PocEngine.getInstance().setResponseListener(new ResponseListener() {
			public void processResponse(String response) {
				replies.add(response);
				processor.processResponse(response);
			}

			public void processServerRequest(CommunicationRequest request) {
				processor.processServerRequest(request);
			}

			public void playTaxiCallSound() {
			}

			public void stopPlaying() {
			}
		});
	}

	@After
	public void disconnect() throws Exception {
		PocEngine.getInstance().closeWebSocketClient();
		backend.shutdown();
		Locale.setDefault(locale);
	}

	private Intent screen(Class<?> screen) {
		return new Intent(app, screen);
	}

	/** The backend's reply to the app's request of type t. */
	private String reply(final int t) throws InterruptedException {
		// Scans every recorded reply and keeps the last one whose request type is t, so the newest
		// answer wins when a type was asked more than once.
		final String[] found = new String[1];
		waitFor(() -> {
			for (String reply : replies) {
				if (CommunicationRequest.getRequestTypeFromResponse(reply) == t) {
					found[0] = reply;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(Activity screen, int id) {
		// First text found under the view with that id; get(0) throws IndexOutOfBoundsException if
		// the view holds none.
		return texts(screen.findViewById(id)).get(0);
	}

	private static void send(CommunicationRequest request) throws Exception {
		// Sends the request the way the screens do; its reply is later found with reply(t).
		new CommunicationChannelSyncTask().executeCommunicationRequest(request);
	}

	/**
	 * A trip from Sultanahmet Square to Galata Tower, ordered, ended and approved by card as the map
	 * does it, which the backend then keeps among the passenger's past trips.
	 */
	private PastTrip trip() throws Exception {
		// The route comes from the location service and gets a set price; 12.5 is checked later on
		// the detail screen.
		Route route = new LocationServicesGoogle().findRoute(41.0057, 28.9768, 41.0256, 28.9742, app);
		route.setDesiredPrice(12.5);
		CommunicationRequest order = new CommunicationRequest();
		order.setT(17);
		order.setActivity(2);
		order.setId("order1");
		order.setMsisdn(PASSENGER);
		order.setMinimumLatitude(41.0057);
		order.setMinimumLongitude(28.9768);
		order.setRoute(route);
		send(order);
		// Waits for the t 53 reply, the active order, before the backend is told the trip
		// finished.
		reply(53);
		PastTrip trip = backend.finished("order1", null);
		// Finishing the trip starts the map; that intent is taken here, so later nextScreen calls
		// see the screens under test.
		assertScreen(Taxi_Main_Map_OSM.class, nextScreen());
		// Payment type 2 and status 2 ride on the approval; the card test later reads the trip's
		// stored fields back.
		trip.setPaymentType(2);
		trip.setStatus(2);
		CommunicationRequest approve = new CommunicationRequest();
		approve.setT(40);
		approve.setActivity(2);
		approve.setId("order1");
		approve.setMsisdn(PASSENGER);
		approve.setUsername(trip.getTaxi());
		approve.setPastTrips(new ArrayList<PastTrip>(Arrays.asList(trip)));
		send(approve);
		assertTrue(CommunicationRequest.isResponseValid(reply(40)));
		return trip;
	}

	@Test
	public void profileRefusesPasswordsThatDifferAndSavesWithThePhotoTaken() throws Exception {
		Taxi_Profile_Settings profile = open(screen(Taxi_Profile_Settings.class));
		assertEquals(PASSENGER, text(profile, R.id.ProfileSettingsPhoneNumber));
		type(profile, R.id.ProfileSettingsUsername, "Deniz Yildiz");
		type(profile, R.id.ProfileSettingsUserPassword, "9876");
		// The password is typed in the first box only, so saving is refused and the screen stays
		// open.
		press(profile, R.id.RegistrationBtnText);
		assertEquals(app.getString(R.string.login_passwords_must_match), notice());
		assertFalse(profile.isFinishing());

		// the camera writes into the upload folder, the crop hands the square picture back
		press(profile, R.id.ProfileSettingsPhotoButton);
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photoFile = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write tmp.jpg in the upload folder; the crop must then read that
		// same Uri.
		assertEquals(new File(PersistanceInterface.getInstance().getUploadImageFolder(), "tmp.jpg").getPath(), photoFile.getPath());
		// The camera result carries no data; the photo exists only in the file.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(photoFile, crop.getData());
		Bitmap photo = Bitmap.createBitmap(290, 290, Bitmap.Config.ARGB_8888);
		// The cropped picture comes back as a 290×290 bitmap in the data extra.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		type(profile, R.id.ProfileSettingsUserPasswordValidate, "9876");
		press(profile, R.id.RegistrationBtnText);
		assertTrue(profile.isFinishing());
		// Keeps the backend's own User object from its private users map; the wait below relies on
		// the backend changing this same object.
		final User saved = ReflectionHelpers.<Map<String, User>>getField(backend, "users").get(PASSENGER);
		// Waits for both the uploaded image id and the new name; the password is checked once both
		// are in.
		waitFor(() -> saved.getImageId() != null && "Deniz Yildiz".equals(saved.getNameSurname()));
		assertEquals("9876", saved.getPassword());
		assertEquals("Deniz Yildiz", app.getCurrentUser().getNameSurname());
	}

	@Test
	public void profileOfADriverKeepsItsTypeWhenSaved() throws Exception {
		User driver = app.getCurrentUser();
		// User type 1 with a plate makes the screen show the plate; saving must not change the
		// type.
		driver.setUserType(1);
		driver.setPlate("34 TX 909");
		app.setUser(driver);
		Taxi_Profile_Settings profile = open(screen(Taxi_Profile_Settings.class));
		assertEquals("34 TX 909", text(profile, R.id.ProfileSettingsDriverPlate));
		press(profile, R.id.RegistrationBtnText);
		assertTrue(profile.isFinishing());
		assertEquals(1, app.getCurrentUser().getUserType());
	}

	/** A past trip of the passenger's between two places, as the backend keeps it. */
	private static PastTrip pastTrip(double fromLat, double fromLon, double toLat, double toLon) {
		// Only start and end are set: no taxi, price or id.
		Route route = new Route();
		route.setStart(new DrametiaLocation(fromLat, fromLon));
		route.setEnd(new DrametiaLocation(toLat, toLon));
		PastTrip trip = new PastTrip();
		trip.setMsisdn(PASSENGER);
		trip.setRoute(route);
		return trip;
	}

	@Test
	public void pastTripsKeepTheBackendsOrderWhicheverAddressesComeFirst() throws Exception {
		// Added straight into the backend's list in this order; the screen must keep that order
		// whichever addresses resolve first.
		List<PastTrip> trips = ReflectionHelpers.getField(backend, "trips");
		trips.add(pastTrip(41.0057, 28.9768, 41.0256, 28.9742));
		trips.add(pastTrip(41.0107, 28.9680, 41.0370, 28.9850));
		// the newest trip, listed first, has its addresses only once the other trip's row is shown
		final CompletableFuture<Void> otherRowShown = new CompletableFuture<Void>().completeOnTimeout(null, 10, TimeUnit.SECONDS);
		PersistanceInterface.getInstance().setLocationService(new LocationServicesGoogle() {
			@Override
			public String findNameOfTheLocation(double latitude, double longitude, Context context) {
				// Only the second trip's start blocks, and exact == works because the same literal
				// is passed back; its row waits until the test has seen the other row.
				if (latitude == 41.0107) {
					otherRowShown.join();
				}
				return super.findNameOfTheLocation(latitude, longitude, context);
			}
		});
		Taxi_Menu_Past_Travel pastTrips = open(screen(Taxi_Menu_Past_Travel.class));
		final TableLayout table = (TableLayout) pastTrips.findViewById(R.id.TableLayout);
		// One row means the other trip was placed while the first listed trip was still held.
		waitFor(() -> table.getChildCount() == 1);
		otherRowShown.complete(null);
		waitFor(() -> table.getChildCount() == 2);
		// The second trip's two addresses come first and then the first trip's, so rows follow the
		// backend's order, not the order the lookups finished.
		assertEquals(Arrays.asList("Kalpakcilar Caddesi, 22", "Istiklal Caddesi, 1", "Divan Yolu Caddesi, 12",
				"Galata Kulesi Sokak, 8"), texts(table));
	}

	@Test
	public void pastTripsShowTheirAddressesAndATripIsRatedAndCommented() throws Exception {
		PastTrip trip = trip();
		// the driver's photo, as the driver's app uploads it
		FileUtils.sendImageToServer(TAXI, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		final User taxi = ReflectionHelpers.<Map<String, User>>getField(backend, "taxis").get(TAXI);
		waitFor(() -> taxi.getImageId() != null);
		Taxi_Menu_Past_Travel pastTrips = open(screen(Taxi_Menu_Past_Travel.class));
		final TableLayout table = (TableLayout) pastTrips.findViewById(R.id.TableLayout);
		waitFor(() -> table.getChildCount() == 1);
		List<String> addresses = Arrays.asList("Divan Yolu Caddesi, 12", "Galata Kulesi Sokak, 8");
		assertEquals(addresses, texts(table));

		press(pastTrips, R.id.PastTripRow);
		Taxi_Menu_Past_Travel_Detail detail = open(nextScreen());
		final View info = detail.findViewById(R.id.MenuPastTravelRelativeLayout);
		// The detail fills in over time; the first seven texts are read only once the driver's
		// name is there.
		waitFor(() -> texts(info).contains("Mehmet Yilmaz"));
		Route route = trip.getRoute();
		assertEquals(Arrays.asList("Mehmet Yilmaz", "34 TX 303", addresses.get(0), addresses.get(1), "12.5",
				route.getDistanceText(), route.getDurationText()), texts(info).subList(0, 7));
		final ImageView photo = (ImageView) detail.findViewById(R.id.MenuPastTravelDetailPhotoView);
		// The photo view starts with profile_photo and must be replaced by the downloaded picture.
		waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.profile_photo);

		// one star, by a key step of the bar
		RatingBar stars = (RatingBar) detail.findViewById(R.id.MenuPastTravelDetailRateBar);
		// One right-key step on the bar gives one star; the bar is then disabled, and the
		// backend's total for the taxi must read 25.
		stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		waitFor(() -> app.getString(R.string.menu_past_travel_detail_page_taxi_rated).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(stars.isEnabled());
		assertEquals(25, taxi.getTotalRate());

		press(detail, R.id.MenuPastTravelDetailMessageButton);
		type(detail, R.id.CancelCommentInput, "Kind driver");
		// The comment is sent by the panel's CancelTripButton; the backend keys comments by trip
		// id.
		press(detail, R.id.CancelTripButton);
		assertTrue(CommunicationRequest.isResponseValid(reply(44)));
		assertEquals("Kind driver", ReflectionHelpers.<Map<Long, String>>getField(backend, "comments").get(trip.getId()));
		// The info block stays visible after the comment is sent.
		assertEquals(View.VISIBLE, info.getVisibility());

		press(detail, R.id.MenuPastTravelDetailCallButton);
		// Calling dials tel:+ followed by the taxi's number.
		assertEquals("tel:+" + TAXI, nextScreen().getDataString());
	}

	@Test
	public void cardIsAddedOnlyWithTheTermsTickedThenEditedAndPaysATripInPayMode() throws Exception {
		Taxi_Menu_Credit_Card_List cards = open(screen(Taxi_Menu_Credit_Card_List.class));
		press(cards, R.id.MenuCreditCardListAddButton);
		Taxi_Menu_Credit_Card_Add add = open(nextScreen());
		type(add, R.id.MenuCreditCardAddCardShortName, "Work card");
		type(add, R.id.MenuCreditCardAddOwner, "TEST PASSENGER");
		type(add, R.id.MenuCreditCardAddCardNo, "4111-1111-1111-1111");
		((Spinner) add.findViewById(R.id.MenuCreditCardAddCardExpireMonth)).setSelection(2);
		((Spinner) add.findViewById(R.id.MenuCreditCardAddCardExpireYear)).setSelection(3);
		press(add, R.id.BtnMenuCreditCardAddSave);
		// Saving with the licence box unticked shows the licence error and keeps the screen open.
		assertEquals(app.getString(R.string.menu_credit_card_add_page_licence_error_message), notice());
		assertFalse(add.isFinishing());
		press(add, R.id.MenuCreditCardAddLicenceCheck);
		press(add, R.id.BtnMenuCreditCardAddSave);
		assertTrue(add.isFinishing());

		// the list reloads once the backend has the card
		final TableLayout table = (TableLayout) cards.findViewById(R.id.CreditCardTableLayout);
		// Closing the add screen reloads the list from the backend; one row is exactly the card
		// just saved.
		waitFor(() -> table.getChildCount() == 1);
		assertEquals(Arrays.asList("Work card"), texts(table));
		press(cards, R.id.CreditCardRow);
		Taxi_Menu_Credit_Card_Add edit = open(nextScreen());
		assertEquals("4111-1111-1111-1111", text(edit, R.id.MenuCreditCardAddCardNo));
		assertEquals("03", ((Spinner) edit.findViewById(R.id.MenuCreditCardAddCardExpireMonth)).getSelectedItem());
		assertEquals("2029", ((Spinner) edit.findViewById(R.id.MenuCreditCardAddCardExpireYear)).getSelectedItem());

		PastTrip trip = trip();
		// With MODE_PAY and the trip passed in, pressing a row opens the payment screen instead of
		// the editor.
		Taxi_Menu_Credit_Card_List pay = open(screen(Taxi_Menu_Credit_Card_List.class)
				.putExtra("mode", Taxi_Menu_Credit_Card_List.MODE_PAY).putExtra("pastTrip", trip));
		final TableLayout payTable = (TableLayout) pay.findViewById(R.id.CreditCardTableLayout);
		waitFor(() -> payTable.getChildCount() == 1);
		press(pay, R.id.CreditCardRow);
		Taxi_Menu_Credit_Card_Payment payment = open(nextScreen());
		assertEquals(Arrays.asList("Work card", "TEST PASSENGER", "4111-1111-1111-1111"),
				texts(payment.findViewById(R.id.CreditCardPaymentLayout)));
		// the gateway charges the stored card for that trip's order
		backend.markPaid("order1");
		press(payment, R.id.PaymentButton);
		// Paying finishes both the payment screen and the card list beneath it.
		assertTrue(payment.isFinishing() && pay.isFinishing());
		assertEquals("00|18|41|OK", reply(41));
		// The backend's first trip is the one trip() created; its private status and paymentType
		// fields must read 4 and 2.
		PastTrip paid = ReflectionHelpers.<List<PastTrip>>getField(backend, "trips").get(0);
		assertEquals(4, (int) ReflectionHelpers.<Integer>getField(paid, "status"));
		assertEquals(2, (int) ReflectionHelpers.<Integer>getField(paid, "paymentType"));
	}

	@Test
	public void cardGatewayPageOpensForTheTransaction() throws Exception {
		// The '&' in the transaction id must reach the gateway URL encoded as %26 in trans_id.
		Activity page = open(screen(Taxi_CreditCard_MilliKart.class).putExtra("transactionId", "gw1&x"));
		assertEquals("https://test.millikart.az:7444/ecomm2/ClientHandler?trans_id=gw1%26x",
				shadowOf((WebView) page.findViewById(R.id.millikartweb)).getLastLoadedUrl());
	}

	@Test
	public void languageSoundAndVibrationChoicesAreKept() throws Exception {
		Taxi_Menu_Language language = open(screen(Taxi_Menu_Language.class));
		press(language, R.id.LanguageLayoutAZ);
		Intent map = nextScreen();
		assertScreen(Taxi_Main_Map_OSM.class, map);
		// The language screen restarts the map with from set to its TAG, and switches the default
		// locale to az.
		assertEquals(Taxi_Menu_Language.TAG, map.getStringExtra("from"));
		assertEquals("az", Locale.getDefault().getLanguage());
		// The map is built from that intent to read its bottom texts in the new language, then
		// torn down at once with its scheduler stopped.
		ActivityController<Taxi_Main_Map_OSM> shown = Robolectric.buildActivity(Taxi_Main_Map_OSM.class, map).setup();
		List<String> points = texts(shown.get().findViewById(R.id.BottomLayout));
		shown.get().stopComingTaxiQueryScheduler();
		shown.pause().stop().destroy();
		assertEquals(Arrays.asList("Başlanğıc nöqtəsi", "Təyinat nöqtəsi"), points);
		EnhancedSharedPreferences preferences = EnhancedSharedPreferences.getPreferences(app);
		assertEquals("az", preferences.getString("language", null));

		Taxi_Menu_Settings settings = open(screen(Taxi_Menu_Settings.class));
		assertEquals(app.getString(R.string.menu_setting_sound_on), text(settings, R.id.MenuSettingsSoundText));
		press(settings, R.id.MenuSettingsSound);
		press(settings, R.id.MenuSettingsVibration);
		// One press each turns sound and vibration off; the reads default to true, so a missing
		// key fails too.
		assertFalse(preferences.getBoolean("soundStatus", true));
		assertFalse(preferences.getBoolean("vibrationStatus", true));
		// A new settings screen must read the stored choices back.
		Taxi_Menu_Settings again = open(screen(Taxi_Menu_Settings.class));
		assertEquals(app.getString(R.string.menu_setting_sound_off), text(again, R.id.MenuSettingsSoundText));
		assertEquals(app.getString(R.string.menu_setting_vibration_off), text(again, R.id.MenuSettingsVibrationText));
	}

	/** The images of the help pages the pager holds now. */
	private static Set<Integer> pages(ViewPager pager) {
		// ViewPager keeps only the pages next to the current one as children, so at item 0 the set
		// holds help1 and help2, not all five.
		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			shown.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		return shown;
	}

	@Test
	public void helpPagesSwipeAndAboutRowsMailOpenTheSiteAndCall() throws Exception {
		Taxi_Menu_Help help = open(screen(Taxi_Menu_Help.class));
		assertTrue(app.isHelpStatus());
		ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.help1, R.drawable.help2)), pages(pager));
		// After moving to item 4, the last image is among the children.
		pager.setCurrentItem(4);
		assertTrue(pages(pager).contains(R.drawable.help5));

		Taxi_Menu_About about = open(screen(Taxi_Menu_About.class));
		press(about, R.id.MenuMailLayout);
		Intent mail = nextScreen();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + app.getString(R.string.menu_about_mail_text), mail.getDataString());
		press(about, R.id.MenuWebLayout);
		Intent web = nextScreen();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(app.getString(R.string.menu_about_web_text), web.getDataString());
		press(about, R.id.MenuPhoneLayout3);
		Intent call = nextScreen();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The third phone row dials its number with a leading +.
		assertEquals("tel:+994500000003", call.getDataString());
	}

	@Test
	public void shareTellsTheBackendAndHandsTheTextOnAndTariffShowsTheBackendsText() throws Exception {
		Taxi_Menu_Share share = open(screen(Taxi_Menu_Share.class));
		type(share, R.id.MenuShareText, "Ride with me");
		press(share, R.id.ViberShareButton);
		Intent sent = nextScreen();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The text is handed to one messaging app's package, and the backend is told of the share,
		// so a t 65 reply must arrive.
		assertEquals("com.viber.voip", sent.getPackage());
		assertEquals("Ride with me", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(reply(65));

		Taxi_Menu_Tariff tariff = open(screen(Taxi_Menu_Tariff.class));
		// Opening the tariff screen records 27 as the last activity id.
		assertEquals(27, app.getLastActivityId());
		waitFor(() -> texts(tariff.findViewById(R.id.MenuTariffText)).size() == 1);
		// The text shown is exactly the message of the backend's t 67 reply.
		assertEquals(CommunicationRequest.getResponseMessage(reply(67)), text(tariff, R.id.MenuTariffText));
		assertTrue(text(tariff, R.id.MenuTariffText).startsWith("Minimum price 5.00."));
	}
}
