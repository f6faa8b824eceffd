/*
 * Runs the passenger sign-up screen: it reads name, phone, country code, both passwords and the
 * terms checkbox, checks them, and sends a COMM_SIGNUP request through
 * CommunicationChannelSyncTask while keeping a matching User in a field. The reply comes back
 * through setAsycReturn. On success it stores that User in the application's global data, opens
 * Taxi_Login_Enter_Key and, if a photo was taken, uploads it. The photo is written to a file by
 * the camera app, and onActivityResult scales it to the photo button, rotates it by its EXIF tag
 * and stores it globally. The latest created instance is kept in a static field for getInstance.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.FileUtils;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class Taxi_Register extends Taxi_Main_ActivityUI {
	
	public static final String TAG = "Taxi_Register";

	private EditText txtUserName; 
	private EditText txtPhone;
	private EditText txtPassword;
	private EditText txtPasswordValidate;
	private CheckBox useTermsCheck;
	private EditText txtPlate;
	private EditText loginUserCountryCode;
	
	/**
	 * Static and set by the constructor, so every instance shares it. It decides whether the plate
	 * field is shown and whether a plate is sent.
	 */
	private static int USER_TYPE_ID;
	
	private Button btnRegister;
	
	/**
	 * Set in onCreate, so getInstance returns null until the first instance is created and
	 * afterwards returns the newest one.
	 */
	private static Taxi_Register me;
	/**
	 * Built in btnRegisterClick when the request is sent and read back in setAsycReturn once the
	 * reply arrives.
	 */
	private User user;
	/**
	 * Becomes true only after a camera photo has been decoded and stored, and it decides whether
	 * the image is uploaded after a successful sign-up.
	 */
	private boolean userImageChanged = false;
	String path = "";

	public Taxi_Register(){
		super(Constants.ACTIVITY_REGISTER);
		USER_TYPE_ID = User.USER_TYPE_PASSENGER;
	}
	
	public static Taxi_Register getInstance(){
		return me;
	}
	
	@TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is only logged, so the screen stays open with whatever views
		// were bound.
		try {
			super.onCreate(savedInstanceState);
			me = this;
			if(Build.VERSION.SDK_INT >= 14){
				getActionBar().hide();		
			}
			init();
		} catch (Throwable e) {
			Log.e(TAG,"Error in init",e);
		}

	}
	
	
	
	/**
	 * Replaces the locale in the base context's resources, records it through
	 * setLanguageCountryInMemory, then calls onConfigurationChanged on the instance returned by
	 * getInstance, which is the newest one created.
	 */
	public void changeLanguage(String lang) {
		Locale myLocale = new Locale(lang);
		Resources res = getBaseContext().getResources(); 
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = myLocale;
	    res.updateConfiguration(conf, dm);
	    
	    setLanguageCountryInMemory();
	    
	    Taxi_Register.getInstance().onConfigurationChanged(conf);
	}


	
	 
	
	private void init(){
		setContentView(R.layout.taxi_member_registration);
		txtUserName = (EditText)findViewById(R.id.RegistrationUsername);
		txtPhone = (EditText) findViewById(R.id.RegistrationUserPhone);
		txtPassword = (EditText) findViewById(R.id.RegistrationUserPassword);
		txtPasswordValidate = (EditText) findViewById(R.id.RegistrationUserPasswordValidate);
		useTermsCheck = (CheckBox) findViewById(R.id.UseTermsCheck);
		txtPlate = (EditText) findViewById(R.id.RegistrationUserPlate);
		loginUserCountryCode = (EditText) findViewById(R.id.LoginUserCountryCode);
		
		if (USER_TYPE_ID == User.USER_TYPE_TAXI_DRIVER)
			txtPlate.setVisibility(View.VISIBLE);
		else
			txtPlate.setVisibility(View.GONE);

		// The field is prefilled as "+" followed by getUserCountryMCC(); btnRegisterClick strips
		// that leading "+" again before use.
		loginUserCountryCode.setText("+" + getUserCountryMCC());
		
		ImageButton photoButton = (ImageButton)findViewById(R.id.RegistrationPhotoView);
		
		photoButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dispatchTakePictureIntent();
			}
			
		});
		
		btnRegister =(Button) findViewById(R.id.RegistrationBtnRegister);
		
		txtPhone.requestFocus();
		
		// Hands the register button to the base class through setEnabledButtons, before
		// btnRegisterClick calls setEnabledButtons(false).
		ArrayList<View> listView = new ArrayList<View>();
		listView.add(btnRegister);
		setEnabledButtons(listView);
	}
	

	
	/**
	 * Disables the buttons, gives click sound and vibration feedback, then checks the input in
	 * this order: required fields, matching passwords, accepted terms. The first failed check
	 * shows its message and returns without sending.
	 */
	public void btnRegisterClick(View view){
		try{
			setEnabledButtons(false);
			// The player releases itself in its completion listener, so each click creates and
			// frees its own player.
			final MediaPlayer mp = MediaPlayer.create(Taxi_Register.this, R.raw.click);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();

			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
			
			String msisdn = txtPhone.getText().toString();
			String name = txtUserName.getText().toString();
			String password = txtPassword.getText().toString();
			String passwordValidate = txtPasswordValidate.getText().toString();
			String plate = txtPlate.getText().toString();
			String countryCode = loginUserCountryCode.getText().toString();
			
			// The plate is not among the required fields, so it may be empty even for the driver
			// type.
			if(isStringEmpty(msisdn) || isStringEmpty(name) || isStringEmpty(password) || isStringEmpty(passwordValidate) || isStringEmpty(countryCode)){
				showNotification(getString(R.string.login_fill_all_fields), true);
				return;
			}
			
			if(!password.equals(passwordValidate)){
				showNotification(getString(R.string.login_passwords_must_match), true);
				return;
			}
			
			if(!useTermsCheck.isChecked() ){
				showNotification(getString(R.string.menu_credit_card_add_page_licence_error_message), true);
				return;
			}
			
			// For example "+90" becomes "90", while a code typed as "90" is kept as is.
			if(countryCode.startsWith("+"))
				countryCode = countryCode.substring(1);
			
			// The country code and bare number are stored separately before they are merged into
			// one msisdn below.
			setLoginMsisdn(countryCode, msisdn);
			
			msisdn = TaxiUtils.getMsisdnWithCountryCode(countryCode, msisdn);
			
			//send request
			CommunicationRequest request = new CommunicationRequest();
			request.setUsername(name);
			request.setMsisdn(msisdn);
			request.setPassword(password);
			request.setUserType(USER_TYPE_ID);
			if (USER_TYPE_ID == User.USER_TYPE_TAXI_DRIVER)
				request.setPlate(plate);
			
			// COMM_SIGNUP is the request type that setAsycReturn switches on to handle the reply.
			request.setT(CommunicationRequest.COMM_SIGNUP);
			request.setActivity(Constants.ACTIVITY_REGISTER);
			CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
			syncTask.executeCommunicationRequest(request);
			
			// Holds the merged msisdn and the same name, password and type that were sent, so the
			// global data matches the account on success.
			user = new User();
			user.setMsisdn(msisdn);
			user.setNameSurname(name);
			user.setUserType(USER_TYPE_ID);
			user.setPassword(password);
			if (USER_TYPE_ID == User.USER_TYPE_TAXI_DRIVER)
				user.setPlate(plate);
			
			// The progress indicator stays up until setAsycReturn calls wheelingProcessStop.
			wheelingProcessShow(getString(R.string.sending));
		}catch(ConnectionNotFoundException e){
			showNotification(getString(R.string.app_connection_error), true);
			TaxiLogger.logError(getApplicationContext(), TAG,"Error in onClick",e);
		}
		catch(Exception e){
			showNotification(getString(R.string.error), true);
			TaxiLogger.logError(getApplicationContext(), TAG,"Error in onClick",e);
		}
	
	}

	@Override
	public void setAsycReturn(final int requestType, final String responseMessage) {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try {
				switch (requestType) {
				case CommunicationRequest.COMM_SIGNUP:
					wheelingProcessStop();
					if (CommunicationRequest.isResponseValid(responseMessage)) {
						getApplicationGlobalData().setUser(user);
						Intent intent = new Intent(getApplicationContext(),Taxi_Login_Enter_Key.class);
						startActivity(intent);
						// The image is uploaded under the new user's msisdn and only if a photo
						// was taken on this screen.
						if (userImageChanged)
							FileUtils.sendImageToServer(user.getMsisdn(), getApplicationGlobalData().getUserImage());
					}
					else {
						// Response code "01" is shown as the user-exists message. Any other
						// invalid reply is shown as its raw text.
						if ("01".equals(CommunicationRequest.getResponseCode(responseMessage))){
							showNotification(getString(R.string.registration_user_already_exists), true);
						}
						else
							showNotification(responseMessage, true);
					}
			
					break;
				default:
					break;
				}
				}catch (Throwable e) {
					Log.e(TAG,"Error processing rsponse ",e);
				}
			}
			
			
		});
	}
	
	public void btnUseTerms(View view){
		
		Intent intent = new Intent(getApplicationContext(),Taxi_Register_Use_Terms.class);
		startActivity(intent);
	}

	
	
	/**
	 * Starts the camera only if some app can handle the capture intent. Any old image file is
	 * deleted first, so a stale photo is not decoded later. If getting the file name throws, the
	 * intent still starts, but with no output location.
	 */
	private void dispatchTakePictureIntent() {
		  Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		  // Ensure that there's a camera activity to handle the intent
		  if(takePictureIntent.resolveActivity(getPackageManager()) != null) {
			  try {
				String imageFileName  = FileUtils.getImageFileName(getApplicationContext());
				
				File imageFile = new File(imageFileName);
				if (imageFile.exists())
					imageFile.delete();
				
				Uri uri  = Uri.parse("file://" + imageFileName);
				
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						uri);
			} catch (IOException e) {
				Log.e(TAG,"Error occured ", e);
			}
		    // Request code 11 is the one onActivityResult checks for.
		    startActivityForResult(takePictureIntent, 11);
		  }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Cancelled captures and other request codes are ignored, so the old photo and flag stay.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {

			ImageButton btnImage = (ImageButton)findViewById(R.id.RegistrationPhotoView);
			Bitmap bm = null;
			try{
				bm = BitmapFactory.decodeFile(FileUtils.getImageFile(getApplicationContext()).getAbsolutePath());
	
				// Scales each axis on its own to fill the button. For example, a 2000x1000 photo
				// on a 200x200 button gets factors 0.1 and 0.2, giving 200x200 with the aspect
				// ratio stretched.
				int width = bm.getWidth();
				int height = bm.getHeight();
				int newWidth = btnImage.getWidth();
				int newHeight = btnImage.getHeight();
				// Gather measurements for new sized bitmap
				float scaleWidth = (float) newWidth / width;
				float scaleHeight = (float) newHeight / height;
				// matrix for manipulation
				Matrix matrix = new Matrix();
				// Resize the bitmap
				matrix.postScale(scaleWidth, scaleHeight);
				// The EXIF tag is read from the same file; only the three rotation values add a
				// rotation after the scale, and any other value leaves the image unrotated.
				ExifInterface eInterface = new ExifInterface(FileUtils.getImageFile(getApplicationContext()).getAbsolutePath());
				
				int orientation = eInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Log.d("EXIF", "Exif: " + orientation);
				// Rotate the bitmap according to the EXIF orientation
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
					matrix.postRotate(90);
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
					matrix.postRotate(180);
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					matrix.postRotate(270);
				// Create new Bitmap object
				Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,
						bm.getWidth(), bm.getHeight(), matrix, true);
				// Apply new Bitmap to ImageView object
				btnImage.setImageBitmap(resizedBitmap);
				
				userImageChanged = true;
				
				getApplicationGlobalData().setUserImage(resizedBitmap, true);
			}catch(Exception e){
				// An unreadable file makes decodeFile return null, and the exception that follows
				// also ends here, leaving the flag false.
				showNotification(getString(R.string.error));
				TaxiLogger.logError(getApplicationContext(), TAG, "Error in onActivityResult", e);
			}
		}
	}

}
