/*
 * Lets the user edit profile details and take a profile photo. init fills the form from the
 * current user. btnSaveClick validates the form, updates the local user, sends a COMM_UPDATE_USER
 * request and closes the screen. The photo flow is a two-step chain keyed by request code: the
 * camera writes to a temporary file, the PICK_FROM_CAMERA result starts a crop of that file, and
 * the CROP_FROM_FILE result returns a bitmap that is shown, stored in global data and uploaded.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.FileUtils;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

import java.io.File;

@SuppressLint("NewApi")
public class Taxi_Profile_Settings extends Taxi_Main_ActivityUI {

	public static final String TAG = "Taxi_Profile_Settings"; 
	
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the crop result.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_FILE = 2;
	
	/**
	 * Set in onCreate and returned by getInstance; it is null until the first onCreate.
	 */
	private static Taxi_Profile_Settings me;
	private ImageButton photoImage;

	public static Taxi_Profile_Settings getInstance(){
		return me;
	}
	
	public Taxi_Profile_Settings() {
		super(Constants.ACTIVITY_PROFILE_SETTINGS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Any failure during setup, including inside init, is only logged, which can leave the
		// form partly filled.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.taxi_profile_settings);

			if (android.os.Build.VERSION.SDK_INT >= 14) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setTitle(R.string.profile_setting_page_name2);
			}
			
			me = this;
			
			init();
			
		} catch(Throwable t) {
			Log.e(TAG, "Error while initiating profile settings", t);
		}
	}
	
	private void init() {
		
		Spinner taxiBrandSpinner = (Spinner) findViewById(R.id.ProfileSettingsTaxiBrandSpinner);

		ArrayAdapter<?> brandAdapter = ArrayAdapter.createFromResource(this, R.array.taxiBrands, R.layout.taxi_brand_spinner);

		brandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiBrandSpinner.setAdapter(brandAdapter);

		EditText driverPlateText = (EditText) findViewById(R.id.ProfileSettingsDriverPlate);
		EditText phoneNumberText = (EditText) findViewById(R.id.ProfileSettingsPhoneNumber);
		EditText userNameText = (EditText) findViewById(R.id.ProfileSettingsUsername);
		EditText passwordText = (EditText) findViewById(R.id.ProfileSettingsUserPassword);
		EditText passwordRepeatText = (EditText) findViewById(R.id.ProfileSettingsUserPasswordValidate);

		User user = getCurrentUser();

		driverPlateText.setText(user.getPlate());
		phoneNumberText.setText(user.getMsisdn());
		userNameText.setText(user.getNameSurname());
		// The stored password goes into both fields, so a form whose password is left unchanged
		// passes the match check on save.
		passwordText.setText(user.getPassword());
		passwordRepeatText.setText(user.getPassword());

		// The spinner is hidden for every user type; only the plate field depends on the type,
		// shown for drivers and hidden otherwise.
		if (user.getUserType() == User.USER_TYPE_TAXI_DRIVER) {
			taxiBrandSpinner.setVisibility(View.GONE);
			driverPlateText.setVisibility(View.VISIBLE);
		} else {
			taxiBrandSpinner.setVisibility(View.GONE);
			driverPlateText.setVisibility(View.GONE);
		}

		photoImage = (ImageButton) findViewById(R.id.ProfileSettingsPhotoButton);
		photoImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dispatchTakePicFromfile();
			}
		});

		// A stored photo is scaled to the button before it is shown; without one, only drivers get
		// a prompt to upload.
		Bitmap userPhoto = getApplicationGlobalData().getUserImage();
		if (userPhoto != null) {
			userPhoto = resizedBitmap(photoImage, userPhoto);
			photoImage.setImageBitmap(userPhoto);
		} else if (user.getUserType() == User.USER_TYPE_TAXI_DRIVER) {
			showNotification(getString(R.string.profile_settings_upload_photo));
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * Replies, including the reply to the update request, are ignored on this screen.
	 */
	@Override
	public void setAsycReturn(int requestType, String resultString) {
	}
	
	public void btnSaveClick(View v) {

		try {
			EditText driverPlateText = (EditText) findViewById(R.id.ProfileSettingsDriverPlate);
			EditText phoneNumberText = (EditText) findViewById(R.id.ProfileSettingsPhoneNumber);
			EditText userNameText = (EditText) findViewById(R.id.ProfileSettingsUsername);
			EditText passwordText = (EditText) findViewById(R.id.ProfileSettingsUserPassword);
			EditText passwordRepeatText = (EditText) findViewById(R.id.ProfileSettingsUserPasswordValidate);

			String phoneNumber = phoneNumberText.getText().toString();
			String userName = userNameText.getText().toString();
			String password = passwordText.getText().toString();
			String passwordRepeat = passwordRepeatText.getText().toString();
			String driverPlate = driverPlateText.getText().toString();

			// Phone and name are always required, and the plate is required only for drivers.
			if (isStringEmpty(phoneNumber) || isStringEmpty(userName) || (getCurrentUser().getUserType() == User.USER_TYPE_TAXI_DRIVER && isStringEmpty(driverPlate))) {
				showNotification(getString(R.string.login_fill_all_fields));
			} else {
				
				// The passwords are compared only when both are non-empty, so if one field is
				// blank the check is skipped and the first field is saved as entered.
				if (!isStringEmpty(password) && !isStringEmpty(passwordRepeat) && !password.equals(passwordRepeat)) {
					showNotification(getString(R.string.login_passwords_must_match));
				} else {

					// The user type comes from the current user, not from the form, so saving
					// never changes it.
					CommunicationRequest request = new CommunicationRequest();
					request.setUsername(userName);
					request.setMsisdn(phoneNumber);
					request.setPassword(password);
					request.setUserType(getCurrentUser().getUserType());
					request.setPlate(driverPlate);
					request.setT(CommunicationRequest.COMM_UPDATE_USER);
					request.setActivity(Constants.ACTIVITY_PROFILE_SETTINGS);
					
					// The local user is updated and stored with setUser before the request is
					// sent, and the screen finishes without waiting for the server reply.
					User user = getCurrentUser();
					user.setNameSurname(userName);
					user.setUserType(request.getUserType());
					user.setPassword(password);
					user.setPlate(driverPlate);

					setUser(user);

					CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
					syncTask.executeCommunicationRequest(request);
					
					finish();
				}
			}

		} catch(ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));	
			TaxiLogger.logError(getApplicationContext(), TAG, "Settings save failed ", e);
		} catch(Exception e) {
			showNotification(getString(R.string.error));	
			TaxiLogger.logError(getApplicationContext(), TAG, "Settings save failed ", e);
		}
	}
	
	/**
	 * Always points at tmp.jpg in the upload image folder, so each capture overwrites the last
	 * one; returns null if the folder lookup throws.
	 */
	private Uri getTempImageUri() {
		Uri returnImageUri = null;
		try {
			File path = new File(PersistanceInterface.getInstance().getUploadImageFolder(), "tmp.jpg");
			returnImageUri = Uri.fromFile(path);
		} catch(Exception e){
			// uri stays null
		}
		return returnImageUri;
	}	
	
	/**
	 * When no temporary URI can be built, the camera is not started and the tap does nothing.
	 */
	private void dispatchTakePicFromfile() {

		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
			Uri imageUri = getTempImageUri();
			if (imageUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri());
				startActivityForResult(intent, PICK_FROM_CAMERA);
			}
		} catch (Exception e) {
			TaxiLogger.logError(getApplicationContext(), TAG, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Step one of the chain: a successful capture leads straight into cropping the saved file,
		// and if the crop cannot be started the exception is logged.
		if (requestCode == PICK_FROM_CAMERA) {
			if (resultCode == RESULT_OK) {

				try {
					cropCapturedImage();
				} catch (Exception e) {
					Log.e(TAG, "Sorry - your device doesn't support the crop action!");
					 TaxiLogger.logError(getApplicationContext(), TAG, e);
				}
			} else {
				Log.e(TAG, "take photo resultcode:" + resultCode);
			}
		}

		// Step two: the crop result holds the bitmap in the data extra because return-data was
		// requested. The resized copy is shown and kept in global data, while the crop result
		// itself is what gets sent to the server.
		if (requestCode == CROP_FROM_FILE) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					Bitmap resizedPhoto = resizedBitmap(photoImage, photo);
					photoImage.setImageBitmap(resizedPhoto);
					getApplicationGlobalData().setUserImage(resizedPhoto, true);

					// send the image to the server
					FileUtils.sendImageToServer(getCurrentUser().getMsisdn(), photo);

				}
			} else {
				Log.e(TAG, "crop photo resultcode:" + resultCode);
			}
		}
	}

	public void cropCapturedImage() {
		if (getTempImageUri() != null) {
			// The crop asks for a 1:1 aspect ratio and a 290 by 290 JPEG output, returned inline
			// instead of written to a file.
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(getTempImageUri(), "image/*");
			cropIntent.putExtra("crop", "true");

			// indicate aspect of desired crop
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);

			// indicate output X and Y
			cropIntent.putExtra("outputX", 290);
			cropIntent.putExtra("outputY", 290);

			// retrieve data on return
			cropIntent.putExtra("return-data", true);

			cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);

			startActivityForResult(cropIntent, CROP_FROM_FILE);
		}
	}
	
	
}
