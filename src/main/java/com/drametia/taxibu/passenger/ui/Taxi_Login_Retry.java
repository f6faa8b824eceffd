/*
 * Login screen for a returning passenger. It shows the remembered country code and number, takes
 * the password, and sends a login request whose reply comes back through setAsycReturn on this
 * screen. The screen's two buttons are disabled while a request is under way and enabled again
 * when a failure dialog is closed. An accepted passenger reply stores the user, starts loading the
 * user's picture, and opens either the map or the key entry screen, depending on the key status.
 */
package com.drametia.taxibu.passenger.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.InitialKey;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.EnhancedSharedPreferences;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.util.ArrayList;

/**
 * Logs in again with the remembered number (after a logout, or from the splash when offline or
 * with no stored user), or forgets the number and opens Taxi_Login.
 */
public class Taxi_Login_Retry extends Taxi_Main_ActivityUI {

	public static final String TAG = "Taxi_Login_Retry";
	/**
	 * The last instance created, set in onCreate. It is static, so it outlives the screen until
	 * another instance replaces it.
	 */
	private static Taxi_Login_Retry me;
	private EditText loginUserCountryCode;
	private EditText passwordText;

	/**
	 * Null until the first onCreate.
	 */
	public static Taxi_Login_Retry getInstance(){
		return me;
	}

	public Taxi_Login_Retry() {
		// The same 25 is sent as the login request's activity, so the reply comes back here.
		super(Constants.ACTIVITY_LOGIN_RETRY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		if (Build.VERSION.SDK_INT >= 14) {
			getActionBar().hide();
		}
		setContentView(R.layout.taxi_member_login_retry);
		loginUserCountryCode = (EditText) findViewById(R.id.LoginUserCountryCode);
		// Falls back to the country the user is in when no code was remembered.
		String countryCode = EnhancedSharedPreferences.getPreferences(this).getString("login_countryCode", getUserCountryMCC());
		// Stored without the plus sign; btnLoginRetryClick strips it again before sending.
		loginUserCountryCode.setText("+" + countryCode);
		((EditText) findViewById(R.id.LoginUserPhone)).setText(getLoginMsisdn());
		passwordText = (EditText) findViewById(R.id.LoginUserPassword);
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard sends the login. Returning false lets the default Done
				// handling still run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnLoginRetryClick(v);
				}
				return false;
			}
		});
		// These two buttons are the ones setEnabledButtons(boolean) turns off and on during a
		// request.
		ArrayList<View> enableViews = new ArrayList<View>();
		enableViews.add(findViewById(R.id.LoginBtnRetry));
		enableViews.add(findViewById(R.id.LoginBtnRetryNotYou));
		setEnabledButtons(enableViews);
		if (getIntent().getBooleanExtra("showNetworkError", false)) {
			showNotification(getString(R.string.app_connection_error));
		}
		passwordText.requestFocus();
	}

	public void btnLoginRetryClick(View view) {
		try {
			// The buttons are disabled first. Every failure notification below passes true, so
			// they come back when the dialog is closed.
			setEnabledButtons(false);
			String countryCode = loginUserCountryCode.getText().toString();
			// The number comes from the stored login, not from the phone field on screen.
			String msisdn = getLoginMsisdn();
			String password = passwordText.getText().toString();
			if (!TaxiUtils.isNetworkConnected(getApplicationContext())) {
				showNotification(getString(R.string.app_connection_error), true);
			} else if (isStringEmpty(msisdn) || isStringEmpty(password) || isStringEmpty(countryCode)) {
				showNotification(getString(R.string.login_fill_all_fields), true);
			} else {
				// "+90" becomes "90" here, before it is joined with the number.
				if (countryCode.startsWith("+")) {
					countryCode = countryCode.substring(1);
				}
				CommunicationRequest communicationRequest = new CommunicationRequest();
				communicationRequest.setMsisdn(TaxiUtils.getMsisdnWithCountryCode(countryCode, msisdn));
				communicationRequest.setPassword(password);
				communicationRequest.setT(CommunicationRequest.COMM_LOGIN);
				communicationRequest.setActivity(Constants.ACTIVITY_LOGIN_RETRY);
				new CommunicationChannelSyncTask().executeCommunicationRequest(communicationRequest);
				// The wait dialog is closed in setAsycReturn when the login reply arrives.
				wheelingProcessShow(getString(R.string.sending));
			}
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error), true);
			TaxiLogger.logError(getApplicationContext(), TAG, "Login error ", e);
		} catch (Exception e) {
			showNotification(getString(R.string.error), true);
			TaxiLogger.logError(getApplicationContext(), TAG, "Login error ", e);
		}
	}

	/**
	 * Forgets the remembered number, the stored passenger and its key flag, and opens the plain login.
	 */
	public void btnLoginRetryNotYouClick(View view) {
		setLoginMsisdn(null, null);
		setUser(null);
		getApplicationGlobalData().deleteKeyEnteredBefore();
		Intent intent = new Intent(getApplicationContext(), Taxi_Login.class);
		startActivity(intent);
		// finish removes this screen, so back from Taxi_Login does not return here.
		finish();
	}

	@Override
	public void setAsycReturn(final int requestType, final String returnValue) {
		// The reply may arrive on another thread, so every dialog and screen change is posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only login replies are handled. Anything else is ignored, and the wait
					// dialog stays open.
					if (requestType != CommunicationRequest.COMM_LOGIN) {
						return;
					}
					wheelingProcessStop();
					// As Taxi_Login's reply 8: only a passenger that is not deleted gets in.
					User user = CommunicationRequest.isResponseValid(returnValue)
							? new Gson().fromJson(CommunicationRequest.getResponseMessage(returnValue), User.class) : null;
					// Deletion is checked before the type, so a deleted account gets its own
					// message whatever its type.
					if (user != null && user.isDeleted()) {
						showNotification(getString(R.string.user_deleted), true);
					} else if (user == null || user.getUserType() != User.USER_TYPE_PASSENGER) {
						showNotification(getString(R.string.login_failed), true);
					} else {
						// For a different passenger from the one stored, the saved state is
						// deleted and loaded again before the new user is set, so the earlier
						// passenger's state is cleared first.
						if (getCurrentUser() != null && !getCurrentUser().getMsisdn().equals(user.getMsisdn())) {
							getApplicationGlobalData().deleteState();
							getApplicationGlobalData().loadState();
						}
						setUser(user);
						// This comes after setUser because loadImageFromServer reads the current
						// user.
						loadImageFromServer();
						// Only a confirmed key records the key as entered and goes straight to the
						// map. Otherwise Taxi_Login_Enter_Key opens on top of this screen.
						if (user.getInitialKeyStatus() == InitialKey.CONFIRMED) {
							getApplicationGlobalData().setKeyEnteredBefore(true);
							startMainActivity();
						} else {
							startActivity(new Intent(getApplicationContext(), Taxi_Login_Enter_Key.class));
						}
					}
				} catch (Throwable t) {
					// Any failure while handling the reply, parse errors included, ends as a login
					// failure, with the buttons enabled again when the dialog closes.
					Log.e(TAG, "Error after response ", t);
					showNotification(getString(R.string.login_failed), true);
				}
			}
		});
	}
}
