/*
 * Holds the app-wide state of a taxi session in one Application object: the logged-in user, the
 * current order with its points, routes and times, and user settings such as sound, vibration and
 * language. Most setters also write their value into EnhancedSharedPreferences under a fixed key,
 * and loadState, run from onCreate, rebuilds the fields from those keys after the process
 * restarts. Plain values are stored as they are, locations as separate latitude and longitude
 * doubles, and User, Route, TaxiOrder and PastTrip objects as Gson JSON strings. At startup
 * onCreate loads the stored state, applies the stored language and registers the installation for
 * Parse push. logoutUser sends a logout request, then clears the stored user and the session keys.
 */
package com.drametia.taxibu.common.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.TaxiOrder;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.PersistanceInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.Locale;

/**
 * As an Application subclass registered for the app, the framework creates one instance per
 * process and calls onCreate before any activity runs, so activities reaching it share the same
 * fields.
 */
public class ApplicationGlobalData extends Application {
	
	private static String TAG = ApplicationGlobalData.class.getSimpleName();	
	/**
	 * The setters check this flag before writing to preferences; it starts true and nothing in
	 * this class reassigns it, so those setters write on every call.
	 */
	private static boolean SAVE_TO_SHARED_PREFERENCES = true;
	
	/**
	 * setState keeps these values in the field and under the "state" key. onCreate sets
	 * STATE_NOT_LOADED and loadState ends with STATE_LOADED. saveState writes STATE_NOT_LOADED to
	 * the key but leaves the field unchanged.
	 */
	public static final int STATE_LOADED = 0;
	public static final int STATE_NOT_LOADED = 1;
	/**
	 * The route identifiers and the marker identifiers reuse the values 0 and 1, so a value only
	 * has meaning within its own group.
	 */
	public static final int ROUTE_POLYLINE = 0;
	public static final int ROUTE_TAXIPASSENGER_POLYLINE = 1;
	public static final int MARKER_ENDPOINT = 0;
	public static final int MARKER_PASSENGER = 1;
	public static final int MARKER_TAXI = 2;
	public static final int MARKER_COMING_TAXI = 3;
	/**
	 * Public, so it can also be written directly; only setState also mirrors it into preferences.
	 */
	public int state = STATE_NOT_LOADED;
	private EnhancedSharedPreferences sharedPreferences ;
	private User user;
	private String userCountyFromLocation;
	/**
	 * Starts as an empty order. setLastOrder and loadState also put in a new TaxiOrder for a null
	 * argument or a missing key, so in those paths getLastOrder returns an object.
	 */
	private TaxiOrder lastOrder = new TaxiOrder();
	private String transactionId;
	private int detailMode = 0;
	private int appMode = 0;
	private boolean isLoggedOut = false;
	/**
	 * Held only in memory unless setUserImage is asked to write a file; deleteState sets it back
	 * to null.
	 */
	private Bitmap userImage;
	/**
	 * loadState replaces this starting value with the stored one, or with 1 when the
	 * "locationSelectMode" key is missing.
	 */
	private int locationSelectMode = POCConstants.LOCATION_SELECT_START_POINT;
	private boolean soundStatus = true;
	private boolean vibrationStatus = true;
	private boolean helpStatus = false;
	/**
	 * Filled lazily by getLanguage from the default locale when null, and set from preferences by
	 * loadState.
	 */
	private String language;
	private String locationListString;
	private int standByDuration = 0;
	/**
	 * This field and lastActivityId are kept only in memory, which is why deleteState resets them
	 * directly rather than removing keys.
	 */
	private boolean orderCanceledFromScheduler = false;
	private int lastActivityId = 0;
	/**
	 * This field and sendSMSKeyTime are read lazily from preferences by their getters while they
	 * hold 0.
	 */
	private long forgotPasswordTime;
	private long sendSMSKeyTime;
	private PastTrip pastTrip;

	// ----------------------------information about order--------------------------------

	private long endTime;
	private Route taxiPassengerRoute;
	private DrametiaLocation passengerLocation;
	private DrametiaLocation endpointLocation;
	/**
	 * Neither this nor cameraLocation is persisted by its setter; only saveState writes them,
	 * through saveCameraLocationToPref.
	 */
	private double cameraZoom;
	/**
	 * When the key is missing, loadState sets this to -1, not 0, unlike startTime and endTime.
	 */
	private long taxiTakeTime;
	private DrametiaLocation taxiTakeLocation;
	private long startTime;
	private DrametiaLocation startPoint;
	private DrametiaLocation endPoint;
	private String passengerMsisdn;
	private String registrationId;
	private User comingTaxi;
	private Route route;
	private DrametiaLocation cameraLocation;

	// ----------------for activity life cycle----------------
	private static boolean activityVisible;

	/**
	 * Reports the last call made: activity A resumed and then activity B paused gives false, even
	 * if A is still in front.
	 */
	public boolean isActivityVisible() {
		return activityVisible;
	}

	public void activityResumed() {
		activityVisible = true;
	}

