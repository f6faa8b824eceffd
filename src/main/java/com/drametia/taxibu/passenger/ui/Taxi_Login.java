/*
 * Drives the passenger login screen. On create or restart it either shows the phone-and-password
 * form, or, when a user is already stored in the global data and the network is up, asks the
 * server about that user's key and moves on. Button handlers and the password field's Done action
 * build CommunicationRequest objects and hand them to CommunicationChannelSyncTask. Server replies
 * come back through setAsycReturn, keyed by request type: a successful login stores the user and
 * opens the main screen or the key entry screen, while the forgot-password reply stamps a time
 * that throttles the next request. A static reference to the live instance lets other code reach
 * this screen.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.InitialKey;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTaskSender;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public class Taxi_Login extends Taxi_Main_ActivityUI {

	public static final String TAG="Taxi_Login";
	private Button btnLogin;
	private Button btnRegister;
	private Button btnForgetPassword;
	/**
	 * Set in onCreate and startApp, and returned by getInstance; onDestroy clears it only when it
	 * still points at the instance being destroyed.
	 */
	private static Taxi_Login me;
	private EditText loginUserCountryCode;
	private MediaPlayer mp;
	/**
	 * Phone number field, which init fills from the stored login number.
	 */
	EditText msisdnView;

	/**
	 * Minimum gap in milliseconds between forgot-password requests: 600 * 1000 = 600000 ms,
	 * compared with the time since the last stamped reply.
	 */
	private static long FORGOT_PASSWORD_TIME_INTERVAL = 600 * 1000;//10*60 secs

	/**
	 * Returns the most recently created login screen, or null before the first onCreate and once
	 * that screen is destroyed.
	 */
	public static Taxi_Login getInstance(){
		return me;
	}

	public Taxi_Login() {
		super(Constants.ACTIVITY_LOGIN);
	}

	/**
	 * Records this instance, loads the click sound used by the Done action and the register
	 * button, and resets the download-dialog flag that onResume reads. Without a network it shows
	 * the error and the plain form; otherwise startApp chooses between the form and an automatic
	 * sign-in. Any throwable is only logged.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{

			me =this;
			mp = MediaPlayer.create(this, R.raw.click);
			isDownloadDialogShown =false;

			// The action bar is hidden only on API level 14 and above.
			if (Build.VERSION.SDK_INT >= 14) {
				getActionBar().hide();
			}

			if(!TaxiUtils.isNetworkConnected(getApplicationContext())){
				showNotification(getString(R.string.app_connection_error));
				init();
			}else{
				startApp();
			}
		}catch(Throwable t){
			Log.e(TAG,"Login cannot be initiated ",t);
		}
	}

	/**
	 * Switches the app's resource locale to the given language code and stores the language and
	 * country through setLanguageCountryInMemory. It then tells the current login instance that
	 * the configuration changed. With no network it only shows the connection error and changes
	 * nothing.
	 */
	public void changeLanguage(String lang){
		if(!TaxiUtils.isNetworkConnected(getApplicationContext())){
			showNotification(getString(R.string.app_connection_error));
		}else{
			Locale myLocale = new Locale(lang);
			Resources res = getBaseContext().getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();

			conf.locale = myLocale;
			res.updateConfiguration(conf, dm);
			setLanguageCountryInMemory();
			Taxi_Login.getInstance().onConfigurationChanged(conf);
		}
	}

	/**
	 * Runs startApp again each time the activity comes back from being stopped, so the stored user
	 * and key state are checked again.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		startApp();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The version check runs only while its dialog has not been shown and the build is not a
		// test build. Otherwise the code checks Google Play services and, for an error the user
		// can fix, shows the error dialog with request code 1.
		if((!isDownloadDialogShown) && (!POCConstants.TEST_APK)){	
			checkAndDownloadNewVersion();
		}else{
			//if google play services is disabled or updated, BEGIN
			int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, this, 1);
				if(dialog!=null){
					dialog.show();
				}
			}
			//if google play services is disabled or updated, END
		}
	}

	/**
	 * Chooses the first screen. No stored user or no network leads to the login form through init;
	 * a stored user with a network goes to checkKeyEntered, which asks the server.
	 * setLanguageCountryInMemory runs before the choice either way.
	 */
	private void startApp() {
		try{
			me =this;
			User user = getApplicationGlobalData().getCurrentUser();
			setLanguageCountryInMemory();
			if(user==null){
				Log.e(TAG,"user not found in globaldata");
				init();
			}else{
				if(!TaxiUtils.isNetworkConnected(getApplicationContext())){
					showNotification(getString(R.string.app_connection_error));
					init();
				}else{
					checkKeyEntered();
				}
			}
		}catch (Exception e) {
			Log.e("","Error",e);
		}
	}

	/**
	 * Builds the login form: inflates the layout, fills the country code as '+' plus the MCC
	 * country code, and registers the three buttons with setEnabledButtons. Every path that ends
	 * on the form calls this, including failed replies, so the stored number is read again each
	 * time.
	 */
	private void init(){
		setContentView(R.layout.taxi_member_login);
		btnLogin = (Button) findViewById(R.id.LoginBtnLogin);
		btnRegister = (Button) findViewById(R.id.LoginBtnRegister);
		btnForgetPassword = (Button) findViewById(R.id.ForgetPasswordBtn);
		loginUserCountryCode = (EditText) findViewById(R.id.LoginUserCountryCode);
		String countryCodeMcc = getUserCountryMCC();
		loginUserCountryCode.setText("+"+countryCodeMcc);
		ArrayList<View> enableViews = new ArrayList<View>();
		enableViews.add(btnLogin);
		enableViews.add(btnRegister);
		enableViews.add(btnForgetPassword);
		setEnabledButtons(enableViews);

		String msisdn = getLoginMsisdn();
		msisdnView = (EditText) findViewById(R.id.LoginUserPhone);
		if(msisdn!=null){
			// The stored number may carry the country code, which is cut off so the field holds
			// only the local part. With MCC 90 and stored '+905551234', '+90' matches and
			// substring(3) leaves '5551234'.
			if(msisdn.startsWith("+"+countryCodeMcc)){
				msisdn = msisdn.substring(countryCodeMcc.length()+1);
			}
			msisdnView.setText(msisdn);
		}
		EditText passwordText = (EditText) findViewById(R.id.LoginUserPassword);
		// Pressing Done in the password field plays the click sound, vibrates for 100 ms and calls
		// login, the same as the login button.
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try{
						mp.start();
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(100);
						login();
					}catch(Throwable t){
						Log.e(TAG,t.getMessage(),t);
					}
				}
				// Returning false lets the default Done handling still run.
				return false;
			}
		});

		// The help screen opens while the help status is false; its result comes back under
		// request code 1.
		if(!getApplicationGlobalData().isHelpStatus()){
			Log.e(TAG,"Help status false, starting help");
			Intent myIntent = new Intent(getApplicationContext(), Taxi_Menu_Help.class);
			this.startActivityForResult(myIntent, 1);
		}else{
			Log.e(TAG,"Help status true, not starting help");
		}

		msisdnView.requestFocus();
	}

	/**
	 * Sends a forgot-password request for the typed number, at most once per
	 * FORGOT_PASSWORD_TIME_INTERVAL. The time is stamped when the reply reaches setAsycReturn, not
	 * when the request is sent. Example: a reply stamped at 1000000 ms and a click at 1300000 ms
	 * gives 300000 < 600000, so only the already-sent notice appears.
	 */
	public void btnForgotPasswordClick(View view){
		try {
			setEnabledButtons(false);
			if (!TaxiUtils.isNetworkConnected(getApplicationContext())) {
				showNotification(getString(R.string.app_connection_error), true);
			} else {
				long forgotPasswordTime = getApplicationGlobalData().getForgotPasswordTime();
				if((System.currentTimeMillis() - forgotPasswordTime) < FORGOT_PASSWORD_TIME_INTERVAL){
					showNotification(getString(R.string.login_forgot_sms_already_sent), true);
					return;
				}
				EditText phoneNumberTxt = (EditText) findViewById(R.id.LoginUserPhone);
				String countryCode = loginUserCountryCode.getText().toString();
				String msisdn = phoneNumberTxt.getText().toString();
				if (isStringEmpty(msisdn) || isStringEmpty(countryCode)) {
					showNotification(getString(R.string.login_fill_msisdn), true);
				} else {
					// The field shows the code with a leading '+', so the sign is stripped before
					// TaxiUtils.getMsisdnWithCountryCode joins code and number.
					if(countryCode.startsWith("+")){
						countryCode = countryCode.substring(1);
					}
					msisdn = TaxiUtils.getMsisdnWithCountryCode(countryCode, msisdn);
					//forgot password request
					CommunicationRequest communicationRequest = new CommunicationRequest();
					communicationRequest.setMsisdn(msisdn);
					communicationRequest.setT(CommunicationRequest.COMM_FORGOT_PASSWORD);
					communicationRequest.setActivity(Constants.ACTIVITY_LOGIN);
					CommunicationChannelSyncTask communicationChannelTask = new CommunicationChannelSyncTask();
					communicationChannelTask.executeCommunicationRequest(communicationRequest);
					showNotification(getString(R.string.login_password_sent_check_inbox),true);
				}
			}
		}catch(ConnectionNotFoundException e){
			showNotification(getString(R.string.app_connection_error),true);
			TaxiLogger.logError(getApplicationContext(), TAG, e);
		}catch(Exception e){
			showNotification(getString(R.string.error),true);
			TaxiLogger.logError(getApplicationContext(), TAG, e);
		}
	}

	/**
	 * Checks the form, stores the entered login number and sends a COMM_LOGIN request with the
	 * full number and password. The buttons are disabled and a progress spinner is shown;
	 * setAsycReturn stops the spinner when the reply arrives. Empty fields or no network only show
	 * a notice. ConnectionNotFoundException gets the connection message and any other exception a
	 * generic error, and both are logged.
	 */
	private void login(){
		try {
			setEnabledButtons(false);
			if (!TaxiUtils.isNetworkConnected(getApplicationContext())) {
				showNotification(getString(R.string.app_connection_error), true);
			} else {
				EditText phoneNumberTxt = (EditText) findViewById(R.id.LoginUserPhone);
				EditText passwordTxt = (EditText) findViewById(R.id.LoginUserPassword);
				String msisdn = phoneNumberTxt.getText().toString();
				String password = passwordTxt.getText().toString();
				String countryCode = loginUserCountryCode.getText().toString();
				if (isStringEmpty(msisdn) || isStringEmpty(password) || isStringEmpty(countryCode)) {
					showNotification(getString(R.string.login_fill_all_fields), true);
				} else {
					if(countryCode.startsWith("+")){
						countryCode = countryCode.substring(1);
					}
					// Stored from the separate code and local part, before the two are joined for
					// the request.
					setLoginMsisdn(countryCode, msisdn);
					msisdn = TaxiUtils.getMsisdnWithCountryCode(countryCode, msisdn);
					//login
					CommunicationRequest communicationRequest = new CommunicationRequest();
					communicationRequest.setMsisdn(msisdn);
					communicationRequest.setPassword(password);
					communicationRequest.setT(CommunicationRequest.COMM_LOGIN);
					communicationRequest.setActivity(Constants.ACTIVITY_LOGIN);
					CommunicationChannelSyncTask communicationChannelTask = new CommunicationChannelSyncTask();
					communicationChannelTask.executeCommunicationRequest(communicationRequest);
					this.wheelingProcessShow(getString(R.string.sending));
				}
			}
		}catch(ConnectionNotFoundException e){
			showNotification(getString(R.string.app_connection_error),true);
			TaxiLogger.logError(getApplicationContext(),TAG, "Login error ", e);
		}catch(Exception e){
			showNotification(getString(R.string.error),true);
			TaxiLogger.logError(getApplicationContext(),TAG, "Login error ", e);
		}
	}

	public void btnLoginClick(View view) {
		login();
	}

	/**
	 * Opens the registration screen with the click sound and a 100 ms vibration; the finally block
	 * re-enables the buttons whether or not the screen opened.
	 */
	public void btnLoginRegistrationClick(View view) {
		try{
			setEnabledButtons(false);
			mp.start();
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
			Intent myIntent = new Intent(getApplicationContext(), Taxi_Register.class);
			this.startActivityForResult(myIntent, 1);
		}catch(Throwable t){
			Log.e(TAG,"Register window cannot be opened",t);
		}finally{
			setEnabledButtons(true);
		}
	}

	/**
	 * Handles server replies by request type inside runOnUiThread, so view and dialog work runs on
	 * the main thread whichever thread delivers the reply. A throwable while handling is logged
	 * and shown as a login failure. Request types with no case here are ignored.
	 */
	@Override
	public void setAsycReturn(final int requestType, final String returnValue) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					User user = null;
					switch(requestType){
					case CommunicationRequest.COMM_LOGIN:{
						wheelingProcessStop();
						if (CommunicationRequest.isResponseValid(returnValue)) {
							String responseMessage = CommunicationRequest.getResponseMessage(returnValue);
							Gson gson = new Gson();
							Type fooType = new TypeToken<User>() {}.getType();
							user = gson.fromJson(responseMessage,fooType);
							// A deleted account stops here, and the user is not stored.
							if(user.isDeleted()){
								showNotification(getString(R.string.user_deleted));
								break;
							}
							// Only passenger accounts are accepted. If a different number was
							// signed in before, its saved state is deleted and reloaded, so
							// nothing carries over to the new user.
							if(user.getUserType()==User.USER_TYPE_PASSENGER){
								if(getApplicationGlobalData().getCurrentUser()!=null && !getApplicationGlobalData().getCurrentUser().getMsisdn().equals(user.getMsisdn())){
									getApplicationGlobalData().deleteState();
									getApplicationGlobalData().loadState();
								}
								getApplicationGlobalData().setUser(user);
								loadImageFromServer();
								// A confirmed initial key records that the key was entered and
								// goes straight to the main screen; any other status opens the key
								// entry screen.
								if(user.getInitialKeyStatus()==InitialKey.CONFIRMED){
									getApplicationGlobalData().setKeyEnteredBefore(true);
									startMainActivity();
								}else{
									Intent myIntent = new Intent(getApplicationContext(), Taxi_Login_Enter_Key.class);
									Taxi_Login.this.startActivityForResult(myIntent, 1);
								}
							}else{
								// A non-passenger account is rejected and the stored login number
								// cleared.
								showNotification(getString(R.string.login_failed));
								setLoginMsisdn(null,null);
							}
						} else {
							// An invalid reply also rebuilds the form before the stored number is
							// cleared.
							showNotification(getString(R.string.login_failed));
							init();
							setLoginMsisdn(null,null);
						}
						break;					
					}           	
					case CommunicationRequest.COMM_CHECK_KEY_ENTERED:{
						if (CommunicationRequest.isResponseValid(returnValue)) {
							//new User online
							CommunicationChannelSyncTaskSender.ping(getCurrentUser().getMsisdn());
							String responseMessage = CommunicationRequest.getResponseMessage(returnValue);
							// "1" goes straight to the main screen. Any other valid reply asks for
							// the key. An invalid reply shows the login form, as in case 16.
							if("1".equals(responseMessage)){
								getApplicationGlobalData().setKeyEnteredBefore(true);
								startMainActivity();
							}else{
								Intent myIntent = new Intent(getApplicationContext(), Taxi_Login_Enter_Key.class);
								Taxi_Login.this.startActivityForResult(myIntent, 1);
							}
						} else {
							showNotification(getString(R.string.server_error));
							init();
						}
						break;					
					}        
					// Parses the fresh user record, replaces the stored user, pings, reloads the
					// image and opens the main screen; an invalid reply falls back to the form.
					case CommunicationRequest.COMM_GET_USER_DETAILS:{
						if (CommunicationRequest.isResponseValid(returnValue)) {
							String responseMessage = CommunicationRequest.getResponseMessage(returnValue);
							Gson gson = new Gson();
							Type fooType = new TypeToken<User>() {}.getType();
							user = gson.fromJson(responseMessage,fooType);
							getApplicationGlobalData().setUser(user);
							//online tagged
							CommunicationChannelSyncTaskSender.ping(getCurrentUser().getMsisdn());
							loadImageFromServer();
							startMainActivity();
						} else {
							showNotification(getString(R.string.server_error));
							init();
						}
						break;                                               
					}                                               
					// Stamps the time of the forgot-password reply, valid or not, for the check in
					// btnForgotPasswordClick.
					case CommunicationRequest.COMM_FORGOT_PASSWORD: {
						getApplicationGlobalData().setForgotPasswordTime(System.currentTimeMillis());
						break;                   
					}                                
					}                         
				}catch (Throwable t) {
					Log.e(TAG,"Error after response ",t);
					showNotification(getString(R.string.login_failed));
				}
			}
		});
	}

	/**
	 * Picks the sign-in path for a stored user. If the key was entered before, it requests the
	 * user details, pings and opens the main screen at once without waiting for the reply.
	 * Otherwise it asks the server whether the key was entered and leaves the decision to
	 * setAsycReturn. Any exception shows a notice and falls back to the login form.
	 */
	private void checkKeyEntered() {
		try {
			boolean isKeyEntered = getApplicationGlobalData().isKeyEnteredBefore();
			if (isKeyEntered) {
				Log.e(TAG, "COMM_GET_USER_DETAILS");
				CommunicationRequest communicationRequest = new CommunicationRequest();
				communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
				communicationRequest.setT(CommunicationRequest.COMM_GET_USER_DETAILS);
				communicationRequest.setActivity(Constants.ACTIVITY_NETWORK);
				CommunicationChannelSyncTask communicationChannelTask = new CommunicationChannelSyncTask();
				communicationChannelTask.executeCommunicationRequest(communicationRequest);
				//online tagged
				CommunicationChannelSyncTaskSender.ping(getCurrentUser().getMsisdn());
				loadImageFromServer();
				startMainActivity();
			} else {
				CommunicationRequest communicationRequest = new CommunicationRequest();
				communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
				communicationRequest.setT(CommunicationRequest.COMM_CHECK_KEY_ENTERED);
				communicationRequest.setActivity(Constants.ACTIVITY_LOGIN);
				CommunicationChannelSyncTask communicationChannelTask = new CommunicationChannelSyncTask();
				communicationChannelTask.executeCommunicationRequest(communicationRequest);
			}
		} catch(ConnectionNotFoundException e){
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), TAG, e);
			init();
		}  catch(Exception e){
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), TAG, e);
			init();
		}
	}

	/**
	 * Releases the click sound and clears the static reference only if it still points here, so a
	 * newer login instance stays reachable.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.release();
		}
		if (me == this) {
			me = null;
		}
	}

	/**
	 * Back sends the user to the home screen and closes this screen instead of returning to an
	 * earlier one.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
