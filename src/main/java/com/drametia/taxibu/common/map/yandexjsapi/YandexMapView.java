/*
 * Drives a map page loaded into a TaxiWebView and keeps a Java-side record of what it shows. Java
 * calls become JavaScript snippets that are posted to the view's thread. The page reports back
 * through methods exposed under the name "Android": load completion, centre, zoom, bounds,
 * selected shape titles and computed routes. Markers and routes are tracked by title strings,
 * which is how removals and selections sent by the page are matched to Java objects. Listeners
 * registered through the add methods are notified from those callbacks, and isLoaded turns true
 * only after the page calls mapLoaded.
 */
package com.drametia.taxibu.common.map.yandexjsapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.common.map.MapAreaChangeListener;
import com.drametia.taxibu.common.map.MapBounds;
import com.drametia.taxibu.common.map.MapLoadedListener;
import com.drametia.taxibu.common.map.MapPolyline;
import com.drametia.taxibu.common.map.MapShape;
import com.drametia.taxibu.common.map.RouteCalculatedListener;
import com.drametia.taxibu.common.map.ShapeDraggedListener;
import com.drametia.taxibu.common.map.ShapeSelectedListener;
import com.drametia.taxibu.common.map.TaxiMapInterface;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLocationListener;
import com.drametia.taxibu.common.utils.TaxiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Yandex map class
 * 
 *
 */
public class YandexMapView implements TaxiMapInterface {

	private static final String TAG = "YandexMapView";
	
	/**
	 * Fixed titles for the single-instance shapes and the two routes; taxi markers instead carry
	 * the caller's title, so any title not listed here is treated as a taxi marker.
	 */
	private static final String TITLE_PASSENGER = "passenger";
	private static final String TITLE_TAXI_MARKER = "taxi";
	private static final String TITLE_COMING_TAXI = "comingTaxi";
	private static final String TITLE_END_POINT = "endPoint";
	private static final String TITLE_ROUTE = "route";
	private static final String TITLE_ROUTE_TAXI_PASSENGER = "routeTaxiPassenger"; 

	private TaxiWebView map;

	/**
	 * centerPoint, zoom and bounds are written by the page callbacks, so they stay null or 0 until
	 * the page reports them.
	 */
	private DrametiaLocation centerPoint;
	private double zoom;
	private MapBounds bounds;

	private MapYandexShape passengerMarker;
	private MapYandexShape endPointMarker;
	
	/**
	 * Many taxi markers can exist at once; a copy-on-write list lets shapeSelectedFromJS iterate a
	 * snapshot while create and remove calls change it.
	 */
	private List<MapYandexShape> taxiMarkers;
	
	private MapYandexShape taxiMarker;
	private MapYandexShape comingTaxiMarker;
	private MapYandexPolyline routePolyline;
	private MapYandexPolyline taxiPassengerRoutePolyline;
	
	/**
	 * Plain lists, so adding or clearing listeners while an event is being fired can disturb the
	 * iteration; the route list below is copy-on-write and allows that.
	 */
	private List<ShapeSelectedListener> shapeSelectedListeners = new ArrayList<ShapeSelectedListener>(0);
	private List<MapAreaChangeListener> mapAreaChangeListeners = new ArrayList<MapAreaChangeListener>(0);
	private List<MapLoadedListener> mapLoadedListeners = new ArrayList<MapLoadedListener>(0);
	private List<ShapeDraggedListener> shapeDraggedListeners = new ArrayList<ShapeDraggedListener>(0);
	private List<RouteCalculatedListener> routeCalculatedListeners = new CopyOnWriteArrayList<RouteCalculatedListener>();
	
	/**
	 * Only stored and returned by the getters and setters; no shown code sends these limits to the
	 * page.
	 */
	private int maxZoomLevel = 18;
	private int minZoomLevel = 5;
	
	private boolean isLoaded = false;

	private Context applicationContext;

	/**
	 * Constructor
	 * 
	 * Initialize view and js API 
	 * 
	 * @param applicationContextParam
	 * @param yandexMap
	 */
	public YandexMapView(Context applicationContextParam, TaxiWebView yandexMap) {
		this.applicationContext = applicationContextParam;
		this.taxiMarkers = new CopyOnWriteArrayList<MapYandexShape>();
		initMap(yandexMap);
	}
	
