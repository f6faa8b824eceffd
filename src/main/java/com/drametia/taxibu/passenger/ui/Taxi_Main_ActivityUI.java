/*
 * Base activity for the passenger screens. It records the resumed screen's id in the application
 * object, owns a single wait dialog plus notification and confirmation dialogs, and turns a
 * registered set of buttons off and on while requests run. It also stores and reads the remembered
 * login number and loads user pictures on worker threads. It prepares the network side as well:
 * the location service, the reply service and a web socket that initNetworkResources waits for.
 * Subclasses send requests and receive their replies through setAsycReturn.
 */
package com.drametia.taxibu.passenger.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.LocationServicesGoogle;
import com.drametia.taxibu.common.communication.LocationServicesOctopus;
import com.drametia.taxibu.common.communication.LocationServicesYandex;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.communication.TaxiWebSocketClient;
import com.drametia.taxibu.common.ui.TaxiConfirmationDialog;
import com.drametia.taxibu.common.ui.TaxiDialog;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.EnhancedSharedPreferences;
import com.drametia.taxibu.common.utils.FileUtils;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of every screen. The activity id is the ac that the screen's requests carry and that
 * ResponseProcessor routes the replies by.
 */
public class Taxi_Main_ActivityUI extends FragmentActivity {

	private static final String TAG = "Taxi_Main_ActivityUI";
	/**
	 * Waited for the web socket to open before the first request, in milliseconds.
	 */
	private static final long WEB_SOCKET_OPEN_TIMEOUT = 5000;

	/**
	 * Static, so all screens share it for the life of the process; checkAndDownloadNewVersion sets
	 * it.
	 */
	protected static boolean isDownloadDialogShown = false;

	/**
	 * Fixed for each screen class by its constructor, and 0 for screens that use the no-argument
	 * one.
	 */
	private final int activityId;
	private int globalDataStatus = ApplicationGlobalData.STATE_NOT_LOADED;
	/**
	 * Empty until a screen registers its buttons, so setEnabledButtons(false) does nothing before
	 * then.
	 */
	private ArrayList<View> enabledButtons = new ArrayList<View>();
	/**
	 * At most one wait dialog exists at a time; this is null when none is showing.
	 */
	private Dialog wheelingProcessDialog;

	public Taxi_Main_ActivityUI(int activityId) {
		this.activityId = activityId;
	}

