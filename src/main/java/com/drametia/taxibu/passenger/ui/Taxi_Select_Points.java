/*
 * Lets the user pick a trip's start and end places by text with autocompletion, prefilled from
 * coordinates passed as intent extras. Each coordinate pair is turned into a place name on a
 * worker thread, and the result is applied on the UI thread. Choices are passed to the map screen
 * through Taxi_Main_Map_OSM.getInstance(), and the map is asked to show the start, the end or both
 * before this screen finishes. initialStartPoint records the looked-up start name, so the OK
 * button and showPoints can tell whether the user edited the start.
 */
package com.drametia.taxibu.passenger.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.ui.PlacesAutoCompleteAdapter;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

public class Taxi_Select_Points extends Taxi_Main_ActivityUI {

	public static final String TAG = "Taxi_Select_Points";
	/**
	 * Set in onCreate and returned by getInstance; it is null until the first onCreate runs.
	 */
	private static Taxi_Select_Points me;
	private Button btnCancel, btnOK;
	private Button btnSelectFromMap;
	private Button btnStartPointSelectFromMap;
	private AutoCompleteTextView txtStartLocation, txtEndLocation;
	/**
	 * Stays empty until a start-name lookup succeeds. Until then, an empty start field counts as
	 * unchanged and any typed start counts as changed.
	 */
	private String initialStartPoint = "";
	