	/**
	 * Run javascript code in map view
	 * 
	 * @param code
	 */
	private void runJavaScriptCode(final String code) {
		// loadUrl is posted so it always runs on the view's thread, even when called from a page
		// callback thread; the "javascript:" prefix makes the WebView run the code inside the
		// loaded page.
		map.post(new Runnable() {
			@Override
			public void run() {
				map.loadUrl("javascript:" + code);
			}
		});
	}
	
	/**
	 * Initialize view
	 * 
	 * Set JS interface and load map js API page to WebView
	 * 
	 * Set java script interface
	 * 
	 * Set initial location - user's current location if available, default location otherwise
	 * 
	 * @param yandexMap
	 */
	private void initMap(TaxiWebView yandexMap) {
		this.map = yandexMap;
		isLoaded = false;
		WebSettings webSettings = map.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Exposes this object's @JavascriptInterface methods to the page as "Android"; it is
		// registered before loadUrl so the page can call back from its first load.
		map.addJavascriptInterface(this, "Android");
		map.loadUrl(POCConstants.SERVER_MAP_PAGE_URL + "/test.html");
		// The same recentring is repeated in mapLoaded once the page reports that it is ready.
		zoomToInitialLocation();
	}

	private void zoomToInitialLocation() {
		try {
			// Falls back to the POCConstants default coordinates when no last location is known;
			// any exception here is swallowed, so construction still completes.
			Location ownLocation = TaxiLocationListener.getInstance(applicationContext).getLastLocation();
			double lat = POCConstants.DEFAULT_LAT;
			double lon = POCConstants.DEFAULT_LON;
			if(ownLocation != null) {
				lat = ownLocation.getLatitude();
				lon = ownLocation.getLongitude();
			}
			zoomToLocation(lat, lon);
		} catch (Exception e) {}
	}

	@Override
	public void removeShape(MapShape mapShape) {
		if(mapShape != null) {
			// The title picks the JavaScript removal call and which Java slot to clear; a non-null
			// shape with any other title is sent to removeTaxiMarker and dropped from taxiMarkers.
			if(TITLE_PASSENGER.equals(mapShape.getTitle())) {
				runJavaScriptCode("removePassengerMarker();");
				passengerMarker = null;
			} else if(TITLE_END_POINT.equals(mapShape.getTitle())) { 
				runJavaScriptCode("removeEndPointMarker();");
				endPointMarker = null;
			} else if(TITLE_COMING_TAXI.equals(mapShape.getTitle())) {
				runJavaScriptCode("removeComingTaxiMarker();");
				comingTaxiMarker = null;
			} else {
				runJavaScriptCode("removeTaxiMarker(" + mapShape.getTitle() + ");");
				taxiMarkers.remove(mapShape);
			}
		}
	}

	@Override
	public void zoomToLocation(double lat, double lon) {
		runJavaScriptCode("zoomToLocation(" + lat + "," + lon + ");");
	}

	@Override
	public void zoomToLocation(double lat, double lon, double zoom) {
		// The requested zoom is recorded at once, and setZoomFromJS overwrites it whenever the
		// page reports its own value.
		this.zoom = zoom;
		runJavaScriptCode("zoomToLocation(" + lat + "," + lon + "," + zoom + ");");
	}

	@Override
	public void moveCamera(double lat, double lon) {
		zoomToLocation(lat, lon);
	}

	@Override
	public void moveCamera(double lat, double lon, double zoom) {
		zoomToLocation(lat, lon, zoom);
	}

	@Override
	public DrametiaLocation getCameraPosition() {
		return centerPoint;
	}

	@Override
	public double getZoom() {
		return zoom;
	}

	public void fireShapeSelectedEvent(MapShape mapShape) {
		for(ShapeSelectedListener shapeSelectedListener : shapeSelectedListeners) {
			shapeSelectedListener.shapeSelected(mapShape);
		}
	}

	public void fireMapAreaChangeEvent(DrametiaLocation center) {
		for(MapAreaChangeListener mapAreaChangeListener : mapAreaChangeListeners) {
			mapAreaChangeListener.mapAreaChanged(center);
		}
	}

	public void fireShapeDraggedEvent(MapShape mapShape) {
		for(ShapeDraggedListener shapeDraggedListener : shapeDraggedListeners) {
			shapeDraggedListener.shapeDragged(mapShape);
		}
	}

