/*
 * Shows the card payment web page for the transaction id passed in the intent, and when the screen
 * closes asks the map screen to check that transaction's result.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.drametia.taxibu.passenger.R;

public class Taxi_CreditCard_MilliKart extends Taxi_Main_ActivityUI {
	
	private static String TAG = "Taxi_CreditCard_MilliKart";
	private String transactionId;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_credit_card_millikart_web);
		transactionId = getIntent().getStringExtra("transactionId");
		

		WebView mWebview = (WebView) findViewById(R.id.millikartweb);
		// The id is encoded so characters in it cannot break the query string.
		String url = "https://test.millikart.az:7444/ecomm2/ClientHandler?trans_id="+ Uri.encode(transactionId);
		Log.v(TAG,url);

		mWebview.loadUrl(url);

	}

	/**
	 * Leaving the page has the map check this transaction's result.
	 */
	@Override
	public void finish() {
		super.finish();
		// Skipped when the map screen has no live instance, so the result is then not checked from
		// here.
		if (Taxi_Main_Map_OSM.getInstance() != null) {
			Taxi_Main_Map_OSM.getInstance().checkCreditCardTransactionResult(transactionId);
		}
	}

}
