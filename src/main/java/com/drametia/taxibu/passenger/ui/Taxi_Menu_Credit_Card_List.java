/*
 * Lists the user's saved cards, one table row per card, and decides what tapping a row does. The
 * "mode" intent extra picks between opening the edit screen (MODE_ADD) and the payment screen with
 * the "pastTrip" extra (MODE_PAY). loadCreditCards removes the existing rows and sends a
 * COMM_FIND_CREDIT_CARDS request. setAsycReturn then parses the JSON reply into cards and appends
 * a row for each. The add and payment screens reach loadCreditCards through getInstance to refresh
 * this list after their own requests succeed.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.CreditCard;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Taxi_Menu_Credit_Card_List extends Taxi_Main_ActivityUI{
	
	/*========================================= LOGLAMA VE DEBUG İÇİN	-----**/
	public static final String TAG = "Taxi_Menu_Credit_Card_List";	
	/*============= ekranda birden daha fazla activity asenkron ==========**/
	/*============= istek varsa bu set edilmeli			 ==========**/
	/*================================= asenkron işlemler için dinlemek========*/
	public Taxi_Menu_Credit_Card_List() {
		// Passes the activity id to the base class; loadCreditCards sets the same constant on its
		// request.
		super(Constants.ACTIVITY_CREDIT_CARDS);
	}
	/*================================= asekron işlemler için instance========*/
	private static Taxi_Menu_Credit_Card_List me;
	public static Taxi_Menu_Credit_Card_List getInstance()
	{
		return me;
	}
	
	/**
	 * Chooses the row click action; an intent without "mode" falls back to 0, which is MODE_ADD.
	 */
	private int mode = MODE_ADD;
	/**
	 * The trip to pay for, passed on to the payment screen; it is only forwarded in MODE_PAY.
	 */
	private PastTrip pastTrip;
	
	public static final int MODE_ADD = 0;
	public static final int MODE_PAY = 1;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is only logged, so the screen can open without rows.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.taxi_menu_credit_card_list); 
			
			if(Build.VERSION.SDK_INT>=14)
			{
				ActionBar ab = getActionBar();
				ab.setDisplayHomeAsUpEnabled(true);
				getActionBar().setTitle(R.string.menu_credit_card_list_page_name1);
			}
			
			mode = getIntent().getIntExtra("mode", 0);
			pastTrip = (PastTrip)this.getIntent().getSerializableExtra("pastTrip");
			
			// Assigned before the first load so other screens can reach this instance.
			me = this;

			loadCreditCards();

			
		} catch (Throwable t) {
			Log.e(TAG, "Error while initiating credit card list view ", t);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	

	@Override
	public void setAsycReturn(final int requestType, final String responseMessage) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					switch(requestType) {
						case CommunicationRequest.COMM_FIND_CREDIT_CARDS:

							if (CommunicationRequest.isResponseValid(responseMessage)){
								// getResponseMessage pulls the payload out of the raw reply before
								// it is parsed as JSON.
								String _responseMessage = CommunicationRequest.getResponseMessage(responseMessage);
								Gson gson = new Gson();
							    // The TypeToken keeps the generic element type, which a plain
							    // class literal cannot express, so Gson builds CreditCard objects.
							    Type fooType = new TypeToken<ArrayList<CreditCard>>() {}.getType();
							    
								List<CreditCard> creditCards = gson.fromJson(_responseMessage, fooType);
								// Rows are appended in reply order; duplicates are avoided only
								// because loadCreditCards clears the table before each request.
								for (CreditCard _creditCard : creditCards) {
									showCreditCardInTable(_creditCard);
								}
	        	    	    
							}
							break;
								
					default:
						break;
					}

				} catch (Throwable t) {
					Log.e(TAG, "Error after response " + responseMessage, t);
				}
			}
		});
	}
	
	private void showCreditCardInTable(final CreditCard creditCard){
		
		TableLayout creditCardlistTable = (TableLayout) findViewById(R.id.CreditCardTableLayout);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each card gets its own inflated row, and the click listener captures that row's card.
		final TableRow row = (TableRow) inflater.inflate(R.layout.credit_card_row, null);
		TextView creditCardName = (TextView) row.findViewById(R.id.MenuCreditCardListName);
		
		creditCardName.setText(creditCard.getName());
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Mode values other than MODE_ADD and MODE_PAY make the row do nothing when
				// tapped.
				if (mode == MODE_ADD){
					Intent intent = new Intent(getApplicationContext(), Taxi_Menu_Credit_Card_Add.class);
					intent.putExtra("creditCard", creditCard);
					startActivity(intent);
				} else if (mode == MODE_PAY){
					Intent intent = new Intent(getApplicationContext(), Taxi_Menu_Credit_Card_Payment.class);
					intent.putExtra("creditCard", creditCard);
					intent.putExtra("pastTrip", pastTrip);
					startActivity(intent);
				}
				
			}
		});
			
		/* credit card table layout add created row to end */
		creditCardlistTable.addView(row);	

	}
	
	public void loadCreditCards(){
		try {
			/* clear credit card rows from the table */
			TableLayout creditCardlistTable = (TableLayout) findViewById(R.id.CreditCardTableLayout);
		
			int count = creditCardlistTable.getChildCount();
			// Walks backwards so removing a child does not shift the indexes still to be visited;
			// children that are not TableRows are kept.
			for (int i = count - 1; i >= 0; i--) {
			    final View child = creditCardlistTable.getChildAt(i);
			    if (child instanceof TableRow) 
			    	creditCardlistTable.removeView(child);
			}	
			
			// The table is cleared before the request is sent, so a failed request leaves it empty
			// and shows an error.
			CommunicationRequest comReq = new CommunicationRequest();
			comReq.setMsisdn(getCurrentUser().getMsisdn());
			comReq.setT(CommunicationRequest.COMM_FIND_CREDIT_CARDS);
			comReq.setActivity(Constants.ACTIVITY_CREDIT_CARDS);
			CommunicationChannelSyncTask task = new CommunicationChannelSyncTask();
			task.executeCommunicationRequest(comReq);
			
		} catch (ConnectionNotFoundException ce){
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(),TAG, ce);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(),TAG, e);
		}
	}

	public void btnMenuCreditCardAddClick(View v) {
		// Checks the network before opening the add screen, because that screen sends its result
		// to the server.
		if (TaxiUtils.isNetworkConnected(getApplicationContext()))
		{
			Intent creditCardAddIntent = new Intent(getApplicationContext(), Taxi_Menu_Credit_Card_Add.class);
			startActivity(creditCardAddIntent);
		}
		else
		{
			showNotification(getString(R.string.app_connection_error));
		}
	}

}