	@Override
	public void addShapeSelectedListener(ShapeSelectedListener shapeSelectedListener) {
		if(!shapeSelectedListeners.contains(shapeSelectedListener)) {
			shapeSelectedListeners.add(shapeSelectedListener);
		}
	}

	@Override
	public void removeAllShapeSelectedListeners() {
		shapeSelectedListeners.clear();
	}

	@Override
	public void addMapAreaChangeListener(MapAreaChangeListener mapAreaChangeListener) {
		if(!mapAreaChangeListeners.contains(mapAreaChangeListener)) {
			mapAreaChangeListeners.add(mapAreaChangeListener);
		}
	}

	@Override
	public void removeAllMapAreaChangeListeners() {
		mapAreaChangeListeners.clear();
	}

	@Override
	public void addShapeDraggedListener(ShapeDraggedListener shapeDraggedListener) {
		if(!shapeDraggedListeners.contains(shapeDraggedListener)) {
			shapeDraggedListeners.add(shapeDraggedListener);
		}
	}

	@Override
	public void removeAllShapeDraggedListeners() {
		shapeDraggedListeners.clear();
	}

	@Override
	public void zoomIn() {
		runJavaScriptCode("zoomIn();");
	}

	@Override
	public void zoomOut() {
		runJavaScriptCode("zoomOut();");
	}

	@Override
	public DrametiaLocation getCenter() {
		return getCameraPosition();
	}

	@Override
	public void zoomToShowAllShapes() {
		if(passengerMarker != null && endPointMarker == null) {
			
		}
	}

	@Override
	public MapShape createTaxiShape(double lat, double lon, int taxiIconResId, String title) {
		// The title goes into the call unquoted and is kept on the Java shape so that later page
		// selections and removals can find the same marker.
		runJavaScriptCode("createTaxiMarker(" + lat + "," + lon + "," + title + ");");
		MapYandexShape taxiMarker = new MapYandexShape();
		taxiMarker.setPosition(new DrametiaLocation(lat, lon));
		taxiMarker.setTitle(title);
		taxiMarkers.add(taxiMarker);
		return taxiMarker;
	}

	@Override
	public MapShape createComingTaxiShape(double lat, double lon, int taxiIconResId) {
		runJavaScriptCode("createComingTaxiMarker(" + lat + "," + lon + ");");
		// Each single-slot create replaces the previous Java object; only the newest one is
		// returned by later selection events.
		comingTaxiMarker = new MapYandexShape();
		comingTaxiMarker.setPosition(new DrametiaLocation(lat, lon));
		comingTaxiMarker.setTitle(TITLE_COMING_TAXI);
		return comingTaxiMarker;
	}

	@Override
	public MapShape createTaxiShapeForTaxiApp(double lat, double lon, int taxiIconResId) {
		runJavaScriptCode("createTaxiShapeForTaxiApp(" + lat + "," + lon + ");");
		taxiMarker = new MapYandexShape();
		taxiMarker.setPosition(new DrametiaLocation(lat, lon));
		taxiMarker.setTitle(TITLE_TAXI_MARKER);
		return taxiMarker;
	}

	@Override
	public MapShape createPassengerShape(double lat, double lon) {
		runJavaScriptCode("createPassengerMarker(" + lat + "," + lon + ");");
		passengerMarker = new MapYandexShape();
		passengerMarker.setPosition(new DrametiaLocation(lat, lon));
		passengerMarker.setTitle(TITLE_PASSENGER);
		return passengerMarker;
	}

	@Override
	public MapShape createEndPointShape(double lat, double lon) {
		runJavaScriptCode("createEndPointMarker(" + lat + "," + lon + ");");
		endPointMarker = new MapYandexShape();
		endPointMarker.setPosition(new DrametiaLocation(lat, lon));
		endPointMarker.setTitle(TITLE_END_POINT);
		return endPointMarker;
	}