	public Taxi_Main_ActivityUI() {
		this(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause. The id is stored each time the screen comes to
		// the front.
		getApplicationGlobalData().activityResumed();
		getApplicationGlobalData().setLastActivityId(activityId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApplicationGlobalData().activityPaused();
	}

	/**
	 * Overridden by the screens that send requests; ResponseProcessor hands their replies here.
	 */
	public void setAsycReturn(int requestType, String responseMessage) {
		Log.d(TAG, "Reply not handled by " + getClass().getSimpleName() + ": " + responseMessage);
	}

	public ApplicationGlobalData getApplicationGlobalData() {
		// The cast requires the application class to be ApplicationGlobalData; any other class
		// throws ClassCastException.
		return (ApplicationGlobalData) getApplication();
	}

	public User getCurrentUser() {
		return getApplicationGlobalData().getCurrentUser();
	}

	public void setUser(User user) {
		getApplicationGlobalData().setUser(user);
	}

	public boolean isStringEmpty(String string) {
		return TaxiUtils.isStringEmpty(string);
	}

	/**
	 * The number last used to log in, as typed (without its country code), or null.
	 */
	public String getLoginMsisdn() {
		return EnhancedSharedPreferences.getPreferences(this).getString("login_msisdn", null);
	}

	/**
	 * (null, null) forgets the remembered number.
	 */
	public void setLoginMsisdn(String countryCode, String msisdn) {
		// Each call makes its own wrapper, so edit() gives a fresh editor and commit writes both
		// keys at once. A null value removes its key.
		EnhancedSharedPreferences.getPreferences(this).edit().putString("login_countryCode", countryCode)
				.putString("login_msisdn", msisdn).commit();
	}

	/**
	 * The dialling code (digits only) of the country the user is in, found from countryNames to
	 * countryCodes; the configured one when the country is not known.
	 */
	public String getUserCountryMCC() {
		String country = getApplicationGlobalData().getUserCountyFromLocation();
		if (isStringEmpty(country)) {
			// With no country from location, the configured COUNTRY_CODE is looked up in its
			// place.
			country = POCConstants.COUNTRY_CODE;
		}
		String[] countryNames = getResources().getStringArray(R.array.countryNames);
		String[] countryCodes = getResources().getStringArray(R.array.countryCodes);
		// Both bounds are checked, so arrays of unequal length stop at the shorter one instead of
		// overflowing. Names match case-insensitively, and the code at the same index is returned.
		for (int i = 0; i < countryNames.length && i < countryCodes.length; i++) {
			if (countryNames[i].equalsIgnoreCase(country)) {
				return countryCodes[i];
			}
		}
		// Reached when neither the user's country nor the configured one is in countryNames.
		return POCConstants.COUNTRY_CODE_MCC;
	}

	/**
	 * Keeps the language the resources now show as the app's language, and makes its locale the
	 * default.
	 */
	public void setLanguageCountryInMemory() {
		Locale locale = getResources().getConfiguration().locale;
		// Setting the default also changes any formatting in the process that uses the default
		// locale.
		Locale.setDefault(locale);
		getApplicationGlobalData().setLanguage(locale.getLanguage());
	}

	public TaxiDialog showNotification(String text) {
		return showNotification(text, false);
	}

	/**
	 * @param enableButtons the screen's buttons are enabled again when the dialog is closed
	 */
	public TaxiDialog showNotification(String text, final boolean enableButtons) {
		final TaxiDialog dialog = new TaxiDialog(this);
		dialog.setContentView(R.layout.taxi_notification_dialog);
		((TextView) dialog.findViewById(R.id.NotificationExitText)).setText(text);
		dialog.getOKButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (enableButtons) {
					setEnabledButtons(true);
				}
			}
		});
		// Nothing is shown on a finishing activity, where showing a window can fail; the dialog is
		// returned either way.
		if (!isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public TaxiConfirmationDialog showConfirmation(String text) {
		TaxiConfirmationDialog dialog = new TaxiConfirmationDialog(this, text);
		dialog.show();
		return dialog;
	}

	public void wheelingProcessShow(String text) {
		// Any earlier wait dialog is closed first, so repeated calls never stack them.
		wheelingProcessStop();
		wheelingProcessDialog = new TaxiDialog(this);
		wheelingProcessDialog.setContentView(R.layout.taxi_circular_general_dialog);
		((TextView) wheelingProcessDialog.findViewById(R.id.CircularText)).setText(text);
		wheelingProcessDialog.show();
	}

	public void wheelingProcessStop() {
		if (wheelingProcessDialog != null) {
			wheelingProcessDialog.dismiss();
			wheelingProcessDialog = null;
		}
	}

	/**
	 * The buttons that setEnabledButtons(boolean) turns on and off while a request is under way.
	 */
	public void setEnabledButtons(ArrayList<View> buttons) {
		enabledButtons = buttons;
	}

	public void setEnabledButtons(boolean enabled) {
		for (View button : enabledButtons) {
			button.setEnabled(enabled);
		}
	}

	public void blinkTextView(TextView textView) {
		Animation blink = new AlphaAnimation(1.0f, 0.2f);
		// Fades from full to 0.2 in 100 ms, then back in another 100 ms through one reversed
		// repeat.
		blink.setDuration(100);
		blink.setRepeatCount(1);
		blink.setRepeatMode(Animation.REVERSE);
		textView.startAnimation(blink);
	}

	/**
	 * Asks the user to turn location on, and opens the location settings on yes.
	 */
	public void showNoGPSDialog() {
		final TaxiConfirmationDialog dialog = showConfirmation(getString(R.string.please_enable_gps));
		dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void showPlayServicesUpdateWindowIfNecessary() {
		int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Only errors the user can fix get a dialog; the request code is 1.
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, this, 1);
			if (dialog != null) {
				dialog.show();
			}
		}
	}

	/**
	 * No version source is known to the app, so only the services the app needs are checked, once.
	 */
	public void checkAndDownloadNewVersion() {
		// Set before the check, so the flag records that the check ran even when no dialog
		// appears.
		isDownloadDialogShown = true;
		showPlayServicesUpdateWindowIfNecessary();
	}

