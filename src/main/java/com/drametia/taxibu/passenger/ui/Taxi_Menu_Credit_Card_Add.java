/*
 * Lets the passenger add a new card or edit an existing one, then sends it to the server. onCreate
 * fills the form from an optional "creditCard" extra and sets up the expiry spinners. A text
 * watcher keeps the card number in dash-separated groups of four. The save button checks the terms
 * box and the three text fields, sends a COMM_CREDIT_CARD_UPDATE request and closes the screen.
 * When a valid reply arrives in setAsycReturn, the card list screen is told to reload through its
 * static instance.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.CreditCard;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

import java.util.ArrayList;
import java.util.List;

public class Taxi_Menu_Credit_Card_Add extends Taxi_Main_ActivityUI{

	/*========================================= LOGLAMA VE DEBUG İÇİN	-----**/
	public static final String TAG = "Taxi_Menu_Credit_Card_Add";	
	/*============= ekranda birden daha fazla activity asenkron ==========**/
	/*============= istek varsa bu set edilmeli			 ==========**/
	/*================================= asenkron işlemler için dinlemek========*/
	public Taxi_Menu_Credit_Card_Add() {
		// Passes the activity id to the base class; the save handler puts the same constant on the
		// outgoing request.
		super(Constants.ACTIVITY_CREDIT_CARD_DETAIL);
	}
	/*================================= asekron işlemler için instance========*/
	private static Taxi_Menu_Credit_Card_Add me;
	public static Taxi_Menu_Credit_Card_Add getInstance()
	{
		return me;
	}
	
	/**
	 * Is null when adding a card and holds the card passed as the "creditCard" extra when editing;
	 * the save handler creates it on demand and then fills it from the form.
	 */
	private CreditCard creditCard;
	
	/**
	 * Holds the last accepted card number text, which is restored when a group grows past four
	 * characters.
	 */
	String previousCardNo;
	/**
	 * Is set to 1 by the key listener when the delete key is seen, so the next text change does
	 * not re-insert a dash; it is reset to 0 once that change is handled.
	 */
	int keyDel;
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Guards the action bar calls so they run only on API level 14 and above; the up button
		// then reaches onOptionsItemSelected as android.R.id.home.
		if(Build.VERSION.SDK_INT>=14)
		{
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.menu_credit_card_add_page_name1);
		}
		
		// Must be set before any async reply can call back into this screen.
		me = this;
		setContentView(R.layout.taxi_menu_credit_card_add);     
		
		final EditText creditCardNoView = (EditText) findViewById(R.id.MenuCreditCardAddCardNo);
		
		// inserts a dash after every four digits, blocks longer than four are reverted
		creditCardNoView.addTextChangedListener(new TextWatcher(){
		    
			@Override 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Turns false if any dash-separated group is longer than four characters, for
				// example "12345" pasted into an empty field.
				boolean test = true;
				String[] cardNumbers = creditCardNoView.getText().toString().split("-");
				
	            for(int i = 0;i < cardNumbers.length; i++)
	            {
	            	if (cardNumbers[i].length() > 4 ){
	            		test = false;
	        		}
	            }
	            
	            if(test){
		            
					// A fresh key listener is registered on every accepted change; it only flags
					// deletions and returns false, so the key is still handled normally.
					creditCardNoView.setOnKeyListener(new View.OnKeyListener() {
						
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_DEL) {
								keyDel = 1;			                    
			                }
							return false;
						}
					});
					
		            if (keyDel == 0) {
		            	
		            	 
			            // Appends a dash when the length is 4, 9 or 14. For example, typing the
			            // fourth digit of "1234" gives length 4 and (4+1)%5 == 0, so the text
			            // becomes "1234-". The setText call fires this watcher again with length
			            // 5, where no dash is added.
			            if((creditCardNoView.getText().length() + 1 ) % 5 == 0){ 
	
			            	// Stops a fourth dash: at "1234-5678-9012-3456" the length is 19 and
			            	// 20%5 == 0, but split gives 4 groups, so no dash is added.
			            	if(creditCardNoView.getText().toString().split("-").length<=3)
			            		{
						            creditCardNoView.setText(creditCardNoView.getText()+"-");
						            creditCardNoView.setSelection(creditCardNoView.getText().length());
			            		}	          
			            }
            
		                previousCardNo = creditCardNoView.getText().toString();                 
		            } else {
		                previousCardNo = creditCardNoView.getText().toString();
		                keyDel = 0;
		                
		            }	
	            }else {
	            	// Rejects the edit by restoring the last accepted text; this fires the watcher
	            	// again with text whose groups all pass the check.
	            	creditCardNoView.setText(previousCardNo);
	            }
		     }
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		creditCard = (CreditCard)this.getIntent().getSerializableExtra("creditCard");
		
		final Spinner expireMonthSpinner = (Spinner) findViewById(R.id.MenuCreditCardAddCardExpireMonth);
		final Spinner expireYearSpinner = (Spinner) findViewById(R.id.MenuCreditCardAddCardExpireYear);

		ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(
				this, R.array.creditcardexpiremonth,R.layout.credit_card_expire_spinner);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		expireMonthSpinner.setAdapter(monthAdapter);
		
        ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(
        		this, R.array.creditcardexpireyear,R.layout.credit_card_expire_spinner);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        expireYearSpinner.setAdapter(yearAdapter);
        
        final TextView creditCardNameView = (TextView) findViewById(R.id.MenuCreditCardAddCardShortName);
		final TextView creditCardOwnerView = (TextView) findViewById(R.id.MenuCreditCardAddOwner);
        
		// Fills the form only in edit mode; the spinners are matched to the stored month and year
		// strings by value through the adapters.
		if (creditCard != null){
			creditCardNameView.setText(creditCard.getName());
			creditCardNoView.setText(creditCard.getNumber());
	        creditCardOwnerView.setText(creditCard.getOwner());
	        expireMonthSpinner.setSelection(monthAdapter.getPosition(creditCard.getExpiryMonth()));
	        expireYearSpinner.setSelection(yearAdapter.getPosition(creditCard.getExpiryYear()));
		}
	       
		ImageButton saveButton = (ImageButton) findViewById(R.id.BtnMenuCreditCardAddSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					CheckBox termsCheckBox = (CheckBox)findViewById(R.id.MenuCreditCardAddLicenceCheck);
					// The terms box is checked first, so no field is read or validated until it is
					// ticked.
					if (!termsCheckBox.isChecked()){
						showNotification(getString(R.string.menu_credit_card_add_page_licence_error_message));
						return;
					}
					
					String creditCardName = creditCardNameView.getText().toString();
					String creditCardNo = creditCardNoView.getText().toString();
					String creditCardOwner = creditCardOwnerView.getText().toString();
					
					// Only the three text fields are validated; the expiry values come from the
					// spinner selections.
					if (isStringEmpty(creditCardName) || 
							isStringEmpty(creditCardNo) ||
							isStringEmpty(creditCardOwner)){
						showNotification(getString(R.string.login_fill_all_fields));
						return;
					}
					
					// A new card gets the current user's msisdn; an edited card keeps its own.
					if (creditCard == null){
						creditCard = new CreditCard();
						creditCard.setMsisdn(getCurrentUser().getMsisdn());
					}
					
					creditCard.setName(creditCardName);
					creditCard.setOwner(creditCardOwner);
					// Stores the number exactly as shown in the field, dashes included.
					creditCard.setNumber(creditCardNo);
					creditCard.setExpiryMonth(expireMonthSpinner.getSelectedItem().toString());
					creditCard.setExpiryYear(expireYearSpinner.getSelectedItem().toString());
					
					// The update request carries a one-element list, for new and edited cards
					// alike.
					List<CreditCard> creditCards = new ArrayList<CreditCard>(0);
					creditCards.add(creditCard);
					
					CommunicationRequest comReq = new CommunicationRequest();
					comReq.setMsisdn(getCurrentUser().getMsisdn());
					comReq.setCreditCards(creditCards);
					comReq.setT(CommunicationRequest.COMM_CREDIT_CARD_UPDATE);
					comReq.setActivity(Constants.ACTIVITY_CREDIT_CARD_DETAIL);
					CommunicationChannelSyncTask task = new CommunicationChannelSyncTask();
					task.executeCommunicationRequest(comReq);
					
					// Closes the screen right after the request is handed to the sync task,
					// without waiting for the reply.
					finish(); // back to calling activity
					
				} catch (ConnectionNotFoundException ce){
					showNotification(getString(R.string.app_connection_error));
					TaxiLogger.logError(getApplicationContext(),TAG, ce);
				} catch (Exception e) {
					showNotification(getString(R.string.error));
					TaxiLogger.logError(getApplicationContext(),TAG, e);
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Up/home closes this screen, and every other item goes to the base class.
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
		// The reply is handled on the UI thread because the list reload changes views.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					switch(requestType) {
					
						case CommunicationRequest.COMM_CREDIT_CARD_UPDATE:
							// Only a valid reply triggers the reload; invalid replies and other
							// request types are ignored.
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
		});
	}
	
	/**
	 * Opens the terms-of-use screen from this form.
	 */
	public void btnUseTerms(View v){
		Intent intent = new Intent(getApplicationContext(), Taxi_Register_Use_Terms.class);
		startActivity(intent);
	}
	
}
