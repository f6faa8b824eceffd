/*
 * Shows one past trip that the list page passes in through intent extras. onCreate fills in the
 * place names, the route's price, distance and duration, and the trip date. It wires up the call
 * button, the rating bar and the comment panel, then requests the driver's user details using the
 * trip's taxi number. setAsycReturn handles replies on the UI thread: a user-details reply is
 * parsed into the taxi field and shown by showTaxiDetail, and a rating-update reply shows a toast.
 * The rating is editable only when the trip has no positive rate, and it locks after the first
 * change made by the user. Two layouts swap between the detail view and the comment view.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows detail of a selected past travel
 * 
 */
public class Taxi_Menu_Past_Travel_Detail extends Taxi_Main_ActivityUI {

    /** Tag for this page. */
    private static final String TAG = "Taxi_Menu_Past_Travel_Detail";
    /**
     * Set in onCreate to the newest instance; getInstance returns null before that.
     */
    private static Taxi_Menu_Past_Travel_Detail me;
    /**
     * Null until a valid COMM_GET_USER_DETAILS reply is parsed; showTaxiDetail does nothing while
     * it is null.
     */
    private User taxi;
    
	public static Taxi_Menu_Past_Travel_Detail getInstance() {
    	return me;
    }    
    
    /** Constructor of the activity. */
    public Taxi_Menu_Past_Travel_Detail() {
        super(Constants.ACTIVITY_PAST_TRIP_DETAIL);
    }
    
