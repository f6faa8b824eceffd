/*
 * Lists the current user's earlier trips. onCreate sends one request for the first ten past trips,
 * tagged with this page's activity constant, and the reply comes back through setAsycReturn, which
 * runs on the UI thread and parses the JSON into PastTrip objects. For each trip that has a route,
 * a separate background thread looks up place names for its start and end coordinates and then
 * calls showTripInTable. That method adds a row on the UI thread, placed so that rows follow the
 * server's order. Tapping a row opens Taxi_Menu_Past_Travel_Detail with the trip and both names as
 * extras. The static me field holds the latest created instance, which getInstance exposes.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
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
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Main page where previous travels of the user is shown.
 * 
 */
public class Taxi_Menu_Past_Travel extends Taxi_Main_ActivityUI {

    /** Tag for this class. */
    public static final String TAG = "Taxi_Menu_Past_Travel";
    
    /**
     * Set in onCreate to the newest instance; getInstance returns null until onCreate has run
     * once.
     */
    private static Taxi_Menu_Past_Travel me;
	public static Taxi_Menu_Past_Travel getInstance() {
    	return me;
    }
    
    /** Constructor of the activity. */
    public Taxi_Menu_Past_Travel() {
        // Passes the past-trips activity constant to the base class; onCreate sets the same
        // constant on its request.
        super(Constants.ACTIVITY_PAST_TRIPS);
    }
    
	/** {@inheritDoc} */
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The try also covers super.onCreate and setContentView. A ConnectionNotFoundException
		// shows the connection message, and any other exception shows the generic error; both are
		// logged.
		try {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.taxi_menu_past_travel);
	        
	        // The action bar's up button and title are set only on API 14 and above.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            getActionBar().setDisplayHomeAsUpEnabled(true);
	            getActionBar().setTitle(R.string.menu_past_travel_page_name1);
	        }
	        
	        me = this;
        	
            CommunicationRequest request = new CommunicationRequest();
            request.setMsisdn(getCurrentUser().getMsisdn());
            // Offset 0 and a count of 10 ask for only the first ten trips; nothing on this page
            // requests more.
            request.setDataOffset(0L);
            request.setDataRawCount(10L);
            request.setT(CommunicationRequest.COMM_FIND_PAST_TRIPS);
            request.setActivity(Constants.ACTIVITY_PAST_TRIPS);
            CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
            // The result is handled in setAsycReturn under COMM_FIND_PAST_TRIPS.
            syncTask.executeCommunicationRequest(request);
            
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), TAG, "Error while initiating past trips ", e);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), TAG, "Error while initiating past trips ", e);
		}

    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** {@inheritDoc} */
	@Override
	public void setAsycReturn(final int requestType, final String responseMessage) {
		// All handling, including JSON parsing, runs on the UI thread; only the name lookups are
		// moved to background threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (requestType) {
					case CommunicationRequest.COMM_FIND_PAST_TRIPS:
						// An invalid response is ignored with no message, so the table stays
						// empty.
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							String responseText = CommunicationRequest.getResponseMessage(responseMessage);
							Gson gson = new Gson();
							// The TypeToken keeps the generic ArrayList<PastTrip> type, so Gson
							// builds PastTrip objects instead of generic maps.
							Type fooType = new TypeToken<ArrayList<PastTrip>>() {}.getType();
							List<PastTrip> pastTrips = gson.fromJson(responseText, fooType);
							// Trips without a route get no row, but indices still come from the
							// full list. For example, if trips 0 and 2 have routes and trip 1 does
							// not, the row tags are 0 and 2.
							for (final PastTrip pastTrip : pastTrips) {
								if (pastTrip.getRoute() != null) {

									// location names are resolved off the UI thread
									new Thread(new Runnable() {
										@Override
										public void run() {

											Route route = pastTrip.getRoute(); 
									        DrametiaLocation start = route.getStart();
									        DrametiaLocation end = route.getEnd();

									        // Empty strings are shown when the start or end point
									        // is missing.
									        String startLocationName = "";
									        String endLocationName = "";
									        if (start != null) {
									        	startLocationName = PersistanceInterface.getInstance().getLocationService().findNameOfTheLocation(
									        			start.getLatitude(), start.getLongitude(), getApplicationContext());
									        }
									        if (end != null) {
									        	endLocationName = PersistanceInterface.getInstance().getLocationService().findNameOfTheLocation(
									        			end.getLatitude(), end.getLongitude(), getApplicationContext());
									        }
									        
									        // indexOf gives the trip's position in the parsed
									        // list, which becomes the row's sort key.
									        showTripInTable(pastTrip, pastTrips.indexOf(pastTrip), startLocationName, endLocationName);
										}
									}).start();

								}
							}
						}
						break;
					}
				} catch (Throwable e) {
					// Catching Throwable means any parse or lookup-start failure logs the whole
					// response and adds no rows.
					Log.e(TAG, "Error after response " + responseMessage, e);
				}
			}
		});
	}	
	
	/**
	 * Shows trip info in table
	 * 
	 * @param pastTrip
	 * @param index the trip's place in the server's list
	 * @param startLocationName
	 * @param endLocationName
	 */
	private void showTripInTable(final PastTrip pastTrip, final int index, final String startLocationName, final String endLocationName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableRow row = (TableRow) inflater.inflate(R.layout.past_trip_row,
						null);
				// The Integer tag is read back by the insertion loop below.
				row.setTag(index);

				TextView startPointLocation = (TextView) row.findViewById(R.id.MenuPastTravelStartPointLocation);
				startPointLocation.setText(startLocationName);


				TextView endPointLocation = (TextView) row.findViewById(R.id.MenuPastTravelEndPointLocation);
				endPointLocation.setText(endLocationName);


				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(), Taxi_Menu_Past_Travel_Detail.class);
						// The detail page reads this extra with getSerializableExtra and casts it
						// to PastTrip.
						intent.putExtra("pastTrip", pastTrip);
						intent.putExtra("startLocationName", startLocationName);
						intent.putExtra("endLocationName", endLocationName);
						startActivity(intent);
					}
				});

				// Each row goes before the rows of later trips, so the table keeps the server's order
				// whichever lookup ends first; nothing here clears earlier rows.
				int at = 0;
				// Every child of the table must carry an Integer tag set here. Example: with
				// existing rows tagged 0 and 3 and a new index of 2, the loop passes 0, stops at
				// 3, and inserts at position 1, giving 0, 2, 3.
				while (at < tableLayout.getChildCount() && (Integer) tableLayout.getChildAt(at).getTag() < index) {
					at++;
				}
				tableLayout.addView(row, at);
			}
		});
	}	
    
}
