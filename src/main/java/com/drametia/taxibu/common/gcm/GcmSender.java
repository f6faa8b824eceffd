/*
 * Obtains a Google Cloud Messaging registration id for the device and keeps it in private
 * SharedPreferences, tagged with the app version code. It reports the id to the backend as a
 * CommunicationRequest handed to CommunicationChannelSyncTask. init stores the application context
 * and user, checks Play Services and starts a background registration. startRegistrationIdInform
 * then runs getAndInformId every minute until stopSchedule, and each run either reports the stored
 * id again or registers anew when no valid id is stored. The regid field is written by both the
 * AsyncTask thread and the scheduler thread, and sendRegistrationIdToBackend reads it.
 */
package com.drametia.taxibu.common.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmSender {

    /**
     * Lazily created single instance returned by getInstance; it keeps the context, user and
     * scheduler between calls for the life of the process.
     */
    private static GcmSender me;

    Context context;
    /**
     * GCM sender ID: the project number from the API Console.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMSender";

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";



    /**
     * Set in init only when Play Services is available; the background task creates it if it is
     * still null, for example when registration is reached through the scheduler.
     */
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    private ScheduledExecutorService scheduler;

    /**
     * Id to report next: empty until a registration or a stored id sets it, and null if register
     * returns null.
     */
    String regid = "";

    private User user;

    public static GcmSender getInstance() {
        if (me == null) {
            me = new GcmSender();
        }
        return me;
    }

    /**
     * The user must be set before any report, because sendRegistrationIdToBackend reads its
     * msisdn; a null user only ends in a logged error. The context reaches the registration store.
     */
    public void init(Context context, final User user) {
        // Keeping the application context, not the caller's, avoids holding an activity inside
        // this long-lived singleton.
        this.context = context.getApplicationContext();
        this.user = user;

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registerInBackground();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * An empty stored id (none saved, or one saved under another app version) starts a new
     * background registration, which reports and stores the id itself; otherwise the stored id is
     * reported again. Exceptions are caught here because an uncaught one would cancel every later
     * run of the fixed-rate task.
     */
    private void getAndInformId() {

        try {
            // a registration running in the background keeps its id until it stores it
            String storedId = getRegistrationId(context);

            Log.v(TAG, "Register Id in memory: " + storedId);

            if (storedId.isEmpty()) {
                registerInBackground();
            } else {
                regid = storedId;
                sendRegistrationIdToBackend();
            }
        } catch (Exception e) {
            Log.e(TAG, "Registration Id Error ", e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS turns GCM off, and the log line is written only when the
        // error is not user-recoverable.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The version code is saved with the id so that getRegistrationId can discard the id after an
     * app update. commit writes synchronously, and the only caller runs on the AsyncTask thread,
     * not the main thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing version defaults to Integer.MIN_VALUE, so an id stored without one counts as
        // stale, as does one from another build; for example, an id saved under version 5 and read
        // under version 6 yields "".
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers on an AsyncTask thread, and the result message only reaches the log in
     * onPostExecute. The id is reported before it is persisted; sendRegistrationIdToBackend
     * catches its own exceptions, so a failed report still lets the id be stored. Only an
     * IOException from register is handled here.
     */
    public void registerInBackground() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Log.v(TAG, "doInBackground");
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID " + regid;
                    if (regid != null) {
                        // send regid to server
                        sendRegistrationIdToBackend();

                        // Persist the regID - no need to register again.
                        storeRegistrationId(context, regid);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e(TAG, msg, ex);
                }
                return msg;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.v(TAG, "onPreExecute");
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.v(TAG, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details; only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // Preferences file named after the class, "GcmSender", and private to the app.
        return context.getSharedPreferences(GcmSender.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Builds a registration-id request from the user's msisdn and the current regid and hands it
     * to CommunicationChannelSyncTask on the calling thread, which is the AsyncTask thread or the
     * scheduler thread. Every failure, including a missing connection, is logged through
     * TaxiLogger and not rethrown.
     */
    private void sendRegistrationIdToBackend() {
        try {
            CommunicationRequest registerRequest = new CommunicationRequest();
            // request type 19 / activity 12: inform registration id only
            registerRequest.setT(CommunicationRequest.COMM_SET_GCM_REGISTER_ID);
            registerRequest.setMsisdn(user.getMsisdn());
            registerRequest.setId(regid);
            registerRequest.setActivity(Constants.ACTIVITY_NETWORK);

            CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
            syncTask.executeCommunicationRequest(registerRequest);

        } catch (ConnectionNotFoundException e) {
            TaxiLogger.logError(null, "GCMSender", "Register Id upload error", e);
        } catch (Exception e) {
            TaxiLogger.logError(null, "GCMSender", "Register Id upload error", e);
        }
    }

    /**
     * Runs getAndInformId at once and then every minute on a single thread, and a fixed-rate task
     * never runs concurrently with itself. Each call creates a new executor and replaces the
     * field.
     */
    public void startRegistrationIdInform() {
        scheduler = Executors.newSingleThreadScheduledExecutor();

        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                getAndInformId();
            }
        }, 0, 1, TimeUnit.MINUTES);
    }
    /**
     * shutdownNow interrupts a run in progress and cancels later runs; the null check covers a
     * schedule that was never started. A later startRegistrationIdInform creates a fresh executor.
     */
    public void stopSchedule() {
        Log.v(TAG, "stopSchedule");
        if (scheduler != null) {
            Log.v(TAG, "stopSchedule shutdown");
            scheduler.shutdownNow();
        }
    }
}
