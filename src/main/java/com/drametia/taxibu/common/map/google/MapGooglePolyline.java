/*
 * Wraps a Google Maps polyline as the app's MapPolyline; GoogleMapView unwraps it again to remove
 * the line from the map.
 */
package com.drametia.taxibu.common.map.google;

import com.google.android.gms.maps.model.Polyline;
import com.drametia.taxibu.common.map.MapPolyline;

public class MapGooglePolyline implements MapPolyline {

	private Polyline googlePolyline;
	
	public MapGooglePolyline(Polyline googlePolyline){
		this.googlePolyline = googlePolyline;
	}

	public Polyline getGooglePolyline() {
		return googlePolyline;
	}

	public void setGooglePolyline(Polyline googlePolyline) {
		this.googlePolyline = googlePolyline;
	}

}
