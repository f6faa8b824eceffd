/*
 * Drives the login, register, key-entry and login-retry screens through AppDriver's launch, open,
 * type and press helpers against a TaxiBackend started fresh for each test. Each test then checks
 * which screen a step starts and which notice it shows. Before each test, System.out is teed into
 * an in-memory inbox so that sms() can read back the texts the backend prints. After each test,
 * the socket, the backend and the console are undone in that order.
 */
package com.drametia.taxibu.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubs.start.AppDriver.launch;
import static stubs.start.AppDriver.nextScreen;
import static stubs.start.AppDriver.notice;
import static stubs.start.AppDriver.open;
import static stubs.start.AppDriver.press;
import static stubs.start.AppDriver.type;
import static stubs.start.AppDriver.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.EnhancedSharedPreferences;
import com.drametia.taxibu.passenger.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.TaxiBackend;

/** The start and account screens, driven as a user does, against the backend stand-in. */
@RunWith(TaxiTestRunner.class)
public class AccountScreensTest {

	/** Seed passengers of the backend stand-in: one with its key entered (password 1234), one without (5678). */
	private static final String PASSENGER = "5321112233", NEW_PASSENGER = "5321114455";

	/**
	 * Kept so the tee can still echo to the real console, and so tearDown can put it back; without
	 * that, later tests would keep writing into this test's inbox.
	 */
	private final PrintStream console = System.out;
	/**
	 * Grows for the whole test; sms() rescans all of it on every check.
	 */
	private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
	private TaxiBackend backend;
	private ApplicationGlobalData app;

