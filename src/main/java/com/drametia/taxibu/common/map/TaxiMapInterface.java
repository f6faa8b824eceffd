/*
 * Abstracts a map view so that screens can work against any map implementation. Listeners for
 * loading, area changes, shape selection, dragging and route results are added one at a time but
 * can only be removed all at once. The create methods return MapShape handles that removeShape
 * takes back, and drawRoute and drawTaxiPassengerRoute return MapPolyline handles for removeRoute.
 */
package com.drametia.taxibu.common.map;

import android.graphics.Bitmap;
import android.view.View;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;

public interface TaxiMapInterface {
	/**
	 * Interface fields are implicitly static final; zoom is a double here, while the minimum and
	 * maximum zoom levels are ints.
	 */
	public static final double INITIAL_ZOOM = 13;
	
	public abstract View getMapView();
	public abstract void setCurrentImage(Bitmap bitmap);
	public abstract void setMaxZoomLevel(int maxZoom);
	public abstract void setMinZoomLevel(int minZoom);
	public abstract boolean isLoaded();
	
	public abstract void addMapLoadedListener(MapLoadedListener listener);
	public abstract void removeAllMapLoadedListeners();
	
	public abstract void addMapAreaChangeListener(MapAreaChangeListener listener);
	public abstract void removeAllMapAreaChangeListeners();
	
	/**
	 * The overloads without zoomLevel leave the resulting zoom to the implementation, and the
	 * interface does not define it.
	 */
	public abstract void moveCamera(double latittude, double longitude);
	public abstract void moveCamera(double latittude, double longitude, double zoomLevel);
	public abstract double getZoom();
	public abstract void zoomIn();
	public abstract void zoomOut();
	
	public abstract DrametiaLocation getCenter();
	public abstract DrametiaLocation getCameraPosition();
	
	public abstract void zoomToShowAllShapes();
	public abstract void zoomToLocation(double latittude, double longitude);
	public abstract void zoomToLocation(double latittude, double longitude,double zoomLevel);
	
	public abstract MapShape createComingTaxiShape(double latitude, double longitude, int taxiStatus);
	public abstract MapShape createTaxiShape(double latitude, double longitude, int taxiStatus, String taxiNumber);
	public abstract MapShape createTaxiShapeForTaxiApp(double latittude, double longitude, int markerChoice);
	public abstract MapShape createEndPointShape(double latittude, double longitude);
	
	public abstract MapShape createPassengerShape(double latittude, double longitude);
	
	public abstract int getMaxZoomLevel() ;
	public abstract int getMinZoomLevel();
		
	public abstract MapPolyline drawRoute(Route route);
	public abstract void removeRoute(MapPolyline line);
	
	public abstract MapPolyline drawTaxiPassengerRoute(Route route);
	
	public abstract void removeShape(MapShape shape);

	public abstract void addShapeSelectedListener(ShapeSelectedListener shapeSelectedListener);
	
	public abstract void removeAllShapeSelectedListeners();
	
	public abstract void addShapeDraggedListener(ShapeDraggedListener shapeDraggedListener);
	
	public abstract void removeAllShapeDraggedListeners();
	
	
	/**
	 * Takes two latitude/longitude pairs and returns nothing; RouteCalculatedListener is the
	 * interface's only callback that carries a Route.
	 */
	public abstract void createRoute(double latitude1, double longitude1, double latitude2, double longitude2);
	public abstract void addRouteCalculatedListener(RouteCalculatedListener listener);
	public abstract void removeAllRouteCalculatedListeners();
	public abstract MapBounds getBounds();
}
