// Stand-in for Google Play services' maps Marker: a point the map keeps, shows and reports taps and drags on until it is removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
	private LatLng position;
	private final boolean draggable;
	private final List<Marker> markers;
	private final View mapView;

	/** Made by the map, which keeps it in markers and shows it in mapView. */
	public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
		this.position = options.position;
		this.draggable = options.draggable;
		this.markers = markers;
		this.mapView = mapView;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		mapView.invalidate();
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void remove() {
		markers.remove(this);
		mapView.invalidate();
	}
}