	public void activityPaused() {
		activityVisible = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "oncreate");
		// Must be assigned first, because setState and loadState both write to or read from this
		// object.
		sharedPreferences = EnhancedSharedPreferences.getPreferences(getApplicationContext());
		this.setState(STATE_NOT_LOADED);
		// loadState runs before changeLanguage so the stored language is applied. It also runs
		// before parsePushInit, which reads the user through getCurrentUser.
		this.loadState();					
		// changeLanguage returns at once for null or empty input, so a missing stored language
		// leaves the resources untouched.
		changeLanguage(getLanguage());
		parsePushInit();

	}
	
	/**
	 * Reads the Parse keys from the app's manifest meta-data and initializes Parse. It then tags
	 * the current installation with the device id, and with the MSISDN when a user is stored,
	 * saves it and records the installation id in preferences.
	 */
	public void parsePushInit(){
	
		try {
		    // Only NameNotFoundException is caught below; it is raised when the app's own package
		    // cannot be looked up.
		    Bundle bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		    String applicationId = bundle.getString("com.parse.applicationID");
		    String clientKey = bundle.getString("com.parse.clientKey");

			// Settings.Secure.ANDROID_ID gives a per-device identifier that is stored on the
			// installation as "DeviceId".
			String android_id = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID); 	
		
			// Parse must be initialized before getCurrentInstallation is called on the next steps.
			Parse.initialize(this, applicationId, clientKey);

		    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		    
		    // getCurrentUser may load the user from preferences; the check skips the MSISDN tag
		    // when nobody is stored.
		    if (getCurrentUser() != null)
		    	installation.put("MSISDN", getCurrentUser().getMsisdn());
		    installation.put("DeviceId", android_id);
		    // The save runs in the background, and this call returns without waiting for it to
		    // finish.
		    installation.saveInBackground();

		    //save the parseObjectId in preferences
		    String parseObjectId = installation.getObjectId();
			// The installation id and the registered flag are written under "parseObjectId" and
			// "parsePushRegistered", then committed.
			sharedPreferences.edit().putString("parseObjectId", parseObjectId);
			
			//save the parsePushRegistered in preferences
			sharedPreferences.edit().putBoolean("parsePushRegistered", true);
			
			sharedPreferences.edit().commit();
		} catch (PackageManager.NameNotFoundException e) {
			// own package not found: push registration is skipped
		}
	    
	}

	/**
	 * Switches the app's resources and the JVM default locale to the given language code, then
	 * persists the code through setLanguage. Input equal to the current default language leaves
	 * everything as it is.
	 */
	private void changeLanguage(String lang) {
		Log.e(TAG, "lang:" + lang);
		if (lang == null || lang.equalsIgnoreCase(""))
			return;
		// The same language as the default needs no change, so this branch is empty.
		if (lang.equals(Locale.getDefault().getLanguage())) {

		} else {
			// Locale lowercases the language code: "EN" becomes "en", and that normalized value is
			// what setLanguage stores.
			Locale myLocale = new Locale(lang);
			Resources res = getBaseContext().getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = myLocale;
			// Updating the base context's resources makes later string and layout lookups use the
			// new locale.
			res.updateConfiguration(conf, dm);
			// Setting the default keeps getLanguage's fallback and the comparison above in step
			// with the resources.
			Locale.setDefault(myLocale);
			setLanguage(myLocale.getLanguage());

		}
	}

	/**
	 * The in-memory image is replaced even when the file write fails. The file is named after the
	 * user's msisdn; msisdn 123 gives "<upload folder>/123.jpeg". With no stored user, getCurrentUser
	 * returns null, and the exception that follows is caught and logged.
	 */
	public void setUserImage(Bitmap image, boolean persistToFile) {
		this.userImage = image;
		// A null image clears the in-memory copy; with persistToFile false, only memory changes.
		if (this.userImage != null && persistToFile) {
			try {

				String file = PersistanceInterface.getInstance().getUploadImageFolder() + File.separator
						+ getCurrentUser().getMsisdn() + ".jpeg";
				Log.v(TAG, "File save started:" + file);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 100 is the highest JPEG quality setting; the whole image is buffered in
				// memory before the file is opened.
				userImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				FileOutputStream fileOuputStream = new FileOutputStream(file);
				// The finally block closes the file even when write throws; that exception then
				// reaches the outer catch and is logged.
				try {
					fileOuputStream.write(byteArray);
				} finally {
					fileOuputStream.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "File save error", e);
			}
		}
	}

	public Bitmap getUserImage() {
		return userImage;
	}

	public int getDetailMode() {
		return detailMode;
	}

	/**
	 * Persisted under "detailMode", but loadState does not read that key, so detailMode starts at
	 * 0 after a restart.
	 */
	public void setDetailMode(int detailMode) {
		this.detailMode = detailMode;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putInt("detailMode", detailMode).commit();
	}

	public int getAppMode() {
		return appMode;
	}

	public void setAppMode(int appMode) {
		Log.e(TAG, "appmode:" + appMode);
		this.appMode = appMode;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putInt("appMode", appMode).commit();
	}

	public Route getRoute() {
		return route;
	}

	/**
	 * Stored as Route JSON under "route"; a null route is stored as a null string.
	 */
	public void setRoute(Route route) {
		this.route = route;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveRouteToPreferences(route, true);
	}

	public Route getTaxiPassengerRoute() {
		return taxiPassengerRoute;
	}

	public void setTaxiPassengerRoute(Route taxiPassengerRoute) {
		this.taxiPassengerRoute = taxiPassengerRoute;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveTaxiPassengerRouteToPref(taxiPassengerRoute, true);
	}

	public DrametiaLocation getCameraLocation() {
		return cameraLocation;
	}

	/**
	 * Kept in memory only; the camera position reaches preferences only through saveState.
	 */
	public void setCameraLocation(DrametiaLocation cameraLocation) {
		this.cameraLocation = cameraLocation;
	}

	public DrametiaLocation getPassengerLocation() {
		return passengerLocation;
	}

	/**
	 * Stored as two doubles under "passengerLat" and "passengerLon"; null becomes 0/0.
	 */
	public void setPassengerLocation(DrametiaLocation passengerLocation) {
		this.passengerLocation = passengerLocation;
		if (SAVE_TO_SHARED_PREFERENCES)
			savePassengerLocationToPref(passengerLocation, true);
	}

	public DrametiaLocation getEndpointLocation() {
		return endpointLocation;
	}

	public void setEndpointLocation(DrametiaLocation endpointLocation) {
		this.endpointLocation = endpointLocation;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveEndPointLocationToPref(endpointLocation, true);
	}

	public double getCameraZoom() {
		return cameraZoom;
	}

	public void setCameraZoom(double cameraZoom) {
		this.cameraZoom = cameraZoom;
	}

	public long getTaxiTakeTime() {
		return taxiTakeTime;
	}

	public void setTaxiTakeTime(long taxiTakeTime) {
		this.taxiTakeTime = taxiTakeTime;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putLong("taxiTakeTime", taxiTakeTime).commit();
	}

	public DrametiaLocation getTaxiTakeLocation() {
		return taxiTakeLocation;
	}

	/**
	 * Stored as two doubles under "taxiTakeLocationLat" and "taxiTakeLocationLon"; null becomes
	 * 0/0.
	 */
	public void setTaxiTakeLocation(DrametiaLocation taxiTakeLocation) {
		this.taxiTakeLocation = taxiTakeLocation;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveTaxiTakeLocationToPref(taxiTakeLocation, true);

	}

	/**
	 * startTime and endTime are longs written directly; loadState reads both back with 0 as the
	 * default.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putLong("startTime", startTime).commit();
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putLong("endTime", endTime).commit();
	}

	public DrametiaLocation getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(DrametiaLocation startPoint) {
		this.startPoint = startPoint;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveStartPointToPref(startPoint, true);
	}

	public DrametiaLocation getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(DrametiaLocation endPoint) {
		this.endPoint = endPoint;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveEndPointToPref(endPoint, true);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getPassengerMsisdn() {
		return passengerMsisdn;
	}

	public void setPassengerMsisdn(String passengerMsisdn) {
		this.passengerMsisdn = passengerMsisdn;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putString("passengerMsisdn", passengerMsisdn).commit();
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		Log.d(TAG, "setTransactionId:" + transactionId);
		this.transactionId = transactionId;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putString("transactionId", transactionId).commit();
	}

	public boolean isLoggedOut() {
		return isLoggedOut;
	}

	public void setLoggedOut(boolean isLoggedOut) {
		this.isLoggedOut = isLoggedOut;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putBoolean("isLoggedOut", isLoggedOut).commit();
	}

	public TaxiOrder getLastOrder() {
		return lastOrder;
	}

	/**
	 * Null is replaced with an empty TaxiOrder before saving, so the stored "lastOrder" is JSON of
	 * an empty order rather than null.
	 */
	public void setLastOrder(TaxiOrder lastOrderParam) {
		Log.d(TAG, "setLastOrder " + lastOrderParam);
		this.lastOrder = lastOrderParam == null ? new TaxiOrder() : lastOrderParam;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveLastOrderToPref(lastOrder, true);
	}

	public int getLocationSelectMode() {
		return locationSelectMode;
	}

	public void setLocationSelectMode(int locationSelectMode) {
		this.locationSelectMode = locationSelectMode;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putInt("locationSelectMode", locationSelectMode).commit();
	}

	/**
	 * Loads lazily from preferences. If no "user" key exists, user stays null, and every later
	 * call reads preferences again.
	 */
	public User getCurrentUser() {
		if (user == null) {
			loadUser();
		}
		return user;
	}

	/**
	 * Parses the "user" JSON only when no user is held in memory; an in-memory user is kept and
	 * only logged.
	 */
	private User loadUser() {

		if (user == null) {
			// Gets the preferences object anew rather than using the sharedPreferences field; both
			// point to the same stored keys.
			String userString = EnhancedSharedPreferences.getPreferences(getApplicationContext()).getString("user", null);
			if (userString != null) {
				Gson gson = new Gson();
				Type fooType = new TypeToken<User>() {
				}.getType();
				user = gson.fromJson(userString, fooType);
			}
		}

		if (user != null) {
			Log.e(TAG, "loadUser:" + user.toStringTaxi());
		} else {
			Log.e(TAG, "loadUser:null");
		}
		return user;
	}

	/**
	 * Changes only the in-memory user. The stored copy stays as it was until setUser,
	 * saveUserToPreferences or saveState writes it.
	 */
	public void updateUser(User user) {
		Log.d(TAG, "updateUser:" + user);
		this.user = user;
	}

	/**
	 * Unlike updateUser, this always persists, without checking SAVE_TO_SHARED_PREFERENCES,
	 * including a null user.
	 */
	public void setUser(User user) {
		Log.d(TAG, "setUser:" + user);
		this.user = user;
		saveUserToPreferences();

	}

	/**
	 * Logs on every read, so frequent polling fills the log.
	 */
	public User getComingTaxi() {
		Log.d(TAG, "getComingTaxi:" + comingTaxi);
		return comingTaxi;
	}

	public void setComingTaxi(User comingTaxi) {
		this.comingTaxi = comingTaxi;
		if (SAVE_TO_SHARED_PREFERENCES)
			saveComingTaxiToPref(comingTaxi, true);

	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putString("registrationId", registrationId).commit();
	}

	public boolean isSoundStatus() {
		return soundStatus;
	}

	public void setSoundStatus(boolean soundStatus) {
		this.soundStatus = soundStatus;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putBoolean("soundStatus", soundStatus).commit();
	}

	public boolean isVibrationStatus() {
		return vibrationStatus;
	}

	public void setVibrationStatus(boolean vibrationStatus) {
		this.vibrationStatus = vibrationStatus;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putBoolean("vibrationStatus", vibrationStatus).commit();
	}

	public boolean isHelpStatus() {
		return helpStatus;
	}

	public void setHelpStatus(boolean helpStatus) {
		Log.d(TAG, "setHelpStatus:" + helpStatus);
		this.helpStatus = helpStatus;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putBoolean("helpStatus", helpStatus).commit();
	}

	/**
	 * With no language set, returns and caches the default locale's language, for example "en" on
	 * an English device.
	 */
	public String getLanguage() {
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		return language;
	}

	public void setLanguage(String language) {
		Log.v(TAG, "language:" + language);
		this.language = language;
		if (SAVE_TO_SHARED_PREFERENCES)
			sharedPreferences.edit().putString("language", language).commit();
	}

	/**
	 * Removes the order and settings keys, but keeps "user", "keyEntered", "helpStatus",
	 * "detailMode", "userCountyFromLocation", "state", "login_msisdn" and the Parse keys. Apart
	 * from the three reset below, in-memory fields keep their values until they are set or loaded
	 * again.
	 */
	public void deleteState() {
		Log.e(TAG, "deleteState");
		sharedPreferences.edit().remove("appMode");
		sharedPreferences.edit().remove("cameraLat");
		sharedPreferences.edit().remove("cameraLon");
		sharedPreferences.edit().remove("cameraZoom");
		sharedPreferences.edit().remove("comingTaxi");
		sharedPreferences.edit().remove("endPointLat");
		sharedPreferences.edit().remove("endPointLon");
		sharedPreferences.edit().remove("endpointLocationLat");
		sharedPreferences.edit().remove("endpointLocationLon");
		sharedPreferences.edit().remove("endTime");
		sharedPreferences.edit().remove("isLoggedOut");
		sharedPreferences.edit().remove("language");
		sharedPreferences.edit().remove("forgotPasswordTime");
		sharedPreferences.edit().remove("sendSMSKeyTime");
		sharedPreferences.edit().remove("locationListString");
		sharedPreferences.edit().remove("standByDuration");
		sharedPreferences.edit().remove("lastOrder");
		sharedPreferences.edit().remove("locationSelectMode");
		sharedPreferences.edit().remove("passengerLat");
		sharedPreferences.edit().remove("passengerLon");
		sharedPreferences.edit().remove("passengerMsisdn");
		sharedPreferences.edit().remove("pastTrip");
		sharedPreferences.edit().remove("registrationId");
		sharedPreferences.edit().remove("route");
		sharedPreferences.edit().remove("soundStatus");
		sharedPreferences.edit().remove("startPointLat");
		sharedPreferences.edit().remove("startPointLon");
		sharedPreferences.edit().remove("startTime");
		sharedPreferences.edit().remove("taxiPassengerRoute");
		sharedPreferences.edit().remove("taxiTakeTime");
		sharedPreferences.edit().remove("taxiTakeLocationLat");
		sharedPreferences.edit().remove("taxiTakeLocationLon");
		sharedPreferences.edit().remove("transactionId");
		sharedPreferences.edit().remove("vibrationStatus");
		sharedPreferences.edit().commit();
		// These three fields have no stored key, so they are cleared here directly.
		this.orderCanceledFromScheduler = false;
		this.lastActivityId = 0;
		this.userImage = null;
	}

	/**
	 * A null location writes 0 for latitude, longitude and zoom; otherwise the current cameraZoom
	 * field is written together with the position.
	 */
	private void saveCameraLocationToPref(DrametiaLocation cameraLocation, boolean isCommit) {
		if (cameraLocation != null) {
			sharedPreferences.edit().putDouble("cameraLat", cameraLocation.getLatitude());
			sharedPreferences.edit().putDouble("cameraLon", cameraLocation.getLongitude());
			sharedPreferences.edit().putDouble("cameraZoom", cameraZoom);
		} else {
			sharedPreferences.edit().putDouble("cameraLat", 0);
			sharedPreferences.edit().putDouble("cameraLon", 0);
			sharedPreferences.edit().putDouble("cameraZoom", 0);
		}
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	/**
	 * The isCommit flag lets saveState write several values and commit once at the end, while a
	 * setter passes true to commit right away.
	 */
	private void saveLastOrderToPref(TaxiOrder taxiOrder, boolean isCommit) {
		if (taxiOrder != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<TaxiOrder>() {
			}.getType();
			String lastOrderString = gson.toJson(taxiOrder, fooType);
			sharedPreferences.edit().putString("lastOrder", lastOrderString);
		} else
			sharedPreferences.edit().putString("lastOrder", null);
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	/**
	 * A coming taxi is stored as User JSON under "comingTaxi"; loadState reads it back only when
	 * the key holds a string.
	 */
	private void saveComingTaxiToPref(User comingTaxi, boolean isCommit) {
		Log.d(TAG, "saveComingTaxiToPref:" + comingTaxi);
		if (comingTaxi != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<User>() {
			}.getType();
			String comingTaxiString = gson.toJson(comingTaxi, fooType);
			sharedPreferences.edit().putString("comingTaxi", comingTaxiString);
		} else
			sharedPreferences.edit().putString("comingTaxi", null);
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	private void saveEndPointLocationToPref(DrametiaLocation endPointLocation, boolean isCommit) {
		if (endpointLocation != null) {
			sharedPreferences.edit().putDouble("endpointLocationLat", endpointLocation.getLatitude());
			sharedPreferences.edit().putDouble("endpointLocationLon", endpointLocation.getLongitude());
		} else {
			sharedPreferences.edit().putDouble("endpointLocationLat", 0);
			sharedPreferences.edit().putDouble("endpointLocationLon", 0);
		}
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	/**
	 * A null location is stored as 0/0 rather than removed; loadState then rebuilds it as a
	 * location at 0/0.
	 */
	private void savePassengerLocationToPref(DrametiaLocation passengerLocation, boolean isCommit) {
		if (passengerLocation != null) {
			sharedPreferences.edit().putDouble("passengerLat", passengerLocation.getLatitude());
			sharedPreferences.edit().putDouble("passengerLon", passengerLocation.getLongitude());
		} else {
			sharedPreferences.edit().putDouble("passengerLat", 0);
			sharedPreferences.edit().putDouble("passengerLon", 0);
		}
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	private void saveTaxiTakeLocationToPref(DrametiaLocation taxiTakeLocation, boolean isCommit) {
		if (taxiTakeLocation != null) {
			sharedPreferences.edit().putDouble("taxiTakeLocationLat", taxiTakeLocation.getLatitude());
			sharedPreferences.edit().putDouble("taxiTakeLocationLon", taxiTakeLocation.getLongitude());
		} else {
			sharedPreferences.edit().putDouble("taxiTakeLocationLat", 0);
			sharedPreferences.edit().putDouble("taxiTakeLocationLon", 0);
		}
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	/**
	 * Commits at once whatever isCommit a caller would use; a null user is written as the JSON
	 * literal produced by Gson.
	 */
	public void saveUserToPreferences() {
		Log.d(TAG, "saveUserToPreferences:" + user);
		Gson gson = new Gson();
		Type fooType = new TypeToken<User>() {
		}.getType();
		String userString = gson.toJson(user, fooType);
		sharedPreferences.edit().putString("user", userString).commit();
	}

	/**
	 * Removes only "user"; the in-memory user is untouched, so getCurrentUser still returns it
	 * until setUser or updateUser changes it.
	 */
	public void deleteUserFromPreferences() {
		Log.d(TAG, "deleteUserFromPreferences:" + user);
		sharedPreferences.edit().remove("user").commit();
	}

	/**
	 * Writes every persisted field in one pass, passing false to the helpers and ending with one
	 * commit. saveUserToPreferences and savePastTripToPref commit on their own along the way.
	 */
	public void saveState() {
		Log.e(TAG, "saveState");
		saveCameraLocationToPref(cameraLocation, false);
		saveComingTaxiToPref(comingTaxi, false);
		saveEndPointLocationToPref(endpointLocation, false);
		saveUserToPreferences();
		savePassengerLocationToPref(passengerLocation, false);
		saveRouteToPreferences(route, false);
		saveTaxiPassengerRouteToPref(taxiPassengerRoute, false);
		saveTaxiTakeLocationToPref(taxiTakeLocation, false);
		saveStartPointToPref(startPoint, false);
		saveEndPointToPref(endPoint, false);
		saveLastOrderToPref(lastOrder, false);
		savePastTripToPref(pastTrip, false);
		
		sharedPreferences.edit().putInt("appMode", appMode);
		sharedPreferences.edit().putLong("endTime", endTime);
		sharedPreferences.edit().putBoolean("helpStatus", helpStatus);
		sharedPreferences.edit().putBoolean("isLoggedOut", isLoggedOut);
		sharedPreferences.edit().putString("language", language);
		sharedPreferences.edit().putInt("locationSelectMode", locationSelectMode);
		sharedPreferences.edit().putString("passengerMsisdn", passengerMsisdn);
		sharedPreferences.edit().putString("registrationId", registrationId);
		sharedPreferences.edit().putBoolean("soundStatus", soundStatus);
		sharedPreferences.edit().putLong("startTime", startTime);
		sharedPreferences.edit().putLong("taxiTakeTime", taxiTakeTime);
		sharedPreferences.edit().putString("transactionId", transactionId);
		sharedPreferences.edit().putBoolean("vibrationStatus", vibrationStatus);
		// The stored state is marked as not loaded, while the state field in memory keeps its
		// current value.
		sharedPreferences.edit().putInt("state", STATE_NOT_LOADED);
		sharedPreferences.edit().commit();
	}

	private void saveEndPointToPref(DrametiaLocation endPoint, boolean isCommit) {
		if (endPoint != null) {
			sharedPreferences.edit().putDouble("endPointLat", endPoint.getLatitude());
			sharedPreferences.edit().putDouble("endPointLon", endPoint.getLongitude());
		} else {
			sharedPreferences.edit().putDouble("endPointLat", 0);
			sharedPreferences.edit().putDouble("endPointLon", 0);
		}
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	private void saveStartPointToPref(DrametiaLocation startPoint, boolean isCommit) {
		if (startPoint != null) {
			sharedPreferences.edit().putDouble("startPointLat", startPoint.getLatitude());
			sharedPreferences.edit().putDouble("startPointLon", startPoint.getLongitude());
		} else {
			sharedPreferences.edit().putDouble("startPointLat", 0);
			sharedPreferences.edit().putDouble("startPointLon", 0);
		}
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	/**
	 * Same layout as saveRouteToPreferences, but under the "taxiPassengerRoute" key.
	 */
	private void saveTaxiPassengerRouteToPref(Route route, boolean isCommit) {
		if (route != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<Route>() {
			}.getType();
			String routeString = gson.toJson(route, fooType);
			sharedPreferences.edit().putString("taxiPassengerRoute", routeString);
		} else
			sharedPreferences.edit().putString("taxiPassengerRoute", null);
		if (isCommit)
			sharedPreferences.edit().commit();
	}

	private void saveRouteToPreferences(Route route, boolean isCommit) {
		if (route != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<Route>() {
			}.getType();
			String routeString = gson.toJson(route, fooType);
			sharedPreferences.edit().putString("route", routeString);
		} else
			sharedPreferences.edit().putString("route", null);
		if (isCommit)
			sharedPreferences.edit().commit();

	}

	/**
	 * Location fields are always rebuilt as objects, never null. A location saved as null was
	 * stored as 0/0, so it comes back as DrametiaLocation(0.0, 0.0). For example,
	 * setPassengerLocation(null) followed by loadState gives passengerLocation with latitude 0.0
	 * and longitude 0.0.
	 */
	public void loadState() {
		Log.e(TAG, "loadState");
		// loadUser leaves an already-held user in place, so loadState does not replace a user that
		// is held in memory.
		loadUser();
		userCountyFromLocation = sharedPreferences.getString("userCountyFromLocation", null);		
		double cameraLat = sharedPreferences.getDouble("cameraLat", 0.0);
		double cameraLon = sharedPreferences.getDouble("cameraLon", 0.0);
		this.cameraLocation = new DrametiaLocation(cameraLat, cameraLon);

		double passengerLat = sharedPreferences.getDouble("passengerLat", 0.0);
		double passengerLon = sharedPreferences.getDouble("passengerLon", 0.0);
		this.passengerLocation = new DrametiaLocation(passengerLat, passengerLon);
		double endpointLat = sharedPreferences.getDouble("endpointLocationLat", 0);
		double endpointLon = sharedPreferences.getDouble("endpointLocationLon", 0);
		this.endpointLocation = new DrametiaLocation(endpointLat, endpointLon);
		double startPointLat = sharedPreferences.getDouble("startPointLat", 0);
		double startPointLon = sharedPreferences.getDouble("startPointLon", 0);
		this.startPoint = new DrametiaLocation(startPointLat, startPointLon);
		double endPointLat = sharedPreferences.getDouble("endPointLat", 0);
		double endPointLon = sharedPreferences.getDouble("endPointLon", 0);
		this.endPoint = new DrametiaLocation(endPointLat, endPointLon);
		// When "route", "taxiPassengerRoute", "comingTaxi" or "pastTrip" is missing, the field
		// keeps its current value instead of becoming null.
		String routeString = sharedPreferences.getString("route", null);
		if (routeString != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<Route>() {
			}.getType();
			this.route = gson.fromJson(routeString, fooType);
		}
		String taxiPassengerRouteString = sharedPreferences.getString("taxiPassengerRoute", null);
		if (taxiPassengerRouteString != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<Route>() {
			}.getType();
			this.taxiPassengerRoute = gson.fromJson(taxiPassengerRouteString, fooType);
		}
		String comingTaxiString = sharedPreferences.getString("comingTaxi", null);
		if (comingTaxiString != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<User>() {
			}.getType();
			this.comingTaxi = gson.fromJson(comingTaxiString, fooType);
		}
		// With no stored order, a new empty TaxiOrder is used, keeping lastOrder non-null.
		String lastOrderString = sharedPreferences.getString("lastOrder", null);
		if (lastOrderString != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<TaxiOrder>() {
			}.getType();
			this.lastOrder = gson.fromJson(lastOrderString, fooType);
		} else
			this.lastOrder = new TaxiOrder();
		if (lastOrderString != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<TaxiOrder>() {
			}.getType();
			this.lastOrder = gson.fromJson(lastOrderString, fooType);
		} else
			this.lastOrder = new TaxiOrder();
		String pastTripString = sharedPreferences.getString("pastTrip", null);
		if (pastTripString != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<PastTrip>() {
			}.getType();
			this.pastTrip = gson.fromJson(pastTripString, fooType);
		}

		double taxiTakeLocationLat = sharedPreferences.getDouble("taxiTakeLocationLat", 0);
		double taxiTakeLocationLon = sharedPreferences.getDouble("taxiTakeLocationLon", 0);

		// Built through setters instead of the two-argument constructor used for the other
		// locations; the resulting coordinates are the same.
		this.taxiTakeLocation = new DrametiaLocation();
		taxiTakeLocation.setLatitude(taxiTakeLocationLat);
		taxiTakeLocation.setLongitude(taxiTakeLocationLon);
		this.appMode = sharedPreferences.getInt("appMode", 0);
		this.cameraZoom = sharedPreferences.getDouble("cameraZoom", 0);
		this.endTime = sharedPreferences.getLong("endTime", 0);
		this.helpStatus = sharedPreferences.getBoolean("helpStatus", false);
		this.isLoggedOut = sharedPreferences.getBoolean("isLoggedOut", false);
		// A missing key falls back to the current default locale's language; onCreate then passes
		// this to changeLanguage.
		this.language = sharedPreferences.getString("language", Locale.getDefault().getLanguage());
		this.locationSelectMode = sharedPreferences.getInt("locationSelectMode", 1);
		this.passengerMsisdn = sharedPreferences.getString("passengerMsisdn", null);
		this.registrationId = sharedPreferences.getString("registrationId", null);
		this.soundStatus = sharedPreferences.getBoolean("soundStatus", true);
		this.startTime = sharedPreferences.getLong("startTime", 0);
		// -1 marks a taxi-take time that was never stored, whereas a stored value written as 0
		// reads back as 0.
		this.taxiTakeTime = sharedPreferences.getLong("taxiTakeTime", -1);
		this.transactionId = sharedPreferences.getString("transactionId", null);
		this.vibrationStatus = sharedPreferences.getBoolean("vibrationStatus", true);
		this.locationListString = sharedPreferences.getString("locationListString", null);
		this.standByDuration = sharedPreferences.getInt("standByDuration", 0);

		this.setState(STATE_LOADED);
		// The returned string is discarded; the call only writes the field dump to the log.
		this.toString();
	}

	/**
	 * Commits right away, so the stored "state" matches the field after every call.
	 */
	public void setState(int state) {
		this.state = state;
		sharedPreferences.edit().putInt("state", state).commit();
	}

	/**
	 * The order matters: sendLogout reads user.getMsisdn, so it must run before setUser(null)
	 * clears the user, and deleteState runs last.
	 */
	public void logoutUser(int activity) {
		setLoggedOut(true);
		sendLogout(activity);
		deleteUserFromPreferences();
		deleteKeyEnteredBefore();
		// With a null user, saveUserToPreferences stores the JSON literal "null" under "user"
		// again. loadUser reads that back as null, so getCurrentUser returns null after logout.
		setUser(null);
		deleteState();
	}

	/**
	 * "keyEntered" is not among the keys deleteState removes, so logoutUser clears it separately.
	 */
	public void deleteKeyEnteredBefore() {
		sharedPreferences.edit().remove("keyEntered").commit();
	}

	public boolean isKeyEnteredBefore() {
		return sharedPreferences.getBoolean("keyEntered", false);
	}

	public void setKeyEnteredBefore(boolean keyEntered) {
		sharedPreferences.edit().putBoolean("keyEntered", keyEntered).commit();
	}

	public PastTrip getPastTrip() {
		return pastTrip;
	}

	/**
	 * Persists and commits without checking SAVE_TO_SHARED_PREFERENCES.
	 */
	public void setPastTrip(PastTrip pastTripParam) {
		this.pastTrip = pastTripParam;
		savePastTripToPref(this.pastTrip, true);
	}

	/**
	 * A null trip is stored as a null string under "pastTrip"; loadState then leaves pastTrip
	 * unchanged.
	 */
	private void savePastTripToPref(PastTrip pastTrip, boolean isCommit) {
		String pastTripString = null;
		if (pastTrip != null) {
			Gson gson = new Gson();
			Type fooType = new TypeToken<PastTrip>() {
			}.getType();
			pastTripString = gson.toJson(pastTrip, fooType);
		}
		if (isCommit)
			sharedPreferences.edit().putString("pastTrip", pastTripString).commit();
		else
			sharedPreferences.edit().putString("pastTrip", pastTripString).commit();
	}

	protected void setLoginMsisdn(String msisdn) {
		EnhancedSharedPreferences preferences;
		preferences = EnhancedSharedPreferences.getPreferences(getApplicationContext());
		preferences.edit().putString("login_msisdn", msisdn).commit();
	}

	/**
	 * Requires a non-null user, since user.getMsisdn is called without a check. It stores the
	 * displayable MSISDN for the next login, then builds a COMM_LOGOUT request with the user's
	 * MSISDN and the caller's activity id and sends it.
	 */
	public void sendLogout(int activity) {
		
		
		String countryCode;
		EnhancedSharedPreferences preferences;
		preferences = EnhancedSharedPreferences.getPreferences(getApplicationContext());
		// Falls back to POCConstants.COUNTRY_CODE_MCC when no login country code was stored.
		countryCode = preferences.getString("login_countryCode", POCConstants.COUNTRY_CODE_MCC);
		// Written before the request is sent, so the login number is kept even if sending fails.
		setLoginMsisdn(TaxiUtils.getMsisdnShowable(countryCode, user.getMsisdn()));
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_LOGOUT);
		request.setMsisdn(this.user.getMsisdn());
		request.setActivity(activity);
		
		// Any exception from sending is logged through TaxiLogger and not rethrown, so logoutUser
		// goes on clearing local state.
		try {
			CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
			syncTask.executeCommunicationRequest(request);
			
		} catch (ConnectionNotFoundException e) {
			TaxiLogger.logError(getApplicationContext(), TAG, "Logout message cannot be sent", e);

		} catch (Exception e) {
			TaxiLogger.logError(getApplicationContext(), TAG, "Logout message cannot be sent", e);

		}

	}

	/**
	 * Joins the fields with no separators, for example "appMode:0transactionId:null...", and logs
	 * the result at error level. If a call such as lastOrder.getCompanyId throws, the part built
	 * so far is still returned.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("appMode:" + appMode);
			sb.append("transactionId:" + transactionId);
			sb.append("user:" + (user == null ? "null" : user.getMsisdn()));
			sb.append("lastOrder:" + lastOrder.getCompanyId());
			sb.append("comingTaxi:" + comingTaxi);
			sb.append("route:" + route);
			sb.append("startPoint:" + startPoint);
			sb.append("endPoint:" + endPoint);
			sb.append("detailMode:" + detailMode);
			sb.append("taxiPassengerRoute:" + taxiPassengerRoute);
			sb.append("cameraLocation:" + cameraLocation);
			sb.append("passengerLocation:" + passengerLocation);
			sb.append("endpointLocation:" + endpointLocation);
			sb.append("cameraZoom:" + cameraZoom);
			sb.append("taxiTakeTime:" + taxiTakeTime);
			sb.append("taxiTakeLocation:" + taxiTakeLocation);
			sb.append("startTime:" + startTime);
			sb.append("endTime:" + endTime);
			sb.append("passengerMsisdn:" + passengerMsisdn);
			sb.append("isLoggedOut:" + isLoggedOut);
			sb.append("locationSelectMode:" + locationSelectMode);
			sb.append("registrationId:" + registrationId);
			sb.append("soundStatus:" + soundStatus);
			sb.append("vibrationStatus:" + vibrationStatus);
			sb.append("helpStatus:" + helpStatus);
			sb.append("language:" + language);
		} catch (Exception ex) {
			Log.e(TAG, "tostring error", ex);
		}
		String retStr = sb.toString();
		Log.e(TAG, retStr);
		return retStr;
	}

	public boolean isOrderCanceledFromScheduler() {
		return orderCanceledFromScheduler;
	}

	public void setOrderCanceledFromScheduler(boolean orderCanceledFromScheduler) {
		this.orderCanceledFromScheduler = orderCanceledFromScheduler;
	}

	public int getLastActivityId() {
		return lastActivityId;
	}

	public void setLastActivityId(int lastActivityId) {
		this.lastActivityId = lastActivityId;
	}

	/**
	 * 0 means not cached, so a stored 0 causes a fresh read on every call. deleteState removes the
	 * key but leaves the cached field as it is.
	 */
	public long getForgotPasswordTime() {
		if (forgotPasswordTime == 0) {
			forgotPasswordTime = sharedPreferences.getLong("forgotPasswordTime", 0);
		}
		return forgotPasswordTime;
	}

	public void setForgotPasswordTime(long forgotPasswordTime) {
		this.forgotPasswordTime = forgotPasswordTime;
		sharedPreferences.edit().putLong("forgotPasswordTime", forgotPasswordTime).commit();
	}

	/**
	 * Same lazy read as getForgotPasswordTime, under "sendSMSKeyTime".
	 */
	public long getSendSMSKeyTime() {
		if (sendSMSKeyTime == 0) {
			sendSMSKeyTime = sharedPreferences.getLong("sendSMSKeyTime", 0);
		}
		return sendSMSKeyTime;
	}

	public void setSendSMSKeyTime(long sendSMSKeyTime) {
		this.sendSMSKeyTime = sendSMSKeyTime;
		sharedPreferences.edit().putLong("sendSMSKeyTime", sendSMSKeyTime).commit();
	}

	public String getUserCountyFromLocation() {
		return userCountyFromLocation;
	}

	/**
	 * Persisted without checking SAVE_TO_SHARED_PREFERENCES; loadState reads it back, and
	 * deleteState does not remove it.
	 */
	public void setUserCountyFromLocation(String userCountyFromLocation) {
		this.userCountyFromLocation = userCountyFromLocation;
		sharedPreferences.edit().putString("userCountyFromLocation", userCountyFromLocation).commit();	
	}

	/**
	 * Read lazily while null; loadState also fills it, so this read mostly matters after
	 * deleteState removed the key while the field is null.
	 */
	public String getLocationListString() {
		if (locationListString == null) {
			locationListString = sharedPreferences.getString("locationListString", null);
		}
		return locationListString;
	}

	public void setLocationListString(String locationListString) {
		this.locationListString = locationListString;
		sharedPreferences.edit().putString("locationListString", locationListString).commit();
	}

	public int getStandByDuration() {
		return standByDuration;
	}

	/**
	 * Written straight to preferences; deleteState removes the key, but the field keeps its value
	 * until loadState or this setter runs.
	 */
	public void setStandByDuration(int standByDuration) {
		this.standByDuration = standByDuration;
		sharedPreferences.edit().putInt("standByDuration", standByDuration).commit();
	}

}
