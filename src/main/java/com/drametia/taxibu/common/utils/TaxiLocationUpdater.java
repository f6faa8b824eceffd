/*
 * Reports the device position to the server from a repeating alarm. SetAlarm schedules a broadcast
 * to this receiver every five seconds. onReceive holds a partial wake lock while updateLocation
 * reads a fix from the TaxiLocationListener singleton and, when a user can be loaded, sends a
 * location-update request through CommunicationChannelSyncTask. The static intent and user fields
 * are shared by all instances: intent marks that the alarm is set, and user caches the loaded
 * account until CancelAlarm clears both.
 */
package com.drametia.taxibu.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;

import java.lang.reflect.Type;

public class TaxiLocationUpdater extends BroadcastReceiver implements
		LocationListener {

	public static final String TAG = "TaxiLocationUpdater";
	private static Intent intent = null;
	private static User user = null;
	private static final int LOCATION_UPDATE_DELTA = 3000;
	/**
	 * This starts at 0, so the first send on an instance is never throttled; the throttle only
	 * compares sends made through the same object.
	 */
	private long lastLocationUpdateTime = 0;

	/**
	 * Lookup order is the static cache, then the application's getCurrentUser, then the JSON stored
	 * under "user" in preferences. Null if none yields a user.
	 */
	private User loadUser(Context context) {
		// A user found by either lookup is kept in the static field, so later calls return it
		// without a lookup until CancelAlarm resets it.
		if (user == null) {
			Log.e(TAG, "loadUser:user is null");
			
			if (context instanceof ApplicationGlobalData) {
				user = ((ApplicationGlobalData) context).getCurrentUser();
				if(user != null) {
					return user;
				}
			}
			
			String userJson = null;
			
			userJson = EnhancedSharedPreferences
					.getPreferences(context).getString("user", null);
			
			if(userJson != null)  {
				Gson gson = new Gson();
				Type fooType = new TypeToken<User>() {
				}.getType();
				user = gson.fromJson(userJson,
						fooType);
			}

			

		}
		return user;
	}

	public Location updateLocation(Context context) {
		Location location = null;
		try {
			// The application context is used so that the TaxiLocationListener singleton, which
			// keeps the first context it receives, is never given the context passed to this
			// method.
			context = context.getApplicationContext();
			User user = this.loadUser(context);
			TaxiLocationListener taxiLocationListener = TaxiLocationListener.getInstance(context);
			location = taxiLocationListener.getLocation();
			if (location != null && user != null) {
				this.updateLocationOfUser(location, user, context);
			} else {
				// A null location is expected right after start, while the location client is
				// still connecting.
				Log.w(TAG, "DrametiaLocation " + location + " user " + user);
			}
		} catch (Throwable t) {
			location = null;
			Log.e(TAG, "DrametiaLocation cannot be updated ", t);
		}
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		return;
	}

	private void updateLocationOfUser(Location location, User user,
			Context context) {

		if (user == null || !TaxiUtils.isNetworkConnected(context.getApplicationContext())) {
			return;
		}

		long currentTime = System.currentTimeMillis();

		// send at most one update per LOCATION_UPDATE_DELTA milliseconds
		if (currentTime - lastLocationUpdateTime < LOCATION_UPDATE_DELTA) {
			return;
		}

		// Example: a send at 10000 ms stores 10000. A call at 12000 ms is then dropped (2000 <
		// 3000), and a call at 13000 ms goes through.
		lastLocationUpdateTime = currentTime;

		CommunicationRequest getCommunicationRequest = new CommunicationRequest();
		getCommunicationRequest
				.setT(CommunicationRequest.COMM_LOCATION_UPDATE);
		getCommunicationRequest.setMsisdn(user.getMsisdn());
		// Latitude and longitude are sent in the request's minimum latitude and minimum longitude
		// fields.
		getCommunicationRequest.setMinimumLatitude(location.getLatitude());
		getCommunicationRequest.setMinimumLongitude(location.getLongitude());
		getCommunicationRequest.setUserType(user.getUserType());
		getCommunicationRequest
				.setActivity(Constants.ACTIVITY_NETWORK);
		CommunicationChannelSyncTask communicationWithServer = new CommunicationChannelSyncTask();
		try {
			// Failures are only logged through TaxiLogger, and the timestamp has already been
			// advanced, so the next attempt still waits out the delta.
			communicationWithServer
					.executeCommunicationRequest(getCommunicationRequest);
		} catch (ConnectionNotFoundException connectionNotFoundException) {
			TaxiLogger.logError(context, TAG, connectionNotFoundException);
		} catch (Exception e) {
			TaxiLogger.logError(context, TAG, e);
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onReceive(Context context, Intent alarmIntent) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "");
		// The partial wake lock keeps the CPU running until the update has finished.
		wakeLock.acquire();
		try {
			this.updateLocation(context);
		} catch (Throwable t) {
			Log.e(TAG, "Error in DrametiaLocation Update ", t);
		}

		if (wakeLock != null)
			wakeLock.release();

	}

	public void SetAlarm(Context context) {
		Log.d(TAG, "SetAlarm");
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The static intent turns repeated calls into no-ops while an alarm is set; the first
		// broadcast fires at once because the start time is now.
		if (intent == null) {
			intent = new Intent(context, TaxiLocationUpdater.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 5000, pi); // every 5 seconds
		}
	}

	public void CancelAlarm(Context context) {
		Log.d(TAG, "CancelAlarm");
		if (intent != null) {
			// The PendingIntent is rebuilt with the same request code and intent so that it
			// matches the scheduled one and cancel can find it.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(sender);
			intent = null;
		}
		// Clearing the cached user makes loadUser look it up again after the next SetAlarm.
		user = null;
	}

}