	/** {@inheritDoc} */
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_menu_past_travel_detail);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            ActionBar bar = getActionBar();
            bar.setTitle(R.string.menu_past_travel_detail_page_name1);
        }
        me = this;
        // pastTrip must be present because it is dereferenced without a check. The three extras
        // are the ones Taxi_Menu_Past_Travel puts on a row tap.
        final PastTrip pastTrip = (PastTrip) getIntent().getSerializableExtra("pastTrip");
        // The names were put as Strings, which are Serializable, so getSerializableExtra returns
        // them.
        String startLocationName = (String) getIntent().getSerializableExtra("startLocationName");
        String endLocationName = (String) getIntent().getSerializableExtra("endLocationName");
        final RelativeLayout MenuPastTravelRelativeLayout = (RelativeLayout) findViewById(R.id.MenuPastTravelRelativeLayout);
        final RelativeLayout MenuPastTravelMessageLayout = (RelativeLayout) findViewById(R.id.MenuPastTravelMessageLayout);
        
        TextView startLocationText = (TextView) findViewById(R.id.MenuPastTravelDetailStartPointLocation);
        TextView endLocationText = (TextView) findViewById(R.id.MenuPastTravelDetailEndPointLocation);
        TextView priceText = (TextView) findViewById(R.id.MenuPastTravelDetailInfoPriceView);
        TextView lengthText = (TextView) findViewById(R.id.MenuPastTravelDetailInfoLengthView); 
        TextView durationText = (TextView) findViewById(R.id.MenuPastTravelDetailInfoTimeView); 
        TextView dateText = (TextView) findViewById(R.id.MenuPastTravelDetailDate);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.MenuPastTravelDetailRateBar);

        startLocationText.setText(startLocationName);
        endLocationText.setText(endLocationName);
        
        // Without a route, the price, length and duration views keep their layout text.
        if (pastTrip.getRoute() != null) {
        	Route route = pastTrip.getRoute();
        	// Double.toString gives the raw form, so 12.5 shows as "12.5" and 12 shows as "12.0".
        	priceText.setText(Double.toString(route.getDesiredPrice()));
        	lengthText.setText(route.getDistanceText());
        	durationText.setText(route.getDurationText());
        }

        if (pastTrip.getTimestamp() != null) {
        	// The pattern is day/month/four-digit year followed by 24-hour time, using the default
        	// locale, which the language page sets through Locale.setDefault.
        	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        	dateText.setText(simpleDateFormat.format(pastTrip.getTimestamp()));
        } else {
        	// This fallback is a fixed literal rather than a string resource, so it does not
        	// change with the app language.
        	dateText.setText("date yok");
        }
        
        ImageButton callButton = (ImageButton) findViewById(R.id.MenuPastTravelDetailCallButton);
        callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// callPhone gets the taxi number string, the same value used for the user-details
				// request below.
				callPhone(pastTrip.getTaxi());
			}
		});

        // A positive rate counts as already rated, so it is displayed and locked; 0 or below
        // leaves the bar editable.
        if (pastTrip.getRate() > 0) {
        	ratingBar.setRating(pastTrip.getRate());
			ratingBar.setEnabled(false);
        }
        else {
            
        	ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
    			public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
    				// The fromUser check ignores rating changes made from code, such as setRating.
    				if (fromUser) {
    					try  {
    						// The bar is disabled before sending so that a second touch cannot
    						// send again. Neither catch re-enables it.
    						ratingBar.setEnabled(false);
    						CommunicationRequest communicationRequest = new CommunicationRequest();
    						// The float is truncated by the cast, so 3.5 becomes 3. The shared
    						// pastTrip object itself is changed.
    						pastTrip.setRate((int) rating);
    						// The update request carries a list, so the single trip is wrapped in
    						// a one-element list.
    						List<PastTrip> pastTrips = new ArrayList<PastTrip>(0);
    						pastTrips.add(pastTrip);
    						communicationRequest.setPastTrips(pastTrips);
    						communicationRequest.setT(CommunicationRequest.COMM_PAST_TRIP_UPDATE);
    						communicationRequest.setActivity(Constants.ACTIVITY_PAST_TRIP_DETAIL);
    						CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
    						syncTask.executeCommunicationRequest(communicationRequest);						
    					} catch (ConnectionNotFoundException e) {
    						showNotification(getString(R.string.app_connection_error));
    						TaxiLogger.logError(getApplicationContext(), TAG, "Error while initiating past trips ", e);
    					} catch (Exception e) {
    						showNotification(getString(R.string.error));
    						TaxiLogger.logError(getApplicationContext(), TAG, "Error while initiating past trips ", e);
    					}
    				}
    			}
    		});        	
        	
        }
        
        ImageButton messageShowButton = (ImageButton) findViewById(R.id.MenuPastTravelDetailMessageButton);
        messageShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the details and shows the comment panel; the cancel button's handler swaps
				// them back.
				MenuPastTravelRelativeLayout.setVisibility(View.GONE);
				MenuPastTravelMessageLayout.setVisibility(View.VISIBLE);
			}
		});        

        
        
        Button cancelTripButton = (Button) findViewById(R.id.CancelTripButton);
        cancelTripButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
		            EditText commentText = (EditText) findViewById(R.id.CancelCommentInput);
		            // The comment stays empty when the input's text is null.
		            String comment = "";
		            if (commentText.getText() != null) {
		            	comment = commentText.getText().toString();
		            }
					
					CommunicationRequest communicationRequest = new CommunicationRequest();
					// The trip id is sent as its string form.
					communicationRequest.setId(String.valueOf(pastTrip.getId()));
					communicationRequest.setComment(comment);
					communicationRequest.setT(CommunicationRequest.COMM_COMMENT_PAST_TRIP);
					// This request is tagged with the map activity constant, and this page's
					// setAsycReturn has no case for COMM_COMMENT_PAST_TRIP.
					communicationRequest.setActivity(Constants.ACTIVITY_MAP);
		            CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
		            syncTask.executeCommunicationRequest(communicationRequest);
					
		            // Panels swap back only if the request was handed off without an exception;
		            // otherwise the comment panel stays open.
		            MenuPastTravelRelativeLayout.setVisibility(View.VISIBLE);
					MenuPastTravelMessageLayout.setVisibility(View.GONE);
					
				} catch (ConnectionNotFoundException e) {
					showNotification(getString(R.string.app_connection_error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} catch (Exception e) {
					showNotification(getString(R.string.error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} finally {
					// Runs on success and on failure alike, leaving the pressed button enabled.
					v.setEnabled(true);
				}
			}
		});


        // The driver lookup is sent after all listeners are set; its reply goes to the
        // COMM_GET_USER_DETAILS case.
        try {
        	CommunicationRequest communicationRequest = new CommunicationRequest();
        	communicationRequest.setMsisdn(pastTrip.getTaxi());
        	communicationRequest.setT(CommunicationRequest.COMM_GET_USER_DETAILS);
			communicationRequest.setActivity(Constants.ACTIVITY_PAST_TRIP_DETAIL);
            CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
            syncTask.executeCommunicationRequest(communicationRequest);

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
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (requestType) {
					case CommunicationRequest.COMM_GET_USER_DETAILS:
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							String responseText = CommunicationRequest.getResponseMessage(responseMessage);
							Gson gson = new Gson();
							Type fooType = new TypeToken<User>() {}.getType();
							// Gson maps the reply into a User, which is stored in the field for
							// showTaxiDetail to read.
							taxi = gson.fromJson(responseText, fooType);
							showTaxiDetail();
						}
						break;
					case CommunicationRequest.COMM_PAST_TRIP_UPDATE:
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							// The toast appears only on a valid reply; an invalid one gives no
							// feedback while the bar stays disabled.
							Toast.makeText(getApplicationContext(), getString(R.string.menu_past_travel_detail_page_taxi_rated), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				} catch (Throwable e) {
					// Catching Throwable logs the whole response, and the views stay as they were.
					Log.e(TAG, "Error after response " + responseMessage, e);
				}
			}
		});
	}

	/**
	 * Called from setAsycReturn's UI-thread runnable, so the inner runOnUiThread runs at once. The
	 * photo is loaded only when the driver has an image id.
	 */
	private void showTaxiDetail() {
        if (taxi != null ) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
		        	TextView plateView = (TextView) findViewById(R.id.MenuPastTravelDetailPlateNumber);
		        	TextView nameView = (TextView) findViewById(R.id.MenuPastTravelDetailNameSurname);
		        	plateView.setText(taxi.getPlate());
		        	nameView.setText(taxi.getNameSurname());
				}
			});
            if (taxi.getImageId() != null) {
            	ImageView driverPhoto = (ImageView) findViewById(R.id.MenuPastTravelDetailPhotoView);
            	showImageOnImageView(taxi.getImageId(), driverPhoto);
            }
        }
	}
}
