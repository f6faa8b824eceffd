/*
 * Runs as a started service that turns server messages into screen updates. Each start registers
 * it with PocEngine as the response listener and stores the application object as the shared
 * global data. processResponse reads the target activity and request type from a raw response and
 * hands both to that screen's singleton, or stores a parsed User. processServerRequest turns a
 * pushed request into a map-screen intent, optionally vibrates, and either gives it to the visible
 * map or launches the map activity with it.
 */
package com.drametia.taxibu.passenger.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.ResponseListener;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.TaxiLogger;

import java.lang.reflect.Type;
import java.util.List;

public class ResponseProcessor extends Service implements ResponseListener {
	/**
	 * Starts as a separately built instance until initService replaces it with the application
	 * object; processResponse and prepareIntentForRequest read this field.
	 */
	private static ApplicationGlobalData applicationGlobalData = new ApplicationGlobalData();
	private static String TAG = "ResponseProcessor";
	public static final int ORDER_TIMEOUT_SECONDS = 20;

	public void playTaxiCallSound() {
	}

	/**
	 * Request types that prepareIntentForRequest does not map yield null, so nothing happens for
	 * them.
	 */
	public void processServerRequest(CommunicationRequest request) {
		Log.e(TAG, "processServerRequest");
		Intent mapIntent = prepareIntentForRequest(request);
		if (mapIntent != null) {
			// A local copy taken fresh from the application context, shadowing the static field;
			// the cast needs the application class to be ApplicationGlobalData.
			ApplicationGlobalData applicationGlobalData = (ApplicationGlobalData)getApplicationContext();
			if (applicationGlobalData.isVibrationStatus()) {
				// no vibration for "transaction id not found" requests
				if (request.getT() != CommunicationRequest.COMM_TRANSACTIONID_SEND) {
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
							.vibrate(1000L);
				}

			}

			Log.e(TAG, "mapIntent action:" + mapIntent.getStringExtra("action"));
			// deliver directly when the map screen is the visible activity
			if (Taxi_Main_Map_OSM.getInstance() != null
					&& applicationGlobalData.getLastActivityId() == Constants.ACTIVITY_MAP
					&& applicationGlobalData.isActivityVisible()) {
				Taxi_Main_Map_OSM.getInstance().showProcess(mapIntent);
			}else{
				// Starting from a service context needs NEW_TASK; SINGLE_TOP reuses a map activity
				// already on top, which then gets the intent through onNewIntent.
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getApplication().startActivity(mapIntent);
			}
		}
	}

	/**
	 * Unknown activity ids are only logged, and the profile-settings id is ignored.
	 */
	public void processResponse(String response) {
		try {
			int activity = CommunicationRequest
					.getActivityFromResponse(response);
			int type = CommunicationRequest.getRequestTypeFromResponse(response);
			switch (activity) {
			case Constants.ACTIVITY_MAP:
				// Map and login deliveries are skipped when the screen has no live instance; the
				// other screens are called without that check.
				if (Taxi_Main_Map_OSM.getInstance() != null)
					Taxi_Main_Map_OSM.getInstance().setAsycReturn(type,
							response);
				break;

			case Constants.ACTIVITY_LOGIN:
				if (Taxi_Login.getInstance() != null)
					Taxi_Login.getInstance().setAsycReturn(type, response);
				break;

			case Constants.ACTIVITY_ENTER_KEY:
				Taxi_Login_Enter_Key.getInstance().setAsycReturn(type,
						response);
				break;

			case Constants.ACTIVITY_LOGIN_RETRY:
				Taxi_Login_Retry.getInstance().setAsycReturn(type, response);
				break;
			case Constants.ACTIVITY_SPLASH_SCREEN:
				Taxi_Splash_Screen.getInstance().setAsycReturn(type, response);
				break;
			case Constants.ACTIVITY_REGISTER:
				Taxi_Register.getInstance().setAsycReturn(type, response);
				break;
			case Constants.ACTIVITY_TARIFF:
				Taxi_Menu_Tariff.getInstance().setAsycReturn(type, response);
				break;
			case Constants.ACTIVITY_CREDIT_CARDS:
				Taxi_Menu_Credit_Card_List.getInstance().setAsycReturn(type,
						response);
				break;
			case Constants.ACTIVITY_CREDIT_CARD_DETAIL:
				Taxi_Menu_Credit_Card_Add.getInstance().setAsycReturn(type,
						response);
				break;
			case Constants.ACTIVITY_CREDIT_CARD_PAYMENT:
				Taxi_Menu_Credit_Card_Payment.getInstance().setAsycReturn(type, response);
				break;
			case Constants.ACTIVITY_PAST_TRIPS:
				Taxi_Menu_Past_Travel.getInstance()
						.setAsycReturn(type, response);
				break;
			case Constants.ACTIVITY_PAST_TRIP_DETAIL:
				Taxi_Menu_Past_Travel_Detail.getInstance().setAsycReturn(type,
						response);
				break;
			case Constants.ACTIVITY_PROFILE_SETTINGS:
				break;
			case Constants.ACTIVITY_NETWORK:
				// user data pushed for auto login
				if (type == CommunicationRequest.COMM_GET_USER_DETAILS) {
					// Invalid responses are dropped, leaving the stored user unchanged.
					if (CommunicationRequest.isResponseValid(response)) {
						String responseText = CommunicationRequest
								.getResponseMessage(response);
						Gson gson = new Gson();
						Type fooType = new TypeToken<User>() {
						}.getType();
						User user = gson.fromJson(responseText,
								fooType);
						// Writes to the static field, so the user lands in whatever instance
						// initService last stored.
						applicationGlobalData.setUser(user);
					}
				}
				break;
			default:
				Log.i(TAG, "Not defined activity: " + activity);
				break;
			}
		} catch (Throwable e) {
			// Any failure in parsing or delivery, including one thrown inside a screen's handler,
			// is logged with the full response and not rethrown.
			Log.e(TAG, "Error occured when processing response " + response, e);
		}
	}