	@Override
	public MapPolyline drawRoute(Route route) {
		if(route == null) {
			return null;
		}
		List<DrametiaLocation> routeLocations = route.getPoints();
		// Builds a nested array literal; e.g. points (55.7,37.6) and (55.8,37.7) become
		// [[55.7,37.6],[55.8,37.7]]. An empty point list sends nothing to the page but still
		// returns a polyline.
		if(routeLocations.size() > 0) {
			DrametiaLocation startPoint = routeLocations.get(0);
			
			StringBuilder pointsBuilder = new StringBuilder();
			pointsBuilder.append("[");
			pointsBuilder.append("[" + startPoint.getLatitude() + "," + startPoint.getLongitude() + "]");
			for(int i = 1; i < routeLocations.size(); i++) {
				DrametiaLocation point = routeLocations.get(i);
				pointsBuilder.append(",[" + point.getLatitude() + "," + point.getLongitude() + "]");
			}
			pointsBuilder.append("]");
			
			Log.e(TAG, pointsBuilder.toString());
			
			runJavaScriptCode("drawRoute(" + pointsBuilder.toString() + ", '" + TITLE_ROUTE + "');");
		}
		// The returned polyline holds only the title, which removeRoute later uses to choose the
		// JavaScript removal call.
		routePolyline = new MapYandexPolyline(TITLE_ROUTE);
		return routePolyline;
	}

	@Override
	public MapPolyline drawTaxiPassengerRoute(Route route) {
		if(route == null) {
			return null;
		}
		List<DrametiaLocation> routeLocations = route.getPoints();
		if(routeLocations.size() > 0) {
			DrametiaLocation startPoint = routeLocations.get(0);
			
			StringBuilder pointsBuilder = new StringBuilder();
			pointsBuilder.append("[");
			pointsBuilder.append("[" + startPoint.getLatitude() + "," + startPoint.getLongitude() + "]");
			for(int i = 1; i < routeLocations.size(); i++) {
				DrametiaLocation point = routeLocations.get(i);
				pointsBuilder.append(",[" + point.getLatitude() + "," + point.getLongitude() + "]");
			}
			pointsBuilder.append("]");
			
			Log.e(TAG, pointsBuilder.toString());
			
			// Same array encoding as drawRoute, but sent to a separate page function under its own
			// title so both routes can be shown and removed independently.
			runJavaScriptCode("drawRouteTaxiPassenger(" + pointsBuilder.toString() + ", '" + TITLE_ROUTE_TAXI_PASSENGER + "');");
		}
		taxiPassengerRoutePolyline = new MapYandexPolyline(TITLE_ROUTE_TAXI_PASSENGER);
		return taxiPassengerRoutePolyline;
	}

	@Override
	public View getMapView() {
		return map;
	}

	@Override
	public void setCurrentImage(Bitmap image) {
		map.setCurrentImage(image);
	}

	@Override
	public void removeRoute(MapPolyline routePolyline) {
		// Polylines of another type, or with an unknown title, are ignored.
		if(routePolyline instanceof MapYandexPolyline) {
			String title = ((MapYandexPolyline)routePolyline).getTitle();
			if(TITLE_ROUTE.equals(title)) {
				runJavaScriptCode("removeRoute();");
			} else if(TITLE_ROUTE_TAXI_PASSENGER.equals(title)) {
				runJavaScriptCode("removeRouteTaxiPassenger();");
			}
		}
	}

	@Override
	public MapBounds getBounds() {
		return bounds;
	}

	@Override
	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	@Override
	public void setMaxZoomLevel(int maxZoomLevelParam) {
		this.maxZoomLevel = maxZoomLevelParam;
	}

	@Override
	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	@Override
	public void setMinZoomLevel(int minZoomLevelParam) {
		this.minZoomLevel = minZoomLevelParam;
	}

	@Override
	public void addMapLoadedListener(MapLoadedListener mapLoadedListener) {
		if(!mapLoadedListeners.contains(mapLoadedListener)) {
			mapLoadedListeners.add(mapLoadedListener);
		}
	}

	@Override
	public void removeAllMapLoadedListeners() {
		mapLoadedListeners.clear();
	}

	@JavascriptInterface
	public void mapLoaded() {
		zoomToInitialLocation();
		fireMapLoadedEvent();
	}

	public void fireMapLoadedEvent() {
		// The flag is set before listeners run, so a listener that checks isLoaded already sees
		// true.
		isLoaded = true;
		for(MapLoadedListener mapLoadedListener : mapLoadedListeners) {
			mapLoadedListener.mapLoaded();
		}
	}

	@Override
	public boolean isLoaded() {
		return isLoaded;
	}
	
	@JavascriptInterface
	public void setCenterPointFromJS(double lat, double lon) {
		centerPoint = new DrametiaLocation(lat, lon);
		fireMapAreaChangeEvent(centerPoint);
	}
	
