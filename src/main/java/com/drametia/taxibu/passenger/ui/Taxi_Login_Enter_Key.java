/*
 * Runs the key entry screen that opens after login while the account's key is not confirmed. The
 * user types the key and sends it with the button or the keyboard's Done action. The reply arrives
 * in setAsycReturn, where '1' marks the key as entered and opens the main screen, and '0' shows an
 * incorrect-key notice. A resend link asks the server to send the key again, at most once per
 * SEND_SMS_KEY_TIME_INTERVAL, measured from the last resend reply.
 */
package com.drametia.taxibu.passenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

public class Taxi_Login_Enter_Key extends Taxi_Main_ActivityUI {

	private static final String TAG = "Taxi_Login_Enter_Key";
	/**
	 * Set in onCreate and returned by getInstance; this class never clears it.
	 */
	private static Taxi_Login_Enter_Key me;
	private EditText keyText;
	/**
	 * The minimum gap of 600000 ms (ten minutes) between resend requests.
	 */
	private static long SEND_SMS_KEY_TIME_INTERVAL = 600000; //10*60 secs

	public static Taxi_Login_Enter_Key getInstance(){
		return me;
	}

	public Taxi_Login_Enter_Key() {
		super(Constants.ACTIVITY_ENTER_KEY);
	}

	/**
	 * Sets the layout and wires three inputs: Done on the key field and the button both call
	 * sendKey, and the resend text sends COMM_RESEND_PASSWORD. Any throwable during setup is only
	 * logged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.taxi_login_enter_key);
			me =this;
			keyText = (EditText) findViewById(R.id.EnterKeyText);
			keyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						sendKey();
					}
					return false;
				} 
			});

			Button keyButton = (Button) findViewById(R.id.EnterKeyButton);
			TextView resendText = (TextView) findViewById(R.id.ResendPassword);
			resendText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!TaxiUtils.isNetworkConnected(getApplicationContext())) {
							showNotification(getString(R.string.app_connection_error), true);
						} else {
							long sendSMSKeyTime = getApplicationGlobalData().getSendSMSKeyTime();
							// Example: a last resend reply at 2000000 ms and a tap at 2400000 ms
							// gives 400000 < 600000, so only the already-sent notice appears.
							if((System.currentTimeMillis() - sendSMSKeyTime) < SEND_SMS_KEY_TIME_INTERVAL){
								showNotification(getString(R.string.login_forgot_sms_already_sent));
								return;
							}
							blinkTextView((TextView)v);
							CommunicationRequest communicationRequest = new CommunicationRequest();
							communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
							communicationRequest.setT(CommunicationRequest.COMM_RESEND_PASSWORD);
							communicationRequest.setActivity(Constants.ACTIVITY_ENTER_KEY);
							CommunicationChannelSyncTask communicationChannelTask = new CommunicationChannelSyncTask();
							communicationChannelTask.executeCommunicationRequest(communicationRequest);
							showNotification(getString(R.string.enter_sms_resent_check_inbox));
						}
					}catch(ConnectionNotFoundException e){
						showNotification(getString(R.string.app_connection_error));
						TaxiLogger.logError(getApplicationContext(), TAG, e);
					}catch(Exception e){
						showNotification(getString(R.string.error));
						TaxiLogger.logError(getApplicationContext(), TAG, e);
					}
				}
			});

			keyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendKey();
				}
			});
		}catch(Throwable t){
			Log.e(TAG,"Error in init ",t);
		}
	}

	/**
	 * Sends the typed key as the request id in a COMM_CHECK_KEY_CORRECT request for the current
	 * user, and shows a spinner that setAsycReturn stops. An empty key does nothing.
	 */
	protected void sendKey() {
		try{
			String key = keyText.getText().toString();
			if(!TaxiUtils.isStringEmpty(key)){
				CommunicationRequest communicationRequest = new CommunicationRequest();
				communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
				communicationRequest.setId(key);
				communicationRequest.setT(CommunicationRequest.COMM_CHECK_KEY_CORRECT);
				communicationRequest.setActivity(Constants.ACTIVITY_ENTER_KEY);
				CommunicationChannelSyncTask communicationChannelTask = new CommunicationChannelSyncTask();
				communicationChannelTask.executeCommunicationRequest(communicationRequest);
				wheelingProcessShow(getString(R.string.sending));
			}
		}catch(ConnectionNotFoundException e){
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), TAG, e);
		}catch(Exception e){
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), TAG, e);
		}
	}

	/**
	 * Handles replies on the UI thread. For a valid key reply, '1' records the key as entered and
	 * opens the main screen and '0' shows the incorrect-key notice; any other or invalid reply
	 * only stops the spinner. A resend reply of any kind stamps the time used by the resend limit.
	 */
	@Override
	public void setAsycReturn(final int requestType, final String returnValue) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					switch(requestType){
					case CommunicationRequest.COMM_CHECK_KEY_CORRECT:{
						wheelingProcessStop();
						if (CommunicationRequest.isResponseValid(returnValue)) {
							String responseMessage = CommunicationRequest.getResponseMessage(returnValue);
							if("0".equals(responseMessage)){
								Log.v(TAG,"Key is not correct");
								showNotification(getString(R.string.enter_key_incorrect));
							}else if("1".equals(responseMessage)){
								Log.v(TAG,"Key is correct, starting map activity");
								getApplicationGlobalData().setKeyEnteredBefore(true);
								startMainActivity();
							}
						}
						break;
					}
					case CommunicationRequest.COMM_RESEND_PASSWORD: {
						getApplicationGlobalData().setSendSMSKeyTime(System.currentTimeMillis());
						break;
					}                                
					}                         
				}catch (Throwable t) {
					Log.e(TAG,"Error after response "+returnValue,t);
				}
			}                         
		});
	}

	/**
	 * With an empty body, calling finish() on this screen leaves it open.
	 */
	@Override
	public void finish(){

	}
}
