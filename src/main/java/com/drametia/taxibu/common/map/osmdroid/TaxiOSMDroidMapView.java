/*
 * Adapts an osmdroid map view to the app's TaxiMapInterface. The constructor sets up tiles, scroll
 * and zoom limits, the starting view, and a single icon overlay that holds every marker. Marker
 * taps become shape-selected events, and finished touch gestures become map-area-changed events.
 * The taxi, coming-taxi, passenger and end-point markers are kept to one each, with every create
 * call replacing the previous one, while routes are separate polyline overlays. Each event has its
 * own listener list, which ignores duplicates and is called in registration order by the matching
 * fire method.
 */
package com.drametia.taxibu.common.map.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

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
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.utils.POCConstants;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TaxiOSMDroidMapView implements TaxiMapInterface {

    private Context applicationContext;
    private TaxiOSMMapView mapView;
    private List<ShapeSelectedListener> shapeSelectedListeners = new ArrayList<ShapeSelectedListener>(0);
    private List<MapAreaChangeListener> mapAreaChangeListeners = new ArrayList<MapAreaChangeListener>(0);
    private List<MapLoadedListener> mapLoadedListeners = new ArrayList<MapLoadedListener>(0);
    /**
     * The zoom limits are kept here and pushed to the view, both in the constructor and in each
     * setter, so the getters report what the view enforces.
     */
    private int maxZoomLevel = 18;
    private int minZoomLevel = 8;
    /**
     * The one overlay for every marker. It also draws the optional centre image set through
     * setCurrentImage.
     */
    private TaxiItemizedIconOverlay<OverlayItem> itemizediconOverlay;
    /**
     * Becomes true only in fireMapLoadedEvent and is never reset afterwards.
     */
    private boolean isLoaded = false;
    /**
     * Converts E6 integers to degrees, e.g. 40409000 / 1E6 = 40.409.
     */
    private static final double COORDINATE_DIVIDER = 1E6;
    /**
     * Each of these four fields refers to at most one marker on the overlay. Its create method
     * removes the previous marker before adding the new one.
     */
    private OSMMarker taxiMarker;
    private OSMMarker passengerMarker;
    private OSMMarker endPointMarker;
    private OSMMarker comingTaxiMarker;
    /**
     * The two current route overlays, each replaced by its own draw method. removeRoute takes an
     * overlay off the map but leaves these fields set.
     */
    private OSMPolyline routePolyline;
    private OSMPolyline taxiPassengerRoutePolyline;
    private List<RouteCalculatedListener> routeCalculatedListeners = new ArrayList<RouteCalculatedListener>(0);

    public TaxiOSMDroidMapView(Context applicationContext, TaxiOSMMapView mapView) {
        this.applicationContext = applicationContext;
        this.mapView = mapView;

        isLoaded = false;

        // The custom tile source and the scroll limit are applied only for this map type.
        // Otherwise the view keeps its own tile source.
        if (POCConstants.MAP_TYPE == Constants.MAP_GOMAP) {

            // The tile source allows zoom 8 to 21, but the view itself is clamped to minZoomLevel
            // through maxZoomLevel below.
            ITileSource tileSource = new CustomTileSource("Gomap.az", 8, 21, 256, ".png",
                    new String[]{"http://maps.gomap.az/info/xyz.do?lng=az&x=${x}&y=${y}&z=${z}&f=jpg"});

            mapView.setTileSource(tileSource);

            // Panning is restricted to this box of E6 coordinates, given in north, east, south,
            // west order.
            BoundingBoxE6 boundingBoxE6 = new BoundingBoxE6(41891508, 50662036, 38407830, 44311938);
            mapView.setScrollableAreaLimit(boundingBoxE6);
        }

        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(minZoomLevel);
        mapView.setMaxZoomLevel(maxZoomLevel);
        // Only tapped items that implement MapShape produce an event, and a tap always reports
        // itself as handled. Long presses are not handled.
        itemizediconOverlay = new TaxiItemizedIconOverlay<OverlayItem>(applicationContext, new ArrayList<OverlayItem>(0), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                if (item instanceof MapShape) {
                    MapShape shape = (MapShape) item;
                    fireShapeSelectedEvent(shape);
                }
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        });
        // Every create method adds to this overlay, so it must be on the map before any marker is
        // created.
        mapView.getOverlays().add(itemizediconOverlay);

        // Starting view, an E6 box in north, east, south, west order.
        BoundingBoxE6 boundingBox = new BoundingBoxE6(40780294, 50361578, 40092879, 49272808);
        mapView.zoomToBoundingBox(boundingBox);

        // When a gesture ends with ACTION_UP or ACTION_CANCEL, the current centre is sent to the
        // area-change listeners. Returning true reports every event as consumed. Any exception
        // from getCenter or from a listener is swallowed and never leaves the touch callback.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Reports the click for ACTION_UP, as Android expects of views that handle
                        // touches themselves.
                        v.performClick();
                    }
                    // True for DOWN, MOVE and every other action except UP and CANCEL. So a pan
                    // fires once at its end, not on each move.
                    boolean isDragging = (event.getAction() != MotionEvent.ACTION_CANCEL)
                            && (event.getAction() != MotionEvent.ACTION_UP);

                    if (!isDragging) {
                        DrametiaLocation location = getCenter();
                        fireMapAreaChangeEvent(location);
                    }
                } catch (Exception e) {
                }
                return true;
            }
        });

    }

    private Context getAppContext() {
        return applicationContext;
    }

    @Override
    public MapShape createTaxiShape(double lat, double lng, int markerIconResId, String title) {
        OSMMarker om = new OSMMarker(lat, lng);
        om.setMarker(getAppContext().getResources().getDrawable(markerIconResId));
        om.setTitle(title);
        itemizediconOverlay.addItem(om);
        return om;
    }

    @Override
    public MapShape createTaxiShapeForTaxiApp(double lat, double lng, int taxiIconResId) {
        if (taxiMarker != null) {
            itemizediconOverlay.removeItem(taxiMarker);
        }
        taxiMarker = new OSMMarker(lat, lng);
        taxiMarker.setMarker(getAppContext().getResources().getDrawable(taxiIconResId));
        itemizediconOverlay.addItem(taxiMarker);
        return taxiMarker;
    }

    @Override
    public MapShape createComingTaxiShape(double lat, double lng, int markerIconResId) {
        if (comingTaxiMarker != null) {
            itemizediconOverlay.removeItem(comingTaxiMarker);
        }
        comingTaxiMarker = new OSMMarker(lat, lng);
        comingTaxiMarker.setMarker(getAppContext().getResources().getDrawable(markerIconResId));
        itemizediconOverlay.addItem(comingTaxiMarker);
        return comingTaxiMarker;
    }

    @Override
    public MapShape createPassengerShape(double lat, double lng) {
        if (passengerMarker != null) {
            itemizediconOverlay.removeItem(passengerMarker);
        }
        passengerMarker = new OSMMarker(lat, lng);
        passengerMarker.setMarker(getAppContext().getResources().getDrawable(R.drawable.user_red));
        itemizediconOverlay.addItem(passengerMarker);
        return passengerMarker;
    }

    @Override
    public MapShape createEndPointShape(double lat, double lng) {
        if (endPointMarker != null) {
            itemizediconOverlay.removeItem(endPointMarker);
        }
        endPointMarker = new OSMMarker(lat, lng);
        endPointMarker.setMarker(getAppContext().getResources().getDrawable(R.drawable.endpoint_green));
        itemizediconOverlay.addItem(endPointMarker);
        return endPointMarker;
    }

    @Override
    public void removeShape(MapShape mapShape) {
        if (mapShape != null) {
            OverlayItem overlayItem;
            if (mapShape instanceof OverlayItem) {
                overlayItem = (OverlayItem) mapShape;
                itemizediconOverlay.removeItem(overlayItem);
            }
        }
    }

    @Override
    public OSMPolyline drawRoute(Route route) {
        if (routePolyline != null) {
            mapView.getOverlays().remove(routePolyline);
            routePolyline = null;
        }

        routePolyline = new OSMPolyline(Color.BLACK, getAppContext());
        List<DrametiaLocation> points = route.getPoints();
        for (DrametiaLocation location : points) {
            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            routePolyline.addPoint(geoPoint);
        }
        mapView.getOverlays().add(routePolyline);
        mapView.zoomToBoundingBox(routePolyline.getBoundingBox());

        return routePolyline;
    }

    @Override
    public OSMPolyline drawTaxiPassengerRoute(Route route) {
        if (taxiPassengerRoutePolyline != null) {
            mapView.getOverlays().remove(taxiPassengerRoutePolyline);
            taxiPassengerRoutePolyline = null;
        }

        taxiPassengerRoutePolyline = new OSMPolyline(Color.BLUE, getAppContext());
        List<DrametiaLocation> points = route.getPoints();
        for (DrametiaLocation location : points) {
            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            taxiPassengerRoutePolyline.addPoint(geoPoint);
        }
        mapView.getOverlays().add(taxiPassengerRoutePolyline);

        return taxiPassengerRoutePolyline;
    }

    @Override
    public void zoomToLocation(double lat, double lon, double zoom) {
        GeoPoint geoPoint = new GeoPoint(lat, lon);
        mapView.getController().animateTo(geoPoint);
        mapView.getController().setZoom((int) zoom);
    }

    @Override
    public void zoomToShowAllShapes() {
    }

    @Override
    public void zoomToLocation(double lat, double lon) {
        GeoPoint geoPoint = new GeoPoint(lat, lon);
        mapView.getController().animateTo(geoPoint);
    }

    @Override
    public void moveCamera(double lat, double lon) {
        GeoPoint geoPoint = new GeoPoint(lat, lon);
        mapView.getController().animateTo(geoPoint);
    }

    @Override
    public void moveCamera(double lat, double lon, double zoom) {
        GeoPoint geoPoint = new GeoPoint(lat, lon);
        mapView.getController().animateTo(geoPoint);
        mapView.getController().setZoom((int) zoom);
    }

    @Override
    public DrametiaLocation getCameraPosition() {
        IGeoPoint geoPoint = mapView.getMapCenter();
        return new DrametiaLocation(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    @Override
    public void zoomIn() {
        mapView.getController().zoomIn();
    }

    @Override
    public void zoomOut() {
        mapView.getController().zoomOut();
    }

    @Override
    public TaxiOSMMapView getMapView() {
        return mapView;
    }

    public void setMapView(TaxiOSMMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public double getZoom() {
        // The view's integer zoom level, widened to double.
        return mapView.getZoomLevel();
    }

    public Bitmap getCurrentImage() {
        return itemizediconOverlay.getCurrentImage();
    }

    @Override
    public void setCurrentImage(Bitmap currentImage) {
        itemizediconOverlay.setCurrentImage(currentImage);
    }

    @Override
    public void removeRoute(MapPolyline routePolyline) {
        if (routePolyline != null) {
            mapView.getOverlays().remove(routePolyline);
        }
    }

    /**
     * Iterates the live list, so a listener must not add or remove shape-selected listeners while
     * being called.
     */
    public void fireShapeSelectedEvent(MapShape shape) {
        for (ShapeSelectedListener listener : shapeSelectedListeners) {
            listener.shapeSelected(shape);
        }
    }

    @Override
    public void addShapeSelectedListener(ShapeSelectedListener listener) {
        // Duplicates are detected with equals, so registering the same listener twice adds it only
        // once.
        if (!shapeSelectedListeners.contains(listener)) {
            shapeSelectedListeners.add(listener);
        }
    }

    @Override
    public void removeAllShapeSelectedListeners() {
        shapeSelectedListeners.clear();
    }

    @Override
    public DrametiaLocation getCenter() {
        GeoPoint geoPoint = mapView.getBoundingBox().getCenter();
        return new DrametiaLocation(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    @Override
    public MapBounds getBounds() {
        // Converts the visible box from E6 to degrees. For example, a north of 40780294 becomes
        // 40.780294.
        BoundingBoxE6 boundingBox = this.getMapView().getProjection().getBoundingBox();
        MapBounds mapBounds = new MapBounds();
        mapBounds.setLatNorth(boundingBox.getLatNorthE6() / COORDINATE_DIVIDER);
        mapBounds.setLatSouth(boundingBox.getLatSouthE6() / COORDINATE_DIVIDER);
        mapBounds.setLonEast(boundingBox.getLonEastE6() / COORDINATE_DIVIDER);
        mapBounds.setLonWest(boundingBox.getLonWestE6() / COORDINATE_DIVIDER);
        return mapBounds;
    }

    public void fireMapAreaChangeEvent(DrametiaLocation location) {
        for (MapAreaChangeListener listener : mapAreaChangeListeners) {
            listener.mapAreaChanged(location);
        }
    }

    @Override
    public void addMapAreaChangeListener(MapAreaChangeListener listener) {
        if (!mapAreaChangeListeners.contains(listener)) {
            mapAreaChangeListeners.add(listener);
        }
    }

    @Override
    public void removeAllMapAreaChangeListeners() {
        mapAreaChangeListeners.clear();
    }

    @Override
    public void addShapeDraggedListener(ShapeDraggedListener listener) {
    }

    @Override
    public void removeAllShapeDraggedListeners() {
    }

    @Override
    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    @Override
    public void setMaxZoomLevel(int zoomLevel) {
        // Updates both the stored value and the view, so a later getMaxZoomLevel matches what the
        // view enforces.
        this.maxZoomLevel = zoomLevel;
        mapView.setMaxZoomLevel(this.maxZoomLevel);
    }

    @Override
    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    @Override
    public void setMinZoomLevel(int zoomLevel) {
        this.minZoomLevel = zoomLevel;
        mapView.setMinZoomLevel(this.minZoomLevel);
    }

    @Override
    public void addMapLoadedListener(MapLoadedListener listener) {
        if (!mapLoadedListeners.contains(listener)) {
            mapLoadedListeners.add(listener);
        }
    }

    @Override
    public void removeAllMapLoadedListeners() {
        mapLoadedListeners.clear();
    }

    public void fireMapLoadedEvent() {
        // The flag is set before listeners run, so a listener that calls isLoaded already sees
        // true.
        isLoaded = true;
        for (MapLoadedListener listener : mapLoadedListeners) {
            listener.mapLoaded();
        }
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public void createRoute(double startLat, double startLon, double endLat, double endLon) {
        // Looks up the route synchronously on the calling thread and passes the result, whatever
        // it is, straight to the route listeners.
        fireRouteCalculatedEvent(PersistanceInterface.getInstance().getLocationService().findRoute(startLat, startLon, endLat, endLon, applicationContext));
    }

    @Override
    public void addRouteCalculatedListener(RouteCalculatedListener routeCalculatedListener) {
        if (!routeCalculatedListeners.contains(routeCalculatedListener)) {
            routeCalculatedListeners.add(routeCalculatedListener);
        }
    }

    @Override
    public void removeAllRouteCalculatedListeners() {
        routeCalculatedListeners.clear();
    }

    public void fireRouteCalculatedEvent(Route route) {
        // A copy: the map screen's listeners remove all listeners when called.
        for (RouteCalculatedListener listener : new ArrayList<RouteCalculatedListener>(routeCalculatedListeners)) {
            listener.routeCalculated(route);
        }
    }
}
