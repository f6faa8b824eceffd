/*
 * Shows the chosen card and pays a past trip with it. onCreate reads the "creditCard" and
 * "pastTrip" extras and shows the card's name, number and owner. Tapping the pay button closes
 * this screen and the list screen, then payTrip sends a COMM_PASSENGER_PAY_BY_CREDIT_CARD request
 * carrying the trip with status 4 and payment type 2. A valid reply triggers a reload of the card
 * list.
 */
package com.drametia.taxibu.passenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.CreditCard;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

import java.util.ArrayList;
import java.util.List;

public class Taxi_Menu_Credit_Card_Payment extends Taxi_Main_ActivityUI {

	public static final String TAG = "Taxi_Menu_Credit_Card_Payment";
	public Taxi_Menu_Credit_Card_Payment() {
		super(Constants.ACTIVITY_CREDIT_CARD_PAYMENT);
	}
	
	private static Taxi_Menu_Credit_Card_Payment me;
	public static Taxi_Menu_Credit_Card_Payment getInstance(){
		return me;
	}
	
	private CreditCard creditCard;
	private PastTrip pastTrip;
	/**
	 * Kept as a field so the click handler can disable it and setAsycReturn can enable it again.
	 */
	private ImageButton paymentButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		setContentView(R.layout.taxi_main_map_credit_card_payment);
		creditCard = (CreditCard)this.getIntent().getSerializableExtra("creditCard");
		pastTrip = (PastTrip)this.getIntent().getSerializableExtra("pastTrip");
		
		TextView creditCardNo = (TextView) findViewById(R.id.CreditCardNumber);
		TextView creditCardName = (TextView) findViewById(R.id.CreditCardShortName);
		TextView creditCardOwner = (TextView) findViewById(R.id.CreditCardOwner);
		
		if (creditCard != null){
			creditCardName.setText(creditCard.getName());
			creditCardNo.setText(creditCard.getNumber());
			creditCardOwner.setText(creditCard.getOwner());
		}
		
		paymentButton = (ImageButton) findViewById(R.id.PaymentButton);
		paymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button blocks a second tap while the payment is being sent.
				paymentButton.setEnabled(false);
				// finish only asks for the screens to close, so payTrip below still runs.
				finish();
				Taxi_Menu_Credit_Card_List.getInstance().finish();
				payTrip(pastTrip);
			}
		});
		
	}
	
	/**
	 * Sends the payment request for the given past trip.
	 * @param pastTrip
	 */
	private void payTrip(PastTrip pastTrip) {
		try {

			CommunicationRequest comReq = new CommunicationRequest();
			comReq.setT(CommunicationRequest.COMM_PASSENGER_PAY_BY_CREDIT_CARD);
			// Takes the msisdn and the username from the trip (its taxi field), not from the
			// current user.
			comReq.setMsisdn(pastTrip.getMsisdn());
			comReq.setUsername(pastTrip.getTaxi());
			
			// The trip object is changed in place before it is sent in a one-element list.
			pastTrip.setStatus(4);
			pastTrip.setPaymentType(2);
			
			List<PastTrip> pastTrips = new ArrayList<PastTrip>(0);
			pastTrips.add(pastTrip);
			
			comReq.setPastTrips(pastTrips);
			comReq.setActivity(Constants.ACTIVITY_CREDIT_CARD_PAYMENT);
			CommunicationChannelSyncTask task = new CommunicationChannelSyncTask();
			task.executeCommunicationRequest(comReq);
		} catch (ConnectionNotFoundException ce){
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(),TAG,"Taxi rate request cannot be sent ", ce);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(),TAG,"Taxi rate request cannot be sent ", e);
		}
	}

	
	@Override
	public void setAsycReturn(final int requestType, final String responseMessage) {
		try {

			// Enabled again for every reply, whatever its request type.
			paymentButton.setEnabled(true);
			
			switch(requestType) {

				case CommunicationRequest.COMM_PASSENGER_PAY_BY_CREDIT_CARD:
					// Only a valid payment reply makes the list screen reload its cards.
					if (CommunicationRequest.isResponseValid(responseMessage)){
						// load credit card list
						Taxi_Menu_Credit_Card_List.getInstance().loadCreditCards();
					}
				break;
						
			default:
				break;
			}
	
		} catch (Throwable t) {
			Log.e(TAG, "Error after response " + responseMessage, t);
		}

	}
	
}
