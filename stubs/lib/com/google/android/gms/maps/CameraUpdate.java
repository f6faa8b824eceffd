// Stand-in for Google Play services' maps CameraUpdate: a move of the camera to a centre, a zoom
// or a box; the map applies it at once (nothing is animated).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final float zoomBy;
	private final LatLngBounds bounds;
	private final int padding;

	/** A null target keeps the centre, a NaN zoom keeps the zoom plus zoomBy. */
	CameraUpdate(LatLng target, float zoom, float zoomBy, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition from, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target != null ? target : from.target, Float.isNaN(zoom) ? from.zoom + zoomBy : zoom);
		}
		int w = width - 2 * padding;
		int h = height - 2 * padding;
		if (w <= 0 || h <= 0) {
			throw new IllegalStateException("The map has no room for the bounds yet: it is not laid out");
		}
		double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
		double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
		double scale = Math.min(w / Math.max(east - west, 1e-12), h / Math.max(south - north, 1e-12));
		LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
		return new CameraPosition(centre, (float) (Math.log(scale / Projection.worldSize(0)) / Math.log(2)));
	}
}
