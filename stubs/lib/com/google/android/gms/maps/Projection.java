// Stand-in for Google Play services' maps Projection: Web Mercator with 256-pixel tiles, the
// camera's target at the centre of the map's view; the visible region is the view's box around it.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/** Mercator x and y of a point, 0 to 1 across the world. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	static double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360 - 180;
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	/** Pixels across the whole world at a zoom. */
	static double worldSize(double zoom) {
		return 256 * Math.pow(2, zoom);
	}

	/**
	 * This gives a float PointF and is package-private here, whereas Google Maps' public
	 * toScreenLocation returns an integer Point.
	 */
	PointF toScreen(LatLng point) {
		double size = worldSize(camera.zoom);
		return new PointF((float) ((x(point.longitude) - x(camera.target.longitude)) * size + width / 2.0),
				(float) ((y(point.latitude) - y(camera.target.latitude)) * size + height / 2.0));
	}

	LatLng fromScreen(double screenX, double screenY) {
		double size = worldSize(camera.zoom);
		return new LatLng(latitude(y(camera.target.latitude) + (screenY - height / 2.0) / size),
				longitude(x(camera.target.longitude) + (screenX - width / 2.0) / size));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
	}
}
