/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread, one intent
 * at a time. Only ordinary messages are acted on. The JSON in the "request" extra is parsed with
 * Gson into a CommunicationRequest. Requests of the two taxi-search types are dropped while the
 * current user's taxi is busy. Any other request goes to prepareIntent, and a returned intent is
 * started as an activity, with sound and vibration added if the application-wide settings turn
 * them on.
 */
package com.drametia.taxibu.common.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.FileUtils;

import java.lang.reflect.Type;

public class GcmIntentService extends IntentService {

	public static final String TAG = "GcmIntentService";

	/**
	 * The name passed to super labels the worker thread that IntentService creates.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) {
				// The application object must be an ApplicationGlobalData, which supplies the
				// current user and the sound and vibration switches; any other Application class
				// fails the cast and ends in the catch below.
				ApplicationGlobalData mapUIData = (ApplicationGlobalData) getApplicationContext();

				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					// send errors are ignored
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					// deleted messages are ignored
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					Gson gson = new Gson();
					Type fooType = new TypeToken<CommunicationRequest>() {
					}.getType();

					// Gson returns null when the "request" extra is absent, which leads to the
					// error log below instead of an exception.
					CommunicationRequest communicationRequest = gson.fromJson(extras.getString("request"), fooType);

					if (communicationRequest != null) {
						// job (17) and auction (13) requests are rejected while the taxi is busy
						if (communicationRequest.getT() == CommunicationRequest.COMM_FIND_TAXY || communicationRequest.getT() == CommunicationRequest.COMM_SELECT_TAXI) {
							User user = mapUIData.getCurrentUser();
							// With no current user the request is never rejected; only a known
							// busy taxi stops it.
							if (user != null && user.getTaxiStatus() == User.TAXI_STATUS_BUSY) {
								Log.v(TAG, "Taxi is busy, rejecting request from " + communicationRequest.getMsisdn());
								return;
							}
						}

						// prepare intent according to map request
						Intent mapIntent = prepareIntent(communicationRequest);
						if (mapIntent != null) {
							// Starting an activity from a service context requires a new task.
							mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(mapIntent);
							if (mapUIData.isSoundStatus()) {
								FileUtils.playWarningSound(getApplicationContext());
							}

							if (mapUIData.isVibrationStatus()) {
								Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								// Vibrate for 1000 milliseconds
								v.vibrate(1000);
							}

						}
					} else {
						Log.e(TAG, "Communication request is null");
					}
				}
			}
		} catch (Throwable e) {
			// Catching Throwable stops a malformed message, a missing extras bundle or a failed
			// cast from crashing the service; the message is logged and dropped.
			Log.e(TAG, "Error occured getting gcm message ", e);
		}
	}

	private Intent prepareIntent(CommunicationRequest communicationRequest) {
		return null;
	}

}