	@Before
	public void startBackend() throws Exception {
		// the backend's SMS gateway writes to the console: it is this phone's inbox
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				inbox.write(b);
			}
		}, true));
		// Started again for every test, so each test begins from the backend's seed state;
		// pointAppHere comes before any screen is launched.
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		// the help pages were seen (Taxi_Login opens them otherwise)
		app.setHelpStatus(true);
	}

	@After
	public void stopBackend() throws Exception {
		// The socket is closed before the backend stops, so the next test's backend gets a new
		// connection.
		PocEngine.getInstance().closeWebSocketClient();
		backend.shutdown();
		System.setOut(console);
	}

	static void assertScreen(Class<?> screen, Intent intent) {
		// Compares the started intent's component class name with the screen class; an implicit
		// intent has no component, and getComponent() then throws a NullPointerException.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** The last SMS text of that kind ("key", "new password") sent to the number. */
	private String sms(String number, String kind) throws InterruptedException {
		// For number N and kind "key", this matches "[sms to 90N] your key is X" and captures X up
		// to the next whitespace; the 90 prefix is added here, so callers pass the number without
		// it.
		final Pattern pattern = Pattern.compile("\\[sms to 90" + number + "\\] your " + kind + " is (\\S+)");
		// A one-element array lets the lambda store the match, since a captured local cannot be
		// assigned.
		final String[] text = new String[1];
		waitFor(() -> {
			Matcher matcher = pattern.matcher(inbox.toString());
			// Runs to the last match, so a resent text of the same kind wins over the first one.
			while (matcher.find()) {
				text[0] = matcher.group(1);
			}
			return text[0] != null;
		});
		return text[0];
	}

	private void login(Activity screen, String number, String password) {
		type(screen, R.id.LoginUserPhone, number);
		type(screen, R.id.LoginUserPassword, password);
		press(screen, R.id.LoginBtnLogin);
	}

	private Taxi_Register registerScreen() throws Exception {
		press(open(launch()), R.id.LoginBtnRegister);
		return open(nextScreen());
	}

	private void register(Taxi_Register screen, String number) {
		type(screen, R.id.RegistrationUsername, "Deniz Can");
		type(screen, R.id.RegistrationUserPhone, number);
		type(screen, R.id.RegistrationUserPassword, "4321");
		type(screen, R.id.RegistrationUserPasswordValidate, "4321");
		// Both password fields match and the terms box is ticked, so between calls only the phone
		// number changes the outcome.
		press(screen, R.id.UseTermsCheck);
		press(screen, R.id.RegistrationBtnRegister);
	}

	@Test
	public void startOpensLoginForANewInstallAndLoginRetryForARememberedNumber() throws Exception {
		// A fresh install has no remembered number and goes to Taxi_Login; storing login_msisdn in
		// the preferences is enough to switch start to Taxi_Login_Retry, which gets
		// showNetworkError false while online.
		assertScreen(Taxi_Login.class, launch());
		EnhancedSharedPreferences.getPreferences(app).edit().putString("login_msisdn", PASSENGER).commit();
		Intent retry = launch();
		assertScreen(Taxi_Login_Retry.class, retry);
		assertFalse(retry.getBooleanExtra("showNetworkError", true));
	}

	@Test
	public void registerRefusesAnExistingNumberAndANewAccountIsAskedForItsKeyAtEachStart() throws Exception {
		Taxi_Register register = registerScreen();
		press(register, R.id.UseTermsText);
		Activity terms = open(nextScreen());
		assertEquals(app.getString(R.string.use_terms_content), ((TextView) terms.findViewById(R.id.UseTermsText1)).getText().toString());

		// PASSENGER already exists in the backend, so this attempt must fail; only the phone field
		// is then changed and the same form is submitted again.
		register(register, PASSENGER);
		assertEquals(app.getString(R.string.registration_user_already_exists), notice());
		type(register, R.id.RegistrationUserPhone, "5559876543");
		press(register, R.id.RegistrationBtnRegister);
		assertScreen(Taxi_Login_Enter_Key.class, nextScreen());
		// Registration must start exactly one screen, with nothing queued after the key screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Until its key is entered, the new account is sent back to key entry at every launch;
		// with no active network, start goes to retry instead, and opening it shows the connection
		// error.
		assertScreen(Taxi_Login_Enter_Key.class, launch());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent offline = launch();
		assertScreen(Taxi_Login_Retry.class, offline);
		open(offline);
		assertEquals(app.getString(R.string.app_connection_error), notice());
	}

	@Test
	public void aWrongKeySaysSoAResendIsThrottledAndTheRightKeyOpensTheMap() throws Exception {
		register(registerScreen(), "5559876543");
		Taxi_Login_Enter_Key key = open(nextScreen());
		// Not the key the backend texted, so it is refused.
		type(key, R.id.EnterKeyText, "99999");
		press(key, R.id.EnterKeyButton);
		assertEquals(app.getString(R.string.enter_key_incorrect), notice());

		press(key, R.id.ResendPassword);
		assertEquals(app.getString(R.string.enter_sms_resent_check_inbox), notice());
		// the resend's reply starts the ten minutes
		waitFor(() -> app.getSendSMSKeyTime() > 0 || app.getForgotPasswordTime() > 0);
		// A second resend inside the window is refused with the already-sent notice.
		press(key, R.id.ResendPassword);
		assertEquals(app.getString(R.string.login_forgot_sms_already_sent), notice());

		// The real key is read from the console inbox; after entering it, the map opens and later
		// launches go straight to the map.
		type(key, R.id.EnterKeyText, sms("5559876543", "key"));
		press(key, R.id.EnterKeyButton);
		assertScreen(Taxi_Main_Map_OSM.class, nextScreen());
		assertScreen(Taxi_Main_Map_OSM.class, launch());
	}

	@Test
	public void loginOpensTheMapAWrongPasswordSaysSoAndForgotPasswordTextsANewOne() throws Exception {
		Taxi_Login login = open(launch());
		login(login, PASSENGER, "9999");
		assertEquals(app.getString(R.string.login_failed), notice());

		type(login, R.id.LoginUserPhone, PASSENGER);
		press(login, R.id.ForgetPasswordBtn);
		assertEquals(app.getString(R.string.login_password_sent_check_inbox), notice());
		// The new password exists only in the SMS, so the successful login below shows that the
		// backend changed it.
		String password = sms(PASSENGER, "new password");
		// Waits until the reply has stored its time, so the second press is checked against it
		// instead of racing the reply.
		waitFor(() -> app.getForgotPasswordTime() > 0);
		press(login, R.id.ForgetPasswordBtn);
		assertEquals(app.getString(R.string.login_forgot_sms_already_sent), notice());

		login(login, PASSENGER, password);
		assertScreen(Taxi_Main_Map_OSM.class, nextScreen());
	}

	@Test
	public void loginSaysWhenAFieldIsEmptyAndAsksAnAccountWithoutItsKeyForTheKey() throws Exception {
		Taxi_Login login = open(launch());
		// An empty password is refused on the screen; NEW_PASSENGER has no key entered, so the
		// right password leads to key entry rather than the map.
		login(login, NEW_PASSENGER, "");
		assertEquals(app.getString(R.string.login_fill_all_fields), notice());
		login(login, NEW_PASSENGER, "5678");
		assertScreen(Taxi_Login_Enter_Key.class, nextScreen());
	}

	@Test
	public void aStoredAccountWithoutItsKeyThatTheBackendNoLongerKnowsIsShownTheLoginForm() throws Exception {
		// The start intent is taken before any user is stored; the account set afterwards is
		// unknown to the backend, so opening the screen shows server_error and a normal login
		// still works.
		Intent start = launch();
		User user = new User();
		user.setMsisdn("905559876543");
		app.setUser(user);
		Taxi_Login login = open(start);
		assertEquals(app.getString(R.string.server_error), notice());
		login(login, PASSENGER, "1234");
		assertScreen(Taxi_Main_Map_OSM.class, nextScreen());
	}

	@Test
	public void loginRetryLogsTheRememberedNumberInOrNotYouForgetsIt() throws Exception {
		User user = new User();
		user.setMsisdn("90" + PASSENGER);
		app.setUser(user);
		// as the map's logout does
		app.logoutUser(2);
		Taxi_Login_Retry retry = open(launch());
		// The stored msisdn carries the 90 prefix, but the field shows the number without it.
		assertEquals(PASSENGER, ((TextView) retry.findViewById(R.id.LoginUserPhone)).getText().toString());
		type(retry, R.id.LoginUserPassword, "9999");
		press(retry, R.id.LoginBtnRetry);
		assertEquals(app.getString(R.string.login_failed), notice());
		type(retry, R.id.LoginUserPassword, "1234");
		((TextView) retry.findViewById(R.id.LoginUserPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertScreen(Taxi_Main_Map_OSM.class, nextScreen());

		// started offline, the stored passenger is asked again; back online, "not you" lets another log in
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so it can be put back below; a null network left in place would keep later
		// launches offline.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Taxi_Login_Retry offline = open(launch());
		assertEquals(app.getString(R.string.app_connection_error), notice());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		press(offline, R.id.LoginBtnRetryNotYou);
		login(open(nextScreen()), NEW_PASSENGER, "5678");
		assertScreen(Taxi_Login_Enter_Key.class, nextScreen());
	}
}
