/*
 * Adapts a Google Maps view to the app's TaxiMapInterface. It configures the map taken from the
 * fragment and keeps one marker each for the passenger, the end point, the coming taxi and the
 * app's own taxi, plus a list of other taxis and two route polylines. Creating a single-slot
 * marker or route first removes the one it replaces. Map callbacks are matched against the stored
 * markers and passed on: taps go to selection listeners, drags to drag listeners, camera moves to
 * area-change listeners and the load callback to map-loaded listeners. Route lookups go through
 * the location service and their results are dispatched to route listeners.
 */
package com.drametia.taxibu.common.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.common.R;
import com.drametia.taxibu.common.map.MapAreaChangeListener;
import com.drametia.taxibu.common.map.MapBounds;
import com.drametia.taxibu.common.map.MapLoadedListener;
import com.drametia.taxibu.common.map.MapPolyline;
import com.drametia.taxibu.common.map.MapShape;
import com.drametia.taxibu.common.map.RouteCalculatedListener;
import com.drametia.taxibu.common.map.ShapeDraggedListener;
import com.drametia.taxibu.common.map.ShapeSelectedListener;
import com.drametia.taxibu.common.map.TaxiMapInterface;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLocationListener;
import com.drametia.taxibu.common.utils.TaxiLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMapView implements TaxiMapInterface {

	private static final String TAG = "GoogleMapView";
	/**
	 * Set once by initMap from the fragment's map; every camera, marker and polyline call goes
	 * through it.
	 */
	private GoogleMap map;
	private CustomMapFragment mapFragment;
	
	private Context applicationContext;

	/**
	 * Single-slot markers: each create method removes the old marker in its slot before storing
	 * the new one, and the click and drag handlers compare tapped markers against these fields.
	 */
	private MapGoogleShape passengerMarker;
	private MapGoogleShape endPointMarker;
	private MapGoogleShape comingTaxiMarker;
	private MapGoogleShape taxiMarker;
	/**
	 * Other taxis, created lazily by createTaxiShape, shrunk by removeShape, and scanned last when
	 * a marker is tapped.
	 */
	private List<MapGoogleShape> taxiMarkers;
	private MapGooglePolyline routePolyline;
	private MapGooglePolyline taxiPassengerRoutePolyline;
	
	private List<ShapeSelectedListener> shapeSelectedListeners = new ArrayList<ShapeSelectedListener>(0);
	private List<MapAreaChangeListener> mapAreaChangeListeners = new ArrayList<MapAreaChangeListener>(0);
	private List<MapLoadedListener> mapLoadedListeners = new ArrayList<MapLoadedListener>(0);
	private List<ShapeDraggedListener> shapeDraggedListeners = new ArrayList<ShapeDraggedListener>(0);
	private List<RouteCalculatedListener> routeCalculatedListeners;
	
	/**
	 * Zoom range enforced by the camera listener; values changed through the setters take effect
	 * at the next camera change.
	 */
	private int maxZoomLevel = 18;
	private int minZoomLevel = 5;
	
	/**
	 * False until the map's load callback reaches fireMapLoadedEvent; initMap resets it.
	 */
	private boolean isLoaded = false;
	
	/**
	 * Needs a fragment whose map already exists or appears once its pending transactions run; a
	 * failure while running them is only logged before initMap uses the map.
	 */
	public GoogleMapView(Context applicationContext, CustomMapFragment mapFragment) {
		// Route threads and their one-shot listeners add and clear it at the same time.
		routeCalculatedListeners = new CopyOnWriteArrayList<RouteCalculatedListener>();
		
		this.applicationContext = applicationContext;
		this.mapFragment = mapFragment;
		
		// a fragment just committed creates its map on this thread, so let it do so now
		if(mapFragment.getMap()==null){
			try {
				mapFragment.getFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				TaxiLogger.logError(applicationContext, TAG, e);
			}			
		}
		
		initMap(mapFragment.getMap());
	}
	
	
	
	/**
	 * Applies UI settings and wires the map's callbacks to this class's listener lists, then
	 * centers on the starting location right away and again once loading finishes.
	 */
	private void initMap(GoogleMap map){
		this.map = map;
		isLoaded = false;
		map.setMyLocationEnabled(false);
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
			public void onCameraChange(CameraPosition cp) {
				
				// Clamping animates back into range, e.g. a pinch to zoom 19 with the maximum at
				// 18 animates to 18, and that animation raises another camera change.
				if(cp.zoom > maxZoomLevel){
					GoogleMapView.this.map.animateCamera(CameraUpdateFactory.zoomTo(maxZoomLevel));
				}
				if(cp.zoom < minZoomLevel){
					GoogleMapView.this.map.animateCamera(CameraUpdateFactory.zoomTo(minZoomLevel));
				}
				// Fired on every camera change, including those caused by the clamping above, with
				// the camera target as the center.
				fireMapAreaChangeEvent(new DrametiaLocation(cp.target.latitude, cp.target.longitude));	
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {


				// The single-slot markers are checked in a fixed order and only the first match
				// fires; a marker matching nothing fires no event but is still consumed.
				if (passengerMarker != null && marker.equals(passengerMarker.getMarker())) {
					fireShapeSelectedEvent(passengerMarker);
				} else if (endPointMarker != null && marker.equals(endPointMarker.getMarker())) {
					fireShapeSelectedEvent(endPointMarker);
				} else if(comingTaxiMarker != null && marker.equals(comingTaxiMarker.getMarker())){
					fireShapeSelectedEvent(comingTaxiMarker);
				} else if(taxiMarker != null && marker.equals(taxiMarker.getMarker())){
					fireShapeSelectedEvent(taxiMarker);
				} else if(taxiMarkers != null){
					for(MapGoogleShape mapGoogleShape : taxiMarkers){
						if(mapGoogleShape.getMarker().equals(marker)){
							fireShapeSelectedEvent(mapGoogleShape);
							break;
						}						
					}					
				}
				
				// We return true to indicate that we have consumed the event and that we do not wish
				// for the default behavior to occur (which is for the camera to move such that the
				// marker is centered and for the marker's info window to open, if it has one).
				return true;
			}
		});


		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			public void onMapLoaded() {
			}
		});
		
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener(){
			public void onMarkerDragStart(Marker marker) {
			}
			
			// Only the passenger and end-point markers report drags; drags of taxi markers fire
			// nothing.
			public void onMarkerDragEnd(Marker marker) {
				if (passengerMarker != null && marker.equals(passengerMarker.getMarker())) {
					fireShapeDraggedEvent(passengerMarker);
				} else if (endPointMarker != null && marker.equals(endPointMarker.getMarker())) {
					fireShapeDraggedEvent(endPointMarker);
				}
			}
			
			public void onMarkerDrag(Marker marker) {
			}
		});
		
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			
			public void onMapLoaded() {
				// Re-centers before marking the map loaded and notifying listeners, so listeners
				// see the initial camera.
				zoomToInitialLocation();
				fireMapLoadedEvent();
			}
		});
		
		zoomToInitialLocation();
	}
	
	/**
	 * Centers without animation on the last known device location, falling back to the default
	 * coordinates when none is known; zoom is left as it is and any exception is dropped so setup
	 * continues.
	 */
	private void zoomToInitialLocation(){
		try {
			Location location = TaxiLocationListener.getInstance(applicationContext).getLastLocation();
			
			double lat = POCConstants.DEFAULT_LAT;
			double lon = POCConstants.DEFAULT_LON;
			
			if(location!=null){
				lat = location.getLatitude();
				lon = location.getLongitude();
			}
			
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))); 
		} catch (Exception e) {		
		}		
	}

	/**
	 * Takes only shapes made by this class, since it casts to MapGoogleShape; it drops the shape
	 * from the taxi list if present, then removes its marker from the map, and a null shape does
	 * nothing.
	 */
	public void removeShape(MapShape shape) {
		
		if(taxiMarkers!=null && taxiMarkers.contains(shape)){
			taxiMarkers.remove(shape);
		}
		
		if(shape !=null && ((MapGoogleShape)shape).getMarker() != null){
			((MapGoogleShape)shape).getMarker().remove();
		}
	}

	/**
	 * Animates to the point while keeping the current zoom.
	 */
	public void zoomToLocation(double lat, double lon) {
		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))); 
		
	}

	public void zoomToLocation(double lat, double lon, double zoomLevel) {
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), (float) zoomLevel));
	}

	/**
	 * Camera moves are animated too, because they delegate to zoomToLocation.
	 */
	public void moveCamera(double lat, double lon) {
		zoomToLocation(lat, lon);
	}

	public void moveCamera(double lat, double lon, double zoomLevel) {
		zoomToLocation(lat, lon, zoomLevel);
		
	}

	/**
	 * Reads the current camera target; getCenter returns the same value.
	 */
	public DrametiaLocation getCameraPosition() {
		LatLng target = map.getCameraPosition().target;
		return new DrametiaLocation(target.latitude, target.longitude);
	}

	public double getZoom() {
		return map.getCameraPosition().zoom;
	}

	/**
	 * Listeners run synchronously on the caller's thread in registration order, and must not add
	 * or clear listeners of the same kind meanwhile, because this plain list would throw
	 * ConcurrentModificationException.
	 */
	public void fireShapeSelectedEvent(MapShape shape) {
		for(ShapeSelectedListener listener : shapeSelectedListeners){
			listener.shapeSelected(shape);
		}
		
	}
	
	public void fireMapAreaChangeEvent(DrametiaLocation center) {
		for(MapAreaChangeListener listener : mapAreaChangeListeners){
			listener.mapAreaChanged(center);
		}
		
	}
	
	public void fireShapeDraggedEvent(MapShape shape) {
		for(ShapeDraggedListener listener : shapeDraggedListeners){
			listener.shapeDragged(shape);
		}
		
	}


	/**
	 * A listener already present is not added again, so each listener runs at most once per event.
	 */
	public void addShapeSelectedListener(ShapeSelectedListener shapeSelectedListener) {
		if(!shapeSelectedListeners.contains(shapeSelectedListener)){
			shapeSelectedListeners.add(shapeSelectedListener);
		}		
	}

	public void removeAllShapeSelectedListeners() {
		shapeSelectedListeners.clear();
	}
	
	
	public void addMapAreaChangeListener(MapAreaChangeListener mapAreaChangeListener) {
		if(!mapAreaChangeListeners.contains(mapAreaChangeListener)){
			mapAreaChangeListeners.add(mapAreaChangeListener);
		}		
	}

	public void removeAllMapAreaChangeListeners() {
		mapAreaChangeListeners.clear();		
	}

	public void addShapeDraggedListener(ShapeDraggedListener shapeDraggedListener) {
		if(!shapeDraggedListeners.contains(shapeDraggedListener)){
			shapeDraggedListeners.add(shapeDraggedListener);
		}
		
	}

	public void removeAllShapeDraggedListeners() {
		shapeDraggedListeners.clear();
	}

	/**
	 * Steps one zoom level; the camera listener still clamps the result.
	 */
	public void zoomIn() {
		map.animateCamera(CameraUpdateFactory.zoomIn());
	}

	public void zoomOut() {
		map.animateCamera(CameraUpdateFactory.zoomOut());
	}

	public DrametiaLocation getCenter() {
		return getCameraPosition();
	}

	/**
	 * Fits the camera to the passenger and end point with 60 pixels of padding; if either marker
	 * is missing it does nothing.
	 */
	public void zoomToShowAllShapes() {
		
		if(passengerMarker != null && endPointMarker != null){
			LatLngBounds.Builder llb = new LatLngBounds.Builder();
			llb.include(passengerMarker.getMarker().getPosition());
			llb.include(endPointMarker.getMarker().getPosition());
			
			LatLngBounds llbounds = llb.build();
			
			int padding = 60;
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(llbounds, padding);
			map.animateCamera(cu);
		}
		
	}

	/**
	 * Unlike the single-slot creators this never replaces a marker, so each call adds one more
	 * taxi; the message is kept on the wrapper only and is not set on the map marker.
	 */
	public MapShape createTaxiShape(double lat, double lon, int resId, String message) {
		if(taxiMarkers==null){
			taxiMarkers = new ArrayList<MapGoogleShape>();
		}
		
		Marker taxiMarker = map.addMarker(new MarkerOptions()
		.position(new LatLng(lat, lon))
		.icon(BitmapDescriptorFactory
				.fromResource(resId)));
		
		MapGoogleShape mapGoogleShape = new MapGoogleShape(taxiMarker);
		
		mapGoogleShape.setTitle(message);
		
		taxiMarkers.add(mapGoogleShape);
		return mapGoogleShape;
	}

	/**
	 * Replaces the previous coming-taxi marker so at most one stays on the map.
	 */
	public MapShape createComingTaxiShape(double lat, double lon, int resId) {
		
		if(comingTaxiMarker!=null){
			removeShape(comingTaxiMarker);
		}
		
		Marker taxiMarker = map.addMarker(new MarkerOptions()
		.position(new LatLng(lat, lon))
		.icon(BitmapDescriptorFactory.fromResource(resId)));
		this.comingTaxiMarker = new MapGoogleShape(taxiMarker);
		
		return this.comingTaxiMarker;
	}
	
	/**
	 * Same replacement rule as the coming-taxi marker, applied to the app's own taxi.
	 */
	public MapShape createTaxiShapeForTaxiApp(double lat, double lon, int resId) {
		
		if(taxiMarker!=null){
			removeShape(taxiMarker);
		}
		
		Marker taxiMarker2 = map.addMarker(new MarkerOptions()
		.position(new LatLng(lat, lon))
		.icon(BitmapDescriptorFactory.fromResource(resId)));
		this.taxiMarker = new MapGoogleShape(taxiMarker2);
		
		return this.taxiMarker;
	}

	/**
	 * The passenger marker uses a fixed icon and is created non-draggable.
	 */
	public MapShape createPassengerShape(double lat, double lon) {
		
		if(passengerMarker!=null){
			removeShape(passengerMarker);
			Log.e(TAG, "Removed old passenger ");
		}
		
		Marker passengerMarkerTemp = map.addMarker(new MarkerOptions()
		.position(new LatLng(lat, lon))
		.draggable(false)
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.user_red)));
		passengerMarker = new MapGoogleShape(passengerMarkerTemp);
		Log.e(TAG, "Added new passenger " + lat + " " + lon);
		return passengerMarker;
	}

	/**
	 * Replaces any existing end point with a fixed, non-draggable icon.
	 */
	public MapShape createEndPointShape(double lat, double lon) {
		
		if(endPointMarker!=null){
			removeShape(endPointMarker);
		}
		
		Marker endPointMarkerTemp = map.addMarker(new MarkerOptions()
		.position(new LatLng(lat, lon))
		.draggable(false)
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.endpoint_green)));
		
		endPointMarker = new MapGoogleShape(endPointMarkerTemp);
		return endPointMarker;
		
	}

	/**
	 * Replaces the previous black route with one joining the route's points in order; a null route
	 * returns null and leaves the old line on the map.
	 */
	public MapPolyline drawRoute(Route route) {
		if(route!=null){
			if(routePolyline!=null){
				removeRoute(routePolyline);
			}
			PolylineOptions rectOptions = new PolylineOptions();
			rectOptions.geodesic(true).color(Color.BLACK).width(10);
			
			List<DrametiaLocation> points = route.getPoints();
			
			for (DrametiaLocation poit : points) {
				rectOptions.add(new LatLng(poit.getLatitude(), poit.getLongitude()));
			}
			
			Polyline polyline = map.addPolyline(rectOptions);
			
			routePolyline = new MapGooglePolyline(polyline);
			return routePolyline;
		}
		return null;
	}
	
	/**
	 * Same as drawRoute but blue and kept in its own slot, so both routes can be shown at once.
	 */
	public MapPolyline drawTaxiPassengerRoute(Route route) {
		if(route!=null){
			if(taxiPassengerRoutePolyline!=null){
				removeRoute(taxiPassengerRoutePolyline);
			}
			PolylineOptions rectOptions = new PolylineOptions();
			rectOptions.geodesic(true).color(Color.BLUE).width(10);
			
			List<DrametiaLocation> points = route.getPoints();
			
			for (DrametiaLocation poit : points) {
				rectOptions.add(new LatLng(poit.getLatitude(), poit.getLongitude()));
			}
			
			Polyline polyline = map.addPolyline(rectOptions);
			
			taxiPassengerRoutePolyline = new MapGooglePolyline(polyline);
			return taxiPassengerRoutePolyline;
		}
		return null;
	}

	public View getMapView() {
		return mapFragment.getView();
	}
	
	/**
	 * Passed on only when the fragment has a wrapper layout; otherwise the image is dropped.
	 */
	public void setCurrentImage(Bitmap image){
		if(mapFragment.getMapWrapperLayout()!=null){
			mapFragment.getMapWrapperLayout().setCurrentImage(image);
		}
	}

	/**
	 * Accepts only polylines made by this class; the wrapper keeps its reference after the line is
	 * removed.
	 */
	public void removeRoute(MapPolyline route) {
		if(route !=null && ((MapGooglePolyline)route).getGooglePolyline() != null){
			((MapGooglePolyline)route).getGooglePolyline().remove();
		}
		
	}

	/**
	 * Copies the visible region's corners: north and east come from the north-east corner, south
	 * and west from the south-west corner.
	 */
	public MapBounds getBounds() {
		LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;
		MapBounds bounds = new MapBounds();
		
		bounds.setLatNorth(visibleRegion.northeast.latitude);
		bounds.setLatSouth(visibleRegion.southwest.latitude);
		bounds.setLonEast(visibleRegion.northeast.longitude);
		bounds.setLonWest(visibleRegion.southwest.longitude);
		return bounds;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(int maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoomLevel = minZoomLevel;
	}

	public void addMapLoadedListener(MapLoadedListener mapLoadedListener) {
		if(!mapLoadedListeners.contains(mapLoadedListener)){
			mapLoadedListeners.add(mapLoadedListener);
		}
	}

	public void removeAllMapLoadedListeners() {
		mapLoadedListeners.clear();
	}
	
	/**
	 * Sets isLoaded before notifying, so a listener that calls isLoaded gets true.
	 */
	public void fireMapLoadedEvent() {
		isLoaded = true;
		for(MapLoadedListener listener : mapLoadedListeners){
			listener.mapLoaded();
		}		
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * The lookup runs on the calling thread and blocks until it returns; whatever route it yields
	 * goes straight to the route listeners.
	 */
	public void createRoute(double startLat, double startLon, double endLat,
			double endLon) {
		
		Route route = PersistanceInterface.getInstance().getLocationService().findRoute(startLat, startLon, endLat, endLon, applicationContext);
		fireRouteCalculatedEvent(route);
		
	}

	

	public void addRouteCalculatedListener(
			RouteCalculatedListener routeCalculatedListener) {
		if(!routeCalculatedListeners.contains(routeCalculatedListener)){
			routeCalculatedListeners.add(routeCalculatedListener);
		}
		
	}
	
	public void removeAllRouteCalculatedListeners() {
		routeCalculatedListeners.clear();
	}

	/**
	 * The copy-on-write list iterates over a snapshot, so a listener that clears or adds listeners
	 * while handling the event does not disturb this loop.
	 */
	public void fireRouteCalculatedEvent(Route route) {
		for(RouteCalculatedListener listener : routeCalculatedListeners){
			listener.routeCalculated(route);
		}
	}
	
	
}
