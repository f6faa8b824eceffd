/*
 * Wraps a Google Maps marker as the app's MapShape: position reads and writes go straight to the
 * marker, while the title lives only in this object.
 */
package com.drametia.taxibu.common.map.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.taxibu.common.map.MapShape;

public class MapGoogleShape implements MapShape {

	private Marker marker;
	private String title;
	
	public MapGoogleShape(Marker marker){
		this.marker = marker;
	}
	
	public void setTitle(String title) {
		this.title = title;
		
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Moves the marker on the map at once; a marker must already be set.
	 */
	public void setPosition(DrametiaLocation location) {
		marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		
	}

	public DrametiaLocation getPosition() {
		return new DrametiaLocation(marker.getPosition().latitude, marker.getPosition().longitude);
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

}
