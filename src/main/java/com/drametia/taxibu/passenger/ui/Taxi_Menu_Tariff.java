/*
 * Shows tariff text fetched from the server. onCreate builds a COMM_TARIFF_DETAIL request for the
 * current user and hands it to CommunicationChannelSyncTask. The reply comes back through
 * setAsycReturn, which moves to the UI thread and puts the response message into the text view
 * when the response is valid. The static instance set in onCreate is what getInstance returns.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

@SuppressLint("NewApi")
public class Taxi_Menu_Tariff extends Taxi_Main_ActivityUI {

	public static final String TAG = "Taxi_Menu_Tariff"; 
	
	private static Taxi_Menu_Tariff me;
	private TextView MenuTariffText;
	
	/**
	 * Returns null until onCreate has run, and after that the most recently created instance.
	 */
	public static Taxi_Menu_Tariff getInstance(){
		return me;
	}

	public Taxi_Menu_Tariff() {
		super(Constants.ACTIVITY_TARIFF);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.taxi_menu_tariff);

			if (android.os.Build.VERSION.SDK_INT >= 14) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setTitle(R.string.menu_tariff_title);
			}

			MenuTariffText = (TextView)findViewById(R.id.MenuTariffText);
			
			// This is set before the request goes out, so getInstance already returns this
			// activity by the time a reply can arrive.
			me = this;
			
			CommunicationRequest request = new CommunicationRequest();
			request.setMsisdn(getCurrentUser().getMsisdn());
			request.setT(CommunicationRequest.COMM_TARIFF_DETAIL);
			request.setActivity(Constants.ACTIVITY_TARIFF);
			
			CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
			syncTask.executeCommunicationRequest(request);
			
		} catch(ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));	
			TaxiLogger.logError(getApplicationContext(), TAG, "Error while initiating past trips ", e);
		} catch(Exception e) {
			showNotification(getString(R.string.error));	
			TaxiLogger.logError(getApplicationContext(), TAG, "Error while initiating past trips ", e);
		}
	}

	@Override
	public void setAsycReturn(final int requestType, final String resultString) {

		// The reply may arrive off the main thread, so the view update is posted to the UI thread.
		// Other request types are ignored, an invalid response leaves the text unchanged, and any
		// error is only logged.
		runOnUiThread(new Runnable() {
			public void run() {

				try {
					switch (requestType) {
					case CommunicationRequest.COMM_TARIFF_DETAIL:

						if (CommunicationRequest.isResponseValid(resultString)) {
							MenuTariffText.setText(CommunicationRequest.getResponseMessage(resultString));
						}
						break;
					}
					
				} catch (Throwable t) {
					Log.e(TAG, "Error after response " + resultString, t);
				}
			}
		});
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

}
