package com.drametia.taxibu.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over the platform LocationManager that listens to both the GPS and network providers.
 */
public class TaxiLocationProvider implements LocationListener {

	public static final String TAG = "TaxiLocationProvider";

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 ; // 1 second

	private LocationManager locationManager;

	private Location oldLocation;
	
	List<LocationListener> locationListeners = new ArrayList<LocationListener>(0);

	Context context;

	private static TaxiLocationProvider me = null;
	
	private TaxiLocationProvider() {
		
	}
	/**
	 * Only the first call's context is kept. Later calls ignore their argument.
	 */
	public static TaxiLocationProvider getInstance(Context context) {
		if(me == null) {
			me = new TaxiLocationProvider();
			me.context = context;
			me.init();
		}
		return me;
	}
	
	public void init() {
	 
		if(context == null) {
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Removing updates first means repeated init calls never stack registrations of this
		// listener. With no provider enabled, it ends up registered nowhere.
		locationManager.removeUpdates(this);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.v("isGPSEnabled", "=" + isGPSEnabled);

		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Log.v("isNetworkEnabled", "=" + isNetworkEnabled);

		if (!isGPSEnabled && !isNetworkEnabled) {
			// no location provider is enabled, nothing to request
		} else {
			if (isGPSEnabled) {

				// Each provider reports at most every 1000 ms and only after a move of 10 m.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 
						MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				Log.d("GPS Enabled", "GPS Enabled");

			} 
			if (isNetworkEnabled) {

				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, 
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				Log.d("Network", "Network based location");
			}
		}
	}


	public Location getLocation() {
		Location gpsLocation = null;
		Location networkLocation = null;
		Location result = null;
		try {
			
			Log.d("GPS Enabled", "GPS Enabled");
			if(this.locationManager == null) {
				init();
			}
			if (this.locationManager != null) {
				gpsLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(gpsLocation != null) {
					// A GPS fix older than 5000 ms forces re-registration. For example, a fix at
					// 10000 checked at 16000 is before 11000, so init runs.
					if(gpsLocation.getTime() <  System.currentTimeMillis() - TIME_DIFFERENCE_THRESHOLD) {
						init();
					}
				}			

				networkLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			result = gpsLocation;
			boolean isBetter = isBetterLocation(gpsLocation, networkLocation);
			// The network fix replaces the GPS fix when isBetterLocation rates it as an
			// improvement, or when there is no GPS fix.
			if(isBetter) {
				result = networkLocation;
			} 
			isBetter = isBetterLocation(oldLocation, result);
			if(isBetter) {
				this.oldLocation = result;
			}
			else {
				result = oldLocation;
			}

		} catch (Throwable t) {
			Log.e(TAG, "DrametiaLocation cannot be extracted ", t);
			// Any exception, including one from init, makes the result null rather than the stored
			// fix.
			result = null;
		}
		return result;
	}

	
	public void addLocationListener(
			LocationListener locationListener) {
		// Removing before adding keeps each listener registered at most once.
		this.removeLocationListener(locationListener);
		this.locationListeners.add(locationListener);
		
	}

	public void removeLocationListener(
			LocationListener locationListener) {
		this.locationListeners.remove(locationListener);
		
	}

	


	/**
	 * Invoked when the location manager gets a location update.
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

	/**
	 * Every status or provider change re-runs init, so the registrations follow whichever
	 * providers are currently enabled.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		init();
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		init();
	}
	@Override
	public void onProviderDisabled(String provider) {
		init();
	}

	static final int TIME_DIFFERENCE_THRESHOLD = 5000;

	/** Determines whether one Location reading is better than the current Location fix
	  * @param oldLocation  The current Location fix, to which you want to compare the new one
	  * @param location  The new Location that you want to evaluate
	  */
	public static boolean isBetterLocation(Location oldLocation, Location location) {
			boolean result = true;
			try {
	    		if (oldLocation == null) {
	    			// nothing to compare with, the new location is taken
	    		}
	    		else if (location == null) {   
	    			result = false;
	    		}
	    		else {
	    		
	    		boolean isMoreRecent = location.getTime() > oldLocation.getTime();
	    		boolean isMoreAccurate  = location.getAccuracy() <= oldLocation.getAccuracy() ;
	      		if(!isMoreAccurate || !isMoreRecent) {
	      			
	    			result = false;
	      			// a more accurate reading that is at most slightly older is still accepted
	      			if (isMoreAccurate && !isMoreRecent
	      					&& (location.getTime() - oldLocation.getTime()) > -TIME_DIFFERENCE_THRESHOLD) {
	      				result = true;
	      			}
	    		}
	    		}
	    	} catch (Throwable t) {
	    		Log.e(TAG, "Error in isBetterLocation ", t);
	        
	    	}
	    	return result;
	}




}