	/**
	 * The action extra tells the map screen what to show. The taxi id comes from the username for
	 * an accepted passenger but from the msisdn for arrival, pickup and cancel.
	 */
	private Intent prepareIntentForRequest(CommunicationRequest request) {
		Intent mapIntent = new Intent(getBaseContext(), Taxi_Main_Map_OSM.class);
		String taxiId = null;
		String transactionId = request.getId();
		switch (request.getT()) {
		case CommunicationRequest.COMM_ACCEPT_PASSENGER:
			taxiId = request.getUsername();
			mapIntent.putExtra("action", "showAcceptedTaxiDetailForCustomer");
			mapIntent.putExtra("taxi", taxiId);
			mapIntent.putExtra("transactionId", transactionId);
			break;
		case CommunicationRequest.COMM_TAXI_ARRIVED_TO_THE_PASSENGER:
			taxiId = request.getMsisdn();
			mapIntent.putExtra("action", "showTaxiArrivedToThePassengerDialog");
			mapIntent.putExtra("taxi", taxiId);
			mapIntent.putExtra("transactionId", transactionId);
			break;
		case CommunicationRequest.COMM_PASSENGER_GOT_IN:
			taxiId = request.getMsisdn();
			mapIntent.putExtra("action", "setAppModeTaxiTookPassenger");
			mapIntent.putExtra("taxi", taxiId);
			mapIntent.putExtra("transactionId", transactionId);
			break;
		case CommunicationRequest.COMM_TAXI_GOT_PAYMENT:
			// Only the first past trip is sent; with a null or empty list the error is logged and
			// the intent still goes out with no action extra.
			List<PastTrip> plist = request.getPastTrips();
			if (plist != null && plist.size() > 0) {
				PastTrip ptrip = plist.get(0);
				mapIntent.putExtra("action", "showMakePayment");
				mapIntent.putExtra("pastTrip", ptrip);
			} else
				TaxiLogger.logError(getApplicationContext(), TAG,
						"Past trip list is empty " + request.getId(),
						new RuntimeException("Past trip list is empty "
								+ request.getId()));
			break;
		case CommunicationRequest.COMM_TAXI_NOT_FOUND:
			// The action is set only when the id matches the transaction stored in global data, so
			// a notice for an older order carries no action; a null id skips this case.
			if (transactionId != null)
				if (transactionId.equals(applicationGlobalData
						.getTransactionId())) { // check if transaction is fresh
												// one
					mapIntent.putExtra("action", "taxiNotFound");
					mapIntent.putExtra("transactionId", transactionId);
					if (request.getComment() != null) {
						try {
							// A comment that does not parse as an integer throws, the exception is
							// swallowed, and the intent goes out without commType.
							int commType = Integer.valueOf(request.getComment());
							mapIntent.putExtra("commType", commType);
						} catch (Exception e) {
						}
					}
				}
			break;
		case CommunicationRequest.COMM_CANCEL_TRIP_FROM_TAXI:
			taxiId = request.getMsisdn();
			mapIntent.putExtra("action", "cancelTrip");
			mapIntent.putExtra("taxi", taxiId);
			mapIntent.putExtra("cancelReason", request.getCancelReason());
			mapIntent.putExtra("transactionId", transactionId);
			break;
		case CommunicationRequest.COMM_TRANSACTIONID_SEND:
			String msisdn = request.getMsisdn();
			transactionId = request.getId();
			mapIntent.putExtra("action", "transactionIdNotFound");
			mapIntent.putExtra("msisdn", msisdn);
			mapIntent.putExtra("transactionId", transactionId);
			mapIntent.putExtra("orderStatus", request.getOrderStatus());

			// With an order status of 1 and at least one past trip, the first trip is attached as
			// pastTrip beside the status.
			if(1==request.getOrderStatus() && request.getPastTrips() != null && request.getPastTrips().size()>0){
				Log.e(TAG, "transaction id not found request pasttrip found");
				PastTrip pt = request.getPastTrips().get(0);
				mapIntent.putExtra("pastTrip", pt);
			}

			break;

		default:
			// Null tells processServerRequest to skip vibration and delivery.
			mapIntent = null;
		}
		return mapIntent;
	}

	public void stopPlaying() {

	}

	@Override
	public void onCreate() {
		Log.v(TAG, "Create service");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Log.d(TAG, "onStartCommand");
		initService();
		return START_STICKY;
	}

	/**
	 * Runs on every start, so the listener registration is repeated each time. The wake lock is
	 * held only while this method runs; a failed cast is logged and leaves the static field
	 * unchanged.
	 */
	private void initService() {
		PocEngine.getInstance().setResponseListener(this);
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"My Tag");
		wakeLock.acquire();
		try {
			applicationGlobalData = (ApplicationGlobalData) getApplicationContext();
        } catch (Exception ex) {
			TaxiLogger.logError(getApplicationContext(), TAG,
					"initservice getapplication context error", ex);
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart");
		initService();
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		stopMe();
	}

	public void stopMe() {
		stopPlaying();
	}
}