	@JavascriptInterface
	public void setZoomFromJS(double zoom) {
		this.zoom = zoom;
	}
	
	@JavascriptInterface
	public void setBoundsFromJS(double latSouth, double lonWest, double latNorth, double lonEast) {
		// A new MapBounds object is built on every report, so a value returned earlier by
		// getBounds is not changed afterwards.
		bounds = new MapBounds();
		bounds.setLatSouth(latSouth);
		bounds.setLonWest(lonWest);
		bounds.setLatNorth(latNorth);
		bounds.setLonEast(lonEast);
	}
	
	@JavascriptInterface
	public void setRouteString(String routeString) {
		Log.e(TAG, "Route json string: " + routeString);
		Route route = createRouteFromJSString(routeString);
		if(route != null) {
			fireRouteCalculatedEvent(route);
		}
	}
	
	// Expected format: duration|distance|...|...|lat;lon|lat;lon|...
	private Route createRouteFromJSString(String routeString) {
		// Fields 0 and 1 are duration and distance, fields 2 and 3 are skipped, and point pairs
		// start at index 4. E.g. "600|5400|a|b|55.7;37.6|55.8;37.7" gives duration 600,
		// durationText "10", distance 5400, 5.4 passed to TaxiUtils.formatNumber, start
		// (55.7,37.6) and end (55.8,37.7). A string with only one point sets the start but never
		// the end, and malformed input makes the parsing throw.
		String splittedRouteString[] = routeString.split("\\|");
		Route route = new Route();
		route.setDuration((int) (Double.parseDouble(splittedRouteString[0])));
		route.setDistance(Double.parseDouble(splittedRouteString[1]));
		route.setDurationText(String.valueOf((int) (Double.parseDouble(splittedRouteString[0])/60D)));
		route.setDistanceText(String.valueOf(TaxiUtils.formatNumber(Double.parseDouble(splittedRouteString[1])/1000D)));
		for(int i = 4; i < splittedRouteString.length; i++) {
			String splittedPointString[] = splittedRouteString[i].split(";");
			DrametiaLocation location = new DrametiaLocation(Double.parseDouble(splittedPointString[0]), Double.parseDouble(splittedPointString[1]));
			route.getPoints().add(location);
			if(i == 4) {
				route.setStart(location);
			} else if(i == splittedRouteString.length - 1) {
				route.setEnd(location);
			}
		}
		return route;
	}
	
	@JavascriptInterface
	public void shapeSelectedFromJS(String shapeTitle) {
		Log.i(TAG, "Shape selected: " + shapeTitle);
		// Single-slot titles fire with the current field, which is null after that marker is
		// removed; for taxi markers only the first matching title fires, and an unmatched title
		// fires nothing.
		if(shapeTitle != null) {
			if(shapeTitle.equals(TITLE_PASSENGER)) {
				fireShapeSelectedEvent(passengerMarker);
			} else if(shapeTitle.equals(TITLE_END_POINT)) {
				fireShapeSelectedEvent(endPointMarker);
			} else if(shapeTitle.equals(TITLE_COMING_TAXI)){
				fireShapeSelectedEvent(comingTaxiMarker);
			} else {
				for(MapYandexShape shape : taxiMarkers) {
					if(shapeTitle.equals(shape.getTitle())) {
						fireShapeSelectedEvent(shape);
						return;
					}
				}
			}
		}
	}

	@Override
	public void createRoute(double beginLat, double beginLon, double endLat, double endLon) {
		// The route is computed by the page, and the result arrives later through setRouteString.
		runJavaScriptCode("createRoute(" + beginLat + "," + beginLon + "," + endLat + "," + endLon + ");");
	}

	@Override
	public void addRouteCalculatedListener(RouteCalculatedListener routeCalculatedListener) {
		if(!routeCalculatedListeners.contains(routeCalculatedListener)) {
			routeCalculatedListeners.add(routeCalculatedListener);
		}
	}

	@Override
	public void removeAllRouteCalculatedListeners() {
		routeCalculatedListeners.clear();
	}
	
	public void fireRouteCalculatedEvent(Route route) {
		// Copy-on-write iteration lets a listener add or clear route listeners while this loop
		// runs without disturbing it.
		for(RouteCalculatedListener routeCalculatedListener : routeCalculatedListeners) {
			routeCalculatedListener.routeCalculated(route);
		}
	}
}
