// Stand-in for Google Play services' GoogleMap: a plain renderer that draws no tiles. It keeps the
// markers, lines and camera the code sets, draws the markers as dots and the lines as paths on its
// view, answers reads from them, and tells the listeners of marker taps and drags, of camera moves
// (the code's and the user's pans) and, once the view is up, that the map is loaded.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** True when the tap is handled; otherwise the map centres on the marker. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private OnMapLoadedCallback mapLoadedCallback;

	GoogleMap(Context context) {
		view = new MapSurface(context);
	}

	/** No own-location layer is drawn. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** No tiles are drawn, so every type looks the same. */
	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	/** There are no tiles to fetch: the map is loaded as soon as its view is up. Only the last callback set hears of it. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		view.post(new Runnable() {
			public void run() {
				if (callback != null && callback == mapLoadedCallback) {
					callback.onMapLoaded();
				}
			}
		});
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(camera, view.getWidth(), view.getHeight()));
	}

	/** Nothing is animated: the camera is where it goes at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, view);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines, view);
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	private void setCamera(CameraPosition position) {
		camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
		view.invalidate();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** The topmost marker whose dot, or the icon space above it, is under the point. */
	private Marker markerAt(float x, float y) {
		float reach = 24 * view.getResources().getDisplayMetrics().density;
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			PointF point = projection.toScreen(markers.get(i).getPosition());
			if (Math.abs(x - point.x) <= reach && y <= point.y + reach && y >= point.y - 2 * reach) {
				return markers.get(i);
			}
		}
		return null;
	}

	private class MapSurface extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float downX, downY, lastX, lastY;
		private boolean moved;
		private Marker dragged;

		MapSurface(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Projection projection = getProjection();
			paint.setStyle(Paint.Style.STROKE);
			for (Polyline polyline : polylines) {
				Path path = new Path();
				for (LatLng point : polyline.getPoints()) {
					PointF p = projection.toScreen(point);
					if (path.isEmpty()) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
				}
				paint.setColor(polyline.getColor());
				paint.setStrokeWidth(polyline.getWidth());
				canvas.drawPath(path, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffd03030);
			for (Marker marker : markers) {
				PointF p = projection.toScreen(marker.getPosition());
				canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
			}
		}

		/** A tap taps a marker; a move drags a draggable marker it starts on, or else pans the map. */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only one-finger taps, drags and pans are handled here: there is no pinch or
			// double-tap zoom, which Google Maps offers while its gestures are enabled.
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				moved = false;
				dragged = markerAt(x, y);
				if (dragged != null && !dragged.isDraggable()) {
					dragged = null;
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!moved && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					return true;
				}
				// A drag starts here once the finger moves past the touch slop from a draggable
				// marker, whereas Google Maps starts a marker drag only after a long press on the
				// marker.
				if (!moved && dragged != null && markerDragListener != null) {
					markerDragListener.onMarkerDragStart(dragged);
				}
				moved = true;
				if (dragged != null) {
					dragged.setPosition(getProjection().fromScreen(x, y));
					if (markerDragListener != null) {
						markerDragListener.onMarkerDrag(dragged);
					}
				} else if (uiSettings.gesturesEnabled) {
					camera = new CameraPosition(getProjection().fromScreen(getWidth() / 2.0 + lastX - x, getHeight() / 2.0 + lastY - y), camera.zoom);
					invalidate();
				}
				lastX = x;
				lastY = y;
				return true;
			case MotionEvent.ACTION_UP:
				if (!moved) {
					Marker marker = markerAt(x, y);
					// An unhandled tap only centres the camera on the marker here, whereas Google
					// Maps also opens the marker's info window.
					if (marker != null && (markerClickListener == null || !markerClickListener.onMarkerClick(marker))) {
						setCamera(new CameraPosition(marker.getPosition(), camera.zoom));
					}
				} else if (dragged != null) {
					if (markerDragListener != null) {
						markerDragListener.onMarkerDragEnd(dragged);
					}
				} else if (uiSettings.gesturesEnabled) {
					setCamera(camera);
				}
				return true;
			default:
				return true;
			}
		}
	}
}
