// Stand-in for the Yandex map kit's MapController: the camera (centre and zoom) of a MapView, in
// Web Mercator with 256-pixel tiles and the centre in the middle of the view; it converts between
// map and screen points and tells its listeners of every change. Nothing is animated.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
	private static final float MIN_ZOOM = 1;
	private static final float MAX_ZOOM = 17;

	private final MapView mapView;
	private final OverlayManager overlayManager = new OverlayManager();
	private final List<OnMapListener> listeners = new ArrayList<OnMapListener>();
	private GeoPoint center = new GeoPoint();
	private float zoom = 10;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public Context getContext() {
		return mapView.getContext();
	}

	public MapView getMapView() {
		return mapView;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public void addMapListener(OnMapListener listener) {
		listeners.add(listener);
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setPositionNoAnimationTo(GeoPoint point) {
		center = point;
		changed(MapEvent.MSG_MOVE_END);
	}

	/** A pan under way: the listeners hear of it when it ends. */
	void scrollTo(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}

	public void setPositionAnimationTo(GeoPoint point) {
		setPositionNoAnimationTo(point);
	}

	public float getZoomCurrent() {
		return zoom;
	}

	public void setZoomCurrent(float zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		changed(MapEvent.MSG_ZOOM_END);
	}

	public void zoomIn() {
		setZoomCurrent(zoom + 1);
	}

	public void zoomOut() {
		setZoomCurrent(zoom - 1);
	}

	/** The largest zoom at which spans of these many degrees around the centre fit in the view. */
	public void setZoomToSpan(double latSpan, double lonSpan) {
		double height = Math.abs(y(center.getLat() + latSpan / 2) - y(center.getLat() - latSpan / 2));
		double scale = Math.min(mapView.getWidth() / Math.max(lonSpan / 360, 1e-12), mapView.getHeight() / Math.max(height, 1e-12));
		setZoomCurrent((float) (Math.log(scale / 256) / Math.log(2)));
	}

	public Rect getViewport() {
		return new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
	}

	public ScreenPoint getScreenPoint(GeoPoint point) {
		double size = 256 * Math.pow(2, zoom);
		return new ScreenPoint((float) ((x(point.getLon()) - x(center.getLon())) * size + mapView.getWidth() / 2.0),
				(float) ((y(point.getLat()) - y(center.getLat())) * size + mapView.getHeight() / 2.0));
	}

	public GeoPoint getGeoPoint(ScreenPoint point) {
		double size = 256 * Math.pow(2, zoom);
		double y = y(center.getLat()) + (point.getY() - mapView.getHeight() / 2.0) / size;
		double x = x(center.getLon()) + (point.getX() - mapView.getWidth() / 2.0) / size;
		return new GeoPoint(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** Mercator x and y, 0 to 1 across the world. */
	private static double x(double lon) {
		return (lon + 180) / 360;
	}

	private static double y(double lat) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	void changed(int msg) {
		mapView.invalidate();
		for (OnMapListener listener : new ArrayList<OnMapListener>(listeners)) {
			listener.onMapActionEvent(new MapEvent(msg));
		}
	}
}