	public static Taxi_Select_Points getInstance() {
		return me;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			Log.e(TAG, "onCreate");
			setContentView(R.layout.taxi_main_map_select_points);
			me =this;
			initView();
		}catch(Exception e){
			Log.e(TAG, "Map UI cannot be loaded",e);		
		}
	}
	
	
	 
	private void initView(){
		Log.e(TAG, "Taxi_Select_Init_View");
		txtStartLocation = (AutoCompleteTextView)findViewById(R.id.StartPointTextFixed);
		// Missing extras default to 0, and the start is looked up for whatever values arrive.
		double lat = getIntent().getDoubleExtra("startLat", 0);
		double lon = getIntent().getDoubleExtra("startLon", 0);
		updateStartLocationNameField(lat, lon);

		txtEndLocation = (AutoCompleteTextView)findViewById(R.id.EndPointText);
		lat = getIntent().getDoubleExtra("endLat", 0);
		lon = getIntent().getDoubleExtra("endLon", 0);
		// The end is looked up only when both values exceed 1. For example, 41.0/29.0 is looked
		// up, while a missing extra (0) or a negative longitude such as -3.7 just attaches the
		// adapter with an empty field.
		if (lat > 1 && lon > 1)
			updateEndLocationNameField(lat, lon);
		else
			initEndAutoCompleteAdapter();
		
		btnOK =(Button) findViewById(R.id.OKButton);
		btnCancel = (Button) findViewById(R.id.CancelButton);
		btnStartPointSelectFromMap = (Button)findViewById(R.id.StartPointSelectFromMapButton);
		
		// The start map button sends only the start to the map screen and then closes this screen.
		btnStartPointSelectFromMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoints(0);
			}
		});
		
		
		// Done, Next and Go all send the start. Returning false lets the keyboard's default action
		// still run.
		txtStartLocation.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			   @Override
			   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
			      {
			         showPoints(0);
			       }
			      return false;
			   }

		
		});

		// Enter is consumed here (true) after hiding the keyboard, so it does not reach the field
		// as a key press.
		txtStartLocation.setOnKeyListener(new View.OnKeyListener() {
			
			 @Override
		     public boolean onKey(View v, int keyCode, KeyEvent event){
		         // hide the keyboard when enter is pressed
		         if (keyCode == KeyEvent.KEYCODE_ENTER){
		        	 hideKeyboard(txtStartLocation);
		             return true;
		         }
		         return false;
		     }
		});
		
		// Choosing a suggestion only hides the keyboard; the point is sent only through the
		// buttons or an editor action.
		txtStartLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideKeyboard(txtStartLocation);
			}
		});
		
		
		btnSelectFromMap = (Button)findViewById(R.id.EndPointSelectFromMapButton);
		btnSelectFromMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoints(1);
			}
		});

		// Same editor actions as the start field, but through showPoints(1), which also sends the
		// start if it was edited.
		txtEndLocation.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			   @Override
			   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
			      {
			         showPoints(1);
			       }
			      return false;
			   }
			});
		
		txtEndLocation.setOnKeyListener(new View.OnKeyListener() {
			
			 @Override
		     public boolean onKey(View v, int keyCode, KeyEvent event){
		         if (keyCode == KeyEvent.KEYCODE_ENTER){
		        	 hideKeyboard(txtEndLocation);
		             return true;
		         }
		         return false;
		     }
		});
		
		txtEndLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideKeyboard(txtEndLocation);
			}
		});
		
		
		btnOK.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// If the start is unchanged and the end is empty, no end point is needed. If the
				// start is unchanged and the end is filled, the end is shown. If the start was
				// changed and the end is empty, an end is marked as needed and the start is shown.
				// If the start was changed and the end is filled, both are shown. A cleared start
				// does nothing. With no map screen, as after a restart, the points are dropped and
				// the screen closes, except for an unchanged start with no end, which starts the map.
				if (txtStartLocation.getText().toString().equals(initialStartPoint))
				{
					if (TaxiUtils.isStringEmpty(txtEndLocation.getText().toString()))
					{
						if (Taxi_Main_Map_OSM.getInstance() != null )
						{
							Taxi_Main_Map_OSM.getInstance().setEndPointNeeded(false);
							Log.e(TAG, "1");
							finish();
						}
						else
						{
							// This screen does not finish here, so it stays on the back stack
							// beneath the newly started map.
							Intent intent = new Intent(getApplicationContext(), Taxi_Main_Map_OSM.class);
							intent.putExtra("action", "enpointNotNeeded");
							startActivity(intent);
						}
					}
					else
						showPoints(1);
					
				}
				else
				{
					if (!TaxiUtils.isStringEmpty(txtStartLocation.getText().toString()))
					{
						if (TaxiUtils.isStringEmpty(txtEndLocation.getText().toString()))
						{
							Log.e(TAG, "2");
							if (Taxi_Main_Map_OSM.getInstance() != null)
								Taxi_Main_Map_OSM.getInstance().setEndPointNeeded(true);
							showPoints(0);
						}
						else
						{
							if (Taxi_Main_Map_OSM.getInstance() != null)
								Taxi_Main_Map_OSM.getInstance().showStartEndPoint(txtStartLocation.getText().toString(), txtEndLocation.getText().toString());
							Log.e(TAG, "3");
							finish();
						}
					}
					
				}
			}
		});
		
		// Tells the map screen the selection was cancelled, if it exists, and closes either way.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Taxi_Main_Map_OSM.getInstance() != null)
					Taxi_Main_Map_OSM.getInstance().setSelectCancel();
				finish();
			}
		});
		
	}
	
	/**
	 * Uses the given field's window token with flags 0 to close the soft keyboard.
	 */
	private void hideKeyboard(AutoCompleteTextView textview)
	{
		InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textview.getWindowToken(), 0);   
	}
	
	/**
	 * The name lookup runs on a separate thread, and the results are applied on the UI thread. The
	 * adapter is attached after setText, whether or not a name was found, and also when the lookup
	 * fails.
	 */
	private void updateStartLocationNameField(final double lat, final double lon) {
		
		final DrametiaLocation location = new DrametiaLocation(lat, lon);
		
		// The lookup runs off the UI thread; each branch posts back to the UI thread to change the
		// view.
		Thread locationQueryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					String locationName = PersistanceInterface.getInstance().getLocationService().findNameOfTheLocation(lat, lon, getApplicationContext());
					final String finalLocationName = locationName;
					if (!TaxiUtils.isStringEmpty(locationName))
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Set on the UI thread together with the text, so later comparisons
							// see exactly the string that was shown.
							initialStartPoint = finalLocationName;
							txtStartLocation.setText(finalLocationName);
							initStartAutoCompleteAdapter();
						}
					});
					else 
						runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initStartAutoCompleteAdapter();
							
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Map error ",e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initStartAutoCompleteAdapter();
						}
					});
				}

			}
		});
		locationQueryThread.start();
	}
	
	/**
	 * Suggestions appear after three typed characters; each field gets its own adapter using the
	 * list_item row layout.
	 */
	private void initStartAutoCompleteAdapter()
	{
		txtStartLocation.setThreshold(3);
		txtStartLocation.setAdapter(new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.list_item));
	}
	
	private void initEndAutoCompleteAdapter()
	{
		txtEndLocation.setThreshold(3);
		txtEndLocation.setAdapter(new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.list_item));
	}
	
	/**
	 * Works like the start lookup but records no initial name, so edits to the end field are not
	 * tracked.
	 */
	private void updateEndLocationNameField(final double lat, final double lon) {
	
		final DrametiaLocation location = new DrametiaLocation(lat, lon);
		
		Thread locationQueryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					String locationName = PersistanceInterface.getInstance().getLocationService().findNameOfTheLocation(lat, lon, getApplicationContext());
					final String finalLocationName = locationName;
					if (!TaxiUtils.isStringEmpty(locationName))
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							txtEndLocation.setText(finalLocationName);
							initEndAutoCompleteAdapter();
						}
					});
					else 
						runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initEndAutoCompleteAdapter();
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Map error ",e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initEndAutoCompleteAdapter();
						}
					});
				}

			}
		});
		locationQueryThread.start();
	}
	
	/**
	 * A value of 1 means the end field and any other value means the start. For the end, both
	 * points are sent if the start text was changed, otherwise only the end. Without a map screen
	 * nothing is sent. The screen always finishes.
	 */
	private void showPoints(int from)
	{
		if (from == 1 && Taxi_Main_Map_OSM.getInstance() != null)
		{
			String endLocationString = txtEndLocation.getText().toString();
			if (!txtStartLocation.getText().toString().equals(initialStartPoint))
				Taxi_Main_Map_OSM.getInstance().showStartEndPoint(txtStartLocation.getText().toString(), endLocationString);
			else
				Taxi_Main_Map_OSM.getInstance().showEndPoint(endLocationString);
		}
		else if (Taxi_Main_Map_OSM.getInstance() != null)
		{
			// Reached for any value other than 1, and also for 1 when there is no map screen, in
			// which case the null check below skips sending.
			String startLocationString = txtStartLocation.getText().toString();
			Taxi_Main_Map_OSM.getInstance().showStartPoint(startLocationString);
		}
		finish();
	}

}
