// Stand-in for Google Play services' maps Polyline: a line the map keeps and draws until it is removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final List<Polyline> polylines;
	private final View mapView;

	/** Made by the map, which keeps it in polylines and draws it in mapView. */
	public Polyline(PolylineOptions options, List<Polyline> polylines, View mapView) {
		this.points = new ArrayList<LatLng>(options.points);
		this.color = options.color;
		this.width = options.width;
		this.polylines = polylines;
		this.mapView = mapView;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public void remove() {
		polylines.remove(this);
		mapView.invalidate();
	}
}
