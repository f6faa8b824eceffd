/*
 * Keeps one shared Play services LocationClient whose high-accuracy fixes are cached in
 * oldLocation and passed on to registered listeners. getInstance creates the single instance and
 * calls init, which connects the client. Once onConnected fires, updates are requested with this
 * object as the receiver, and each fix that onLocationChanged accepts replaces the cache and is
 * forwarded. getLocation and getLastLocation read from the client or the cache, and they start a
 * reconnect when the client is missing or not connected.
 */
package com.drametia.taxibu.common.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public class TaxiLocationListener implements  GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
LocationListener {


	public static final String TAG = "TaxiLocationListener";
	private LocationClient client;

	private Location oldLocation;
	/**
	 * Listeners are called in the order they were added, and add does not check for duplicates, so
	 * a listener added twice gets each fix twice.
	 */
	List<LocationListener> locationListeners = new ArrayList<LocationListener>(0);
	private Context applicationContext = null;
	
	private static TaxiLocationListener me = null;
	
	/**
	 * Only the first call stores its context and connects, and later calls ignore their argument,
	 * so the first caller's context is kept for as long as the static instance lives.
	 */
	public static TaxiLocationListener getInstance(Context applicationContext) {
		if(me == null) {
			me = new TaxiLocationListener();
			me.applicationContext = applicationContext;
			me.init();
		}
		return me;
	}
	
	public void init() {
    	// Disconnecting first means that calling init again leaves only the new client connected
    	// to this listener.
    	if (client != null) {
    		client.disconnect();
    	}
        if (applicationContext == null) {
        	Log.e(TAG, "Error, context is null");
        	return;
        }
    	client = new LocationClient(applicationContext, this, this);
    	client.connect();
	}
	
	/**
	 * Invoked when the location client gets a location update.
	 * A location judged better than the stored one replaces it and is
	 * passed on to all registered listeners.
	 */
	@Override
	public void onLocationChanged(Location location) {
			boolean isBetter = isBetterLocation(oldLocation, location);
			if(isBetter) {
				this.oldLocation = location;
				for (LocationListener locationListener : locationListeners) {
					locationListener.onLocationChanged(location);
				}
			}
			
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "DrametiaLocation client fail");
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000); // Update location every second
        mLocationRequest.setFastestInterval(100);
        mLocationRequest.setSmallestDisplacement( 3.0f);
        // Updates are requested only after the connection succeeds; without this call
        // onLocationChanged would never fire.
        client.requestLocationUpdates(mLocationRequest, this);
	}



	@Override
	public void onDisconnected() {
		 Log.e(TAG, "DrametiaLocation client disconnected");
		
	}
	  public Location getLocation() {
			Location result = null;
			// While the client is missing or still connecting, a reconnect is started and null is
			// returned; a fix can only come on a later call.
			if(client == null || !client.isConnected()) {
				  init();
			}
			else {
				result = client.getLastLocation();
				boolean isBetter = isBetterLocation(oldLocation, result);
				if(isBetter) {
					this.oldLocation = result;
				}
				else {
					result = oldLocation;
				}
			}
			
			return result;
		}

	public boolean isConnected() {
		if(client != null)
			return client.isConnected();
		
		return false;
	}

	public Location getLastLocation() {
		if(oldLocation == null) {
			// getLocation can return without a fix, so this stays null until the client has
			// connected and supplied a location.
			getLocation();
		}
		return oldLocation;
	}

	public void addLocationListener(
			LocationListener locationListener) {
		this.locationListeners.add(locationListener);
		
	}

	public void removeLocationListener(
			LocationListener locationListener) {
		this.locationListeners.remove(locationListener);
		
	}

	static final int TIME_DIFFERENCE_THRESHOLD = 5000;

	/** Decides whether the new Location should replace the old one.
	  * Without an old Location the result is true, without a new one it is false.
	  * @param oldLocation  The current Location fix
	  * @param location  The new Location that you want to evaluate
	  */
	boolean isBetterLocation(Location oldLocation, Location location) {
			// When both locations are present, nothing below assigns result, so it stays true and
			// any non-null new fix is accepted; false comes only from a null new fix against a
			// stored one.
			boolean result = true;
			if (oldLocation == null) {
				return result;
			}
			if (location == null) {
				return false;
			}
			try {
	    		boolean isMoreRecent = location.getTime() > oldLocation.getTime();
	    		boolean isMoreAccurate  = location.getAccuracy() <= oldLocation.getAccuracy() ;
	      		if(!isMoreAccurate || !isMoreRecent) {
	    			if(isMoreAccurate && !isMoreRecent) {
	    				// the times are read but do not change the result
	    				location.getTime();
	    				oldLocation.getTime();
	    			}
	    		}
	      		
	      		
	    	} catch (Throwable t) {
	    		Log.e(TAG, "Error in isBetterLocation ", t);
	        
	    	}
	    	return result;
	}


}