	/**
	 * Fetches the user's picture from the image controller into the application's memory.
	 */
	public void loadImageFromServer() {
		// The user is read once, here, so the worker fetches that user's picture even if the
		// current user changes in the meantime.
		final User user = getCurrentUser();
		if (user == null || isStringEmpty(user.getImageId())) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap image = readImage(user.getImageId());
				if (image != null) {
					// setUserImage is called from the worker thread, not the UI thread.
					getApplicationGlobalData().setUserImage(image, false);
				}
			}
		}).start();
	}

	public void showImageOnImageView(final String imageId, final ImageView imageView) {
		if (isStringEmpty(imageId) || imageView == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network read runs off the UI thread and the bitmap is set on the UI thread.
				// Nothing happens if the image cannot be read.
				final Bitmap image = readImage(imageId);
				if (image != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Scaled to the size the view has when this runs.
							imageView.setImageBitmap(resizedBitmap(imageView, image));
						}
					});
				}
			}
		}).start();
	}

	private Bitmap readImage(String imageId) {
		try {
			URL url = FileUtils.createImageUrlFromUUID(imageId);
			InputStream in = url.openStream();
			try {
				// decodeStream gives null for data it cannot decode, and the finally block closes
				// the stream in every case.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, from building the URL to reading it, is logged and gives null.
			Log.e(TAG, "Image " + imageId + " cannot be read", e);
			return null;
		}
	}

	/**
	 * The bitmap scaled to the view's size; unchanged while the view has no size yet.
	 */
	public Bitmap resizedBitmap(ImageView imageView, Bitmap bitmap) {
		if (bitmap == null || imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
			return bitmap;
		}
		// A 300x300 bitmap in a 200x100 view becomes exactly 200x100, so the aspect ratio is not
		// kept; true turns on filtering.
		return Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), true);
	}

	/**
	 * Opens the map as the only screen. A login here ends a logout.
	 */
	public void startMainActivity() {
		getApplicationGlobalData().setLoggedOut(false);
		Intent intent = new Intent(this, Taxi_Main_Map_OSM.class);
		// Clearing the task means back from the map does not return to the login screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Joins what the screens rely on: the location service that POCConstants.MAP_QUERY_TYPE
	 * selects, the screen the status notification opens, the reply listener and an open web
	 * socket. Blocks until the socket opens or a timeout, so it runs off the UI thread.
	 */
	public void initNetworkResources() {
		PersistanceInterface persistance = PersistanceInterface.getInstance();
		// Any value other than Yandex or Octopus falls back to Google.
		switch (POCConstants.MAP_QUERY_TYPE) {
		case Constants.MAP_QUERY_YANDEX:
			persistance.setLocationService(new LocationServicesYandex());
			break;
		case Constants.MAP_QUERY_OCTOPUS:
			persistance.setLocationService(new LocationServicesOctopus());
			break;
		default:
			persistance.setLocationService(new LocationServicesGoogle());
			break;
		}
		persistance.setNotificationUIClass(Taxi_Main_Map_OSM.class);
		// Starting the service when it already runs does not create a second instance.
		startService(new Intent(this, ResponseProcessor.class));
		TaxiWebSocketClient webSocketClient = PocEngine.getInstance().getWebSocketClient();
		long end = System.currentTimeMillis() + WEB_SOCKET_OPEN_TIMEOUT;
		// Polls every 50 ms, so there are at most about 100 sleeps in 5000 ms. It stops early when
		// there is no client, when the socket connects or closes, or when the thread is
		// interrupted.
		while (webSocketClient != null && !webSocketClient.isConnected() && !webSocketClient.isClosed()
				&& System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public void callPhone(String msisdn) {
		// ACTION_DIAL only opens the dialer with the number filled in. The "+" is added here, so
		// msisdn is passed without it.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + msisdn));
		startActivity(intent);
	}

	/**
	 * STATE_NOT_LOADED until the screen has taken the global data in; STATE_LOADED afterwards.
	 */
	public int getGlobalDataStatus() {
		return globalDataStatus;
	}

	public void setGlobalDataStatus(int globalDataStatus) {
		this.globalDataStatus = globalDataStatus;
	}
}
