/*
 * Runs the startup screen: it starts the response service, then a background task works out the
 * user's country from the last known location and, when a user is stored, sends a user-details
 * request. If no request went out, it routes at once; otherwise it waits for the reply in
 * setAsycReturn, with a 10-second timer as a fallback. The reply stores the user and the
 * key-confirmed flag, cancels the timer and routes. checkKeyEntered picks the next screen: login,
 * login retry, key entry or main. The timer field and the static instance are shared across these
 * paths.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.InitialKey;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTaskSender;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLocationListener;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.lang.reflect.Type;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Taxi_Splash_Screen extends Taxi_Main_ActivityUI {
	
	public static final String TAG = "Taxi_Splash";	
	/**
	 * Passes the splash activity id to the base class; the same constant is put on the
	 * user-details request.
	 */
	public Taxi_Splash_Screen(){
		super(Constants.ACTIVITY_SPLASH_SCREEN);
	}
	
	/**
	 * Set only when the request was sent; setAsycReturn checks it for null because the reply can
	 * come before the timer exists.
	 */
	private ScheduledExecutorService wheelingProcessTimeoutScheduler;
	
	// Falls back to the local check if the user details response does not arrive in time.
	private void startResponseTimeoutScheduler() {

		wheelingProcessTimeoutScheduler = Executors.newSingleThreadScheduledExecutor();
		// The task runs once after 10 seconds on the executor thread, so the routing and finish
		// are posted to the UI thread.
		wheelingProcessTimeoutScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							Log.e(TAG, "wheelingProcessDialogScheduler timerDelayRemoveDialog");
							checkKeyEntered();
							finish();
						} catch (Throwable e) {
							Log.e(TAG, "wheelingProcessDialogScheduler scheduler error ",e);
						}
					}
				});
				// Stops the single-thread executor once its one task has posted its work; the
				// posted Runnable still runs on the UI thread.
				wheelingProcessTimeoutScheduler.shutdown();
			}
		}, 10, TimeUnit.SECONDS);

	}

	/**
	 * Holds the most recently created instance; getInstance returns null until the first onCreate.
	 */
	private static Taxi_Splash_Screen me;
	
	public static Taxi_Splash_Screen getInstance(){
		return me;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.taxi_splash_screen);
		((LinearLayout)findViewById(R.id.llSplashScreen)).setBackgroundResource( R.drawable.splash);

		me = this;
		
		// getActionBar is API 11+ and the hide is limited to API 14+, hence the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= 14) {
			ActionBar actionbar = getActionBar();
			actionbar.hide();
		}
		
		startService(new Intent(this, ResponseProcessor.class));
		new PrefetchData().execute();
	}
	
	/**
	 * A null msisdn leads to the login screen; any stored one leads to the retry screen without
	 * the network-error flag.
	 */
	private void goToLoginOrContinueActivity(){
		String loginMsisdn = getLoginMsisdn();
		if(loginMsisdn == null){
			goToLoginActivity();
			
		}else{
			goToLoginRetryActivity(false);
		}

	}
	
	private void goToLoginActivity(){
		Intent intent = new Intent(this, Taxi_Login.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	private void goToLoginRetryActivity(boolean showNetworkError){
		Intent intent = new Intent(this, Taxi_Login_Retry.class);
		intent.putExtra("showNetworkError", showNetworkError);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	

	 /**
	  * With a user but no network, it opens the retry screen with the error flag and stops.
	  * Otherwise it checks for a new version unless that dialog was already shown or this is a
	  * test build; in those cases it may show a Play Services error dialog instead. It then opens
	  * the main screen if the key was confirmed, or else the key-entry screen. With no user, or on
	  * any exception, it falls back to login or retry.
	  */
	 private void checkKeyEntered() {
		 try{
			 if(getApplicationGlobalData().getCurrentUser() != null){
				 	if(!TaxiUtils.isNetworkConnected(getApplicationContext())){
				 		goToLoginRetryActivity(true);
				 		return;
				 	}
					if(!isDownloadDialogShown && !POCConstants.TEST_APK){
						checkAndDownloadNewVersion();
					}else{
						int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Taxi_Splash_Screen.this);
						if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
							Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connectionStatusCode, Taxi_Splash_Screen.this, 1);
							if(dialog!=null){
								dialog.show();
							}
						}
					}
					
					
					// On the reply path this flag was just set from the response; on the timeout
					// path it keeps its earlier value.
					boolean isKeyEntered  = getApplicationGlobalData().isKeyEnteredBefore();
					if(isKeyEntered){
						startMainActivity();
					}else{
						Intent intent = new Intent(getApplicationContext(), Taxi_Login_Enter_Key.class);
						startActivityForResult(intent,1); 
					}		 
			 }else{
				goToLoginOrContinueActivity();
			 }
		 }catch (Exception e) {
			 TaxiLogger.logError(getApplicationContext(), TAG, e);
			 goToLoginOrContinueActivity();
		}
	}

	/**
	 * The reply may come off the UI thread, so the work is posted there. Only the user-details
	 * type is handled; any other type neither routes nor finishes.
	 */
	@Override
	public void setAsycReturn(final int requestType, final String responseMessage){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					switch (requestType) {
						case CommunicationRequest.COMM_GET_USER_DETAILS:
							if (CommunicationRequest.isResponseValid(responseMessage)) {
								String responseText = CommunicationRequest.getResponseMessage(responseMessage);
								Gson gson = new Gson();
								Type fooType = new TypeToken<User>() {}.getType();
								User user = gson.fromJson(responseText, fooType);
								getApplicationGlobalData().setUser(user);
								// The flag is true only when the status equals CONFIRMED; any
								// other status sends the user to key entry.
								getApplicationGlobalData().setKeyEnteredBefore(user.getInitialKeyStatus()==InitialKey.CONFIRMED);
								
								if(wheelingProcessTimeoutScheduler != null){
									// shutdownNow cancels the pending 10-second task so the
									// fallback does not route a second time.
									wheelingProcessTimeoutScheduler.shutdownNow();
								}
								
								checkKeyEntered();
							}else{
								showNotification(getString(R.string.app_connection_error),true);
							}
							// Finishes after both a valid and an invalid reply, so the splash
							// never stays behind the next screen.
							finish();
							break;
					}
				}catch (Throwable e) {
					Log.e(TAG, "Error after response ", e);
					showNotification(getString(R.string.network_error));
				}
			}
		});
	}
	
	private class PrefetchData extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false with no stored user or on an exception before the request is sent.
			// onPostExecute then routes at once instead of waiting.
			boolean requestSend = false;
			try { 
				initNetworkResources();

				// The country is looked up only while none is stored and a last known location
				// exists; a null location leaves it unset for a later start.
				if(getApplicationGlobalData().getUserCountyFromLocation() == null){
					Location lastlocation  = TaxiLocationListener.getInstance(getApplicationContext()).getLastLocation();
					if(lastlocation != null){
					     String locationCountry = PersistanceInterface.getInstance().getLocationService().findCountryOfTheLocation( lastlocation.getLatitude(), lastlocation.getLongitude(),getApplicationContext());
					     Log.e(TAG, "locationCountry:"+locationCountry);
					     getApplicationGlobalData().setUserCountyFromLocation(locationCountry);
					}
				}


				User user = getApplicationGlobalData().getCurrentUser();
				if(user != null){
					Log.e(TAG,"COMM_GET_USER_DETAILS");
					loadImageFromServer();
					
					CommunicationRequest communicationRequest = new CommunicationRequest();
					communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
					communicationRequest.setT(CommunicationRequest.COMM_GET_USER_DETAILS);
					communicationRequest.setActivity(Constants.ACTIVITY_SPLASH_SCREEN);
					CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
					syncTask.executeCommunicationRequest(communicationRequest);	
					// Set after the request is executed but before the ping, so an exception in
					// the ping still returns true and uses the timeout path.
					requestSend = true; 
					CommunicationChannelSyncTaskSender.ping(getCurrentUser().getMsisdn());
				}		
			} catch (Exception e) {
				TaxiLogger.logError(getApplicationContext(), TAG, e);
			}
			return requestSend;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// false means no reply is expected, so it routes now; true waits up to 10 seconds for
			// setAsycReturn.
			if(!result){
				checkKeyEntered();
				finish();
			}else{
				startResponseTimeoutScheduler();
			}
			
		}


	 }

}
