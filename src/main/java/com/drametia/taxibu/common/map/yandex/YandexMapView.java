/*
 * Adapts a Yandex MapKit MapView to the app's TaxiMapInterface: it draws marker and route overlays
 * and passes map events on to registered listeners. Markers go into one shared shape overlay and
 * routes into a polyline overlay. The passenger, end-point, coming-taxi and taxi-app markers each
 * replace the previous one, while taxi markers accumulate in a list. Routes are calculated through
 * a hidden WebView running the Yandex Maps JavaScript API. createRoute posts a JS call, the page
 * calls setRouteString back through the "Android" bridge with a pipe-separated string, and that
 * string is parsed into a Route for RouteCalculatedListeners. The constructor must finish initMap
 * first, because every other method uses the map and overlays it sets up.
 */
package com.drametia.taxibu.common.map.yandex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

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
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLocationListener;
import com.drametia.taxibu.common.utils.TaxiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * JavaScript must be enabled on the WebView, because the hidden route page loads and runs the
 * Yandex Maps script.
 */
@SuppressLint("SetJavaScriptEnabled")
public class YandexMapView implements TaxiMapInterface {

    private static final String TAG = "YandexMapView";
    /**
     * Plain lists that the fire methods iterate directly, so listeners should be added and removed
     * on the same thread that fires the events.
     */
    private List<ShapeSelectedListener> shapeSelectedListeners = new ArrayList<>(
            0);
    private List<MapAreaChangeListener> mapAreaChangeListeners = new ArrayList<>(
            0);
    private List<MapLoadedListener> mapLoadedListeners = new ArrayList<>(
            0);
    private List<ShapeDraggedListener> shapeDraggedListeners = new ArrayList<>(
            0);
    /**
     * Copy-on-write because fireRouteCalculatedEvent runs on the WebView's JavaScript bridge
     * thread, not the UI thread; iterating never conflicts with a concurrent add or clear.
     */
    private List<RouteCalculatedListener> routeCalculatedListeners = new CopyOnWriteArrayList<>();
    /**
     * Default bounds are 5 to 18. In this class they are only read and written through the
     * zoom-level getters and setters.
     */
    private int maxZoomLevel = 18;
    private int minZoomLevel = 5;
    private MapYandexShape endPointMarker;
    private MapYandexShape passengerMarker;
    private MapYandexShape comingTaxiMarker;
    /**
     * Created lazily by the first createTaxiShape call, so it can still be null in removeShape.
     */
    private List<MapYandexShape> taxiMarkers;
    private MapYandexShape taxiMarker;
    private Context applicationContext;
    private MapYandexPolyline routePolyline;
    private MapYandexPolyline taxiPassengerRoutePolyline;
    private MapView map;
    private PolylineOverlay polylineOverlay;
    private Overlay shapeOverlay;

    /**
     * Set to false by initMap and to true only by fireMapLoadedEvent.
     */
    private boolean isLoaded = false;

    /**
     * Used only as a headless JavaScript engine for route calculation; it is never shown to the
     * user.
     */
    private WebView webView;

    /**
     * If any step throws, the exception is only logged, and initMap may not have run, which leaves
     * map and the overlays null.
     */
    public YandexMapView(Context context, MapView yandexMap, WebView webView) {
        try {

            this.applicationContext = context;
            this.webView = webView;
            // Hidden because the page exists only to call the routing API; the visible map is the
            // MapKit MapView.
            this.webView.setVisibility(View.GONE);
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Exposes this object to page scripts as "Android"; the page's createRoute function
            // calls Android.setRouteString with its result.
            this.webView.addJavascriptInterface(this, "Android");

            // The page defines createRoute(startLat, startLon, endLat, endLon), which builds the
            // string "jamsTime|length|humanJamsTime|humanLength|lat;lon|lat;lon...". The string
            // lists the coordinates of every segment of the first path in order, and
            // createRouteFromJSString depends on exactly this layout.
            String page = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head lang=\"en\">\n" +
                    "<style>\n" +
                    "-webkit-tap-highlight-color:transparent;\n" +
                    "div {\n" +
                    "    outline: none;\n" +
                    "}\n" +
                    "div:hover {\n" +
                    "    background-color: transparent;\n" +
                    "}\n" +
                    "</style>\n" +
                    "<script src=\"https://api-maps.yandex.ru/2.0-stable/?load=package.full&lang=ru-RU\" type=\"text/javascript\"></script>\n" +
                    "<script type=\"text/javascript\">\n" +
                    "function createRoute(startLat, startLon, endLat, endLon) {\n" +
                    "\n" +
                    "    ymaps.route([\n" +
                    "        [startLat, startLon],\n" +
                    "        [endLat, endLon]\n" +
                    "    ], {\n" +
                    "        avoidTrafficJams: true,\n" +
                    "        mapStateAutoApply: false\n" +
                    "    }).then(function (route) {\n" +
                    "        try {\n" +
                    "            var string = route.getJamsTime() + \"|\" + route.getLength() + \"|\" + route.getHumanJamsTime() + \"|\" + route.getHumanLength();\n" +
                    "            var way = route.getPaths().get(0);\n" +
                    "            var segments = way.getSegments();\n" +
                    "            for (var i = 0; i < segments.length; i++) {\n" +
                    "                var segment = segments[i];\n" +
                    "                var coordinates = segment.getCoordinates();\n" +
                    "for(var j=0;j<coordinates.length;j++) {" +
                    "                string = string + \"|\" + coordinates[j][0] + \";\" + coordinates[j][1];\n" +
                    "                }\n" +
                    "            }\n" +
                    "            Android.setRouteString(string);\n" +
                    "        } catch (err) {\n" +
                    "            console.error(err);\n" +
                    "        }\n" +
                    "    });\n" +
                    "}\n" +
                    "</script>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "    <title></title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "        <div id=\"map\" style=\"position:fixed; top:0px; left:0px; bottom:0px; right:0px;\"></div>\n" +
                    "</body>\n" +
                    "</html>\n";
            // The route page is loaded once here; createRoute calls later evaluate JavaScript
            // against this loaded page.
            this.webView.loadData(page, "text/html", "UTF-8");

            initMap(yandexMap);

        } catch (Exception e) {
            android.util.Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Adds the polyline overlay before the shape overlay, so the overlay manager registers the
     * routes first and the markers second.
     */
    private void initMap(MapView yandexMap) {
        map = yandexMap;
        isLoaded = false;

        polylineOverlay = new PolylineOverlay(map.getMapController());
        map.getMapController().getOverlayManager().addOverlay(polylineOverlay);

        shapeOverlay = new Overlay(map.getMapController());
        map.getMapController().getOverlayManager().addOverlay(shapeOverlay);

        // The built-in location marker is turned off; positions are shown only through the app's
        // own markers.
        map.getMapController().getOverlayManager().getMyLocation().setEnabled(false);

        map.getMapController().addMapListener(new OnMapListener() {

            @Override
            public void onMapActionEvent(MapEvent mapEvent) {
                // Notify listeners about events that change the visible map area
                if (mapEvent.getMsg() == 9 || mapEvent.getMsg() == 6 || mapEvent.getMsg() == 3) {
                    // Each qualifying event passes the current center to fireMapAreaChangeEvent;
                    // all other event codes are ignored.
                    fireMapAreaChangeEvent(getCenter());
                }

            }
        });

        // Runs last, so the camera moves only after the overlays and the listener are registered.
        zoomToInitialLocation();
    }

    /**
     * Centers the map without animation on the last known device location, or on the POCConstants
     * default when there is none. Any exception is swallowed, and the map keeps whatever position
     * it had.
     */
    private void zoomToInitialLocation() {
        try {
            Location ownLocation = TaxiLocationListener
                    .getInstance(applicationContext).getLastLocation();
            double lat = POCConstants.DEFAULT_LAT, lon = POCConstants.DEFAULT_LON;
            if (ownLocation != null) {
                lat = ownLocation.getLatitude();
                lon = ownLocation.getLongitude();
            }
            map.getMapController().setPositionNoAnimationTo(
                    new GeoPoint(lat, lon));
        } catch (Exception e) {
        }
    }

    /**
     * Removes the shape from taxiMarkers, if it is there, and then takes its marker off the shape
     * overlay. A null shape does nothing; a shape that is not a MapYandexShape fails the cast.
     */
    @Override
    public void removeShape(MapShape mapShape) {
        if (taxiMarkers != null) {
            if (taxiMarkers.contains(mapShape)) {
                taxiMarkers.remove(mapShape);
            }
        }
        if (mapShape != null && ((MapYandexShape) mapShape).getMarker() != null) {
            shapeOverlay.removeOverlayItem(((MapYandexShape) mapShape).getMarker());
        }
    }

    @Override
    public void zoomToLocation(double lat, double lon) {
        map.getMapController().setPositionAnimationTo(new GeoPoint(lat, lon));
    }

    /**
     * Sets the zoom at once (cast to float) and then animates only the position change.
     */
    @Override
    public void zoomToLocation(double lat, double lon, double zoomLevel) {
        map.getMapController().setZoomCurrent((float) zoomLevel);
        map.getMapController().setPositionAnimationTo(new GeoPoint(lat, lon));
    }

    /**
     * Both moveCamera overloads delegate to zoomToLocation, so moving the camera is always
     * animated.
     */
    @Override
    public void moveCamera(double lat, double lon) {
        zoomToLocation(lat, lon);
    }

    @Override
    public void moveCamera(double lat, double lon, double zoomLevel) {
        zoomToLocation(lat, lon, zoomLevel);
    }

    /**
     * Reads the live map center, so the value tracks the map's current position.
     */
    @Override
    public DrametiaLocation getCameraPosition() {
        GeoPoint geoPoint = map.getMapController().getMapCenter();
        return new DrametiaLocation(geoPoint.getLat(), geoPoint.getLon());
    }

    @Override
    public double getZoom() {
        return map.getMapController().getZoomCurrent();
    }

    /**
     * Each fire method calls the listeners synchronously, in registration order, on the caller's
     * thread.
     */
    public void fireShapeSelectedEvent(MapShape shape) {
        for (ShapeSelectedListener listener : shapeSelectedListeners) {
            listener.shapeSelected(shape);
        }
    }

    public void fireMapAreaChangeEvent(DrametiaLocation locaiton) {
        for (MapAreaChangeListener listener : mapAreaChangeListeners) {
            listener.mapAreaChanged(locaiton);
        }
    }

    public void fireShapeDraggedEvent(MapShape shape) {
        for (ShapeDraggedListener listener : shapeDraggedListeners) {
            listener.shapeDragged(shape);
        }
    }

    /**
     * The contains check skips a listener already registered (compared by equals), so it is never
     * notified twice per event; the other add methods work the same way.
     */
    @Override
    public void addShapeSelectedListener(ShapeSelectedListener listener) {
        if (!shapeSelectedListeners.contains(listener)) {
            shapeSelectedListeners.add(listener);
        }
    }

    @Override
    public void removeAllShapeSelectedListeners() {
        shapeSelectedListeners.clear();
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
        if (!shapeDraggedListeners.contains(listener)) {
            shapeDraggedListeners.add(listener);
        }

    }

    @Override
    public void removeAllShapeDraggedListeners() {
        shapeDraggedListeners.clear();
    }

    @Override
    public void zoomIn() {
        map.getMapController().zoomIn();
    }

    @Override
    public void zoomOut() {
        map.getMapController().zoomOut();
    }

    @Override
    public DrametiaLocation getCenter() {
        return getCameraPosition();
    }

    /**
     * Acts only when both the passenger and end-point markers exist. It zooms to the lat/lon span
     * between them and centers on their midpoint. For example, (55.70, 37.50) and (55.80, 37.70)
     * give a span of 0.10 by 0.20 and a center of (55.75, 37.60).
     */
    @Override
    public void zoomToShowAllShapes() {
        if (passengerMarker != null && endPointMarker != null) {
            double latPassanger, lonPassenger, latEndPoint, lonEndPoint;
            latPassanger = passengerMarker.getMarker().getGeoPoint().getLat();
            lonPassenger = passengerMarker.getMarker().getGeoPoint().getLon();
            latEndPoint = endPointMarker.getMarker().getGeoPoint().getLat();
            lonEndPoint = endPointMarker.getMarker().getGeoPoint().getLon();
            // abs makes the span independent of which point lies further north or east.
            map.getMapController().setZoomToSpan(
                    Math.abs(latPassanger - latEndPoint),
                    Math.abs(lonPassenger - lonEndPoint));
            map.getMapController().setPositionAnimationTo(
                    new GeoPoint((latPassanger + latEndPoint) / 2.0,
                            (lonPassenger + lonEndPoint) / 2.0));
        }
    }

    /**
     * Unlike the single-instance markers, taxi shapes are not replaced; each call adds a new
     * marker to taxiMarkers and the overlay until removeShape is called.
     */
    @Override
    public MapShape createTaxiShape(double lat, double lon, int iconResId,
                                    String title) {

        if (taxiMarkers == null) {
            taxiMarkers = new ArrayList<>();
        }
        Drawable drawable = applicationContext.getResources().getDrawable(iconResId);
        final OverlayItem markerItem = new OverlayItem(new GeoPoint(lat, lon), drawable);
        // Offsets the icon vertically by half its intrinsic height relative to the geo point, as
        // every marker factory here does.
        markerItem.setOffsetY(drawable.getIntrinsicHeight() / 2);
        BalloonItem balloonItem = new BalloonItem(applicationContext,
                new GeoPoint(lat, lon));
        balloonItem.setDrawable(markerItem.getDrawable());
        // Created before the listener so the anonymous class can capture it and pass it to
        // fireShapeSelectedEvent.
        final MapYandexShape taxiShape = new MapYandexShape(markerItem);
        // Add the balloon listener to handle clicks
        balloonItem.setOnBalloonListener(new OnBalloonListener() {

            @Override
            public void onBalloonViewClick(final BalloonItem balloonItem,
                                           final View view) {
                Log.i(TAG, "Balloon clicked");
            }

            @Override
            public void onBalloonShow(final BalloonItem balloonItem) {
                // The balloon is hidden as soon as it appears, so tapping a taxi marker works as a
                // selection event rather than opening a popup.
                balloonItem.setVisible(false);
                fireShapeSelectedEvent(taxiShape);
                Log.i(TAG, "Balloon showed");
            }

            @Override
            public void onBalloonHide(final BalloonItem balloonItem) {
                Log.i(TAG, "Balloon hidden");
            }

            @Override
            public void onBalloonAnimationStart(final BalloonItem balloonItem) {
                Log.i(TAG, "Balloon animation started");
            }

            @Override
            public void onBalloonAnimationEnd(final BalloonItem balloonItem) {
                Log.i(TAG, "Balloon animation ended");
            }
        });
        // The balloon and the marker are linked in both directions, which lets the overlay open
        // this balloon when the marker is tapped.
        balloonItem.setOverlayItem(markerItem);
        markerItem.setBalloonItem(balloonItem);
        shapeOverlay.addOverlayItem(markerItem);
        taxiShape.setTitle(title);
        taxiMarkers.add(taxiShape);
        return taxiShape;
    }

    /**
     * Replaces any existing coming-taxi marker, so at most one coming-taxi marker is on the map at
     * a time.
     */
    @Override
    public MapShape createComingTaxiShape(double lat, double lon, int iconResId) {
        if (comingTaxiMarker != null) {
            removeShape(comingTaxiMarker);
        }
        Drawable drawable = applicationContext.getResources().getDrawable(iconResId);
        OverlayItem markerItem = new OverlayItem(new GeoPoint(lat, lon), drawable);
        markerItem.setOffsetY(drawable.getIntrinsicHeight() / 2);
        shapeOverlay.addOverlayItem(markerItem);
        comingTaxiMarker = new MapYandexShape(markerItem);
        return comingTaxiMarker;
    }

    /**
     * Replaces the previous taxi-app marker in the same way, which keeps at most one on the map.
     */
    @Override
    public MapShape createTaxiShapeForTaxiApp(double lat, double lon, int iconResId) {
        if (taxiMarker != null) {
            removeShape(taxiMarker);
        }
        Drawable drawable = applicationContext.getResources().getDrawable(iconResId);
        OverlayItem markerItem = new OverlayItem(new GeoPoint(lat, lon), drawable);
        markerItem.setOffsetY(drawable.getIntrinsicHeight() / 2);
        shapeOverlay.addOverlayItem(markerItem);
        taxiMarker = new MapYandexShape(markerItem);
        return taxiMarker;
    }

    /**
     * Always uses the user_red drawable and replaces the previous passenger marker;
     * zoomToShowAllShapes reads this marker's position.
     */
    @Override
    public MapShape createPassengerShape(double lat, double lon) {
        if (passengerMarker != null) {
            removeShape(passengerMarker);
            android.util.Log.e(TAG, "Removed old passenger ");
        }
        Drawable drawable = applicationContext.getResources().getDrawable(R.drawable.user_red);
        OverlayItem markerItem = new OverlayItem(new GeoPoint(lat, lon), drawable);
        markerItem.setOffsetY(drawable.getIntrinsicHeight() / 2);
        shapeOverlay.addOverlayItem(markerItem);
        passengerMarker = new MapYandexShape(markerItem);
        android.util.Log.e(TAG, "Added new passenger " + lat + " " + lon);
        return passengerMarker;
    }

    /**
     * Always uses the endpoint_green drawable and replaces the previous end-point marker.
     */
    @Override
    public MapShape createEndPointShape(double lat, double lon) {
        if (endPointMarker != null) {
            removeShape(endPointMarker);
        }
        Drawable drawable = applicationContext.getResources().getDrawable(R.drawable.endpoint_green);
        OverlayItem markerItem = new OverlayItem(new GeoPoint(lat, lon), drawable);
        markerItem.setOffsetY(drawable.getIntrinsicHeight() / 2);
        shapeOverlay.addOverlayItem(markerItem);
        endPointMarker = new MapYandexShape(markerItem);
        return endPointMarker;
    }

    /**
     * Copies the route's points, in order, into a new polyline and registers it as the overlay's
     * main route. A null route returns null and leaves any existing route drawn.
     */
    @Override
    public MapPolyline drawRoute(Route route) {
        if (route != null) {
            // The old polyline is removed first, so only one main route is shown at a time.
            if (routePolyline != null) {
                removeRoute(routePolyline);
            }
            PolylineOverlayItem overlayItem = new PolylineOverlayItem();
            List<DrametiaLocation> points = route.getPoints();
            for (DrametiaLocation l : points) {
                overlayItem.addPoint(l.getLatitude(),
                        l.getLongitude());
            }
            polylineOverlay.setRoutePolyline(overlayItem);
            routePolyline = new MapYandexPolyline(overlayItem);
            return routePolyline;
        }

        return null;
    }

    /**
     * Same as drawRoute, but it keeps its own polyline slot, so the taxi-to-passenger route and
     * the main route can be shown together.
     */
    @Override
    public MapPolyline drawTaxiPassengerRoute(Route route) {

        if (route != null) {
            if (taxiPassengerRoutePolyline != null) {
                removeRoute(taxiPassengerRoutePolyline);
            }
            PolylineOverlayItem overlayItem = new PolylineOverlayItem();
            List<DrametiaLocation> points = route.getPoints();
            for (DrametiaLocation l : points) {
                overlayItem.addPoint(l.getLatitude(),
                        l.getLongitude());
            }
            polylineOverlay.setPassengerDriverRoutePolyline(overlayItem);
            taxiPassengerRoutePolyline = new MapYandexPolyline(overlayItem);
            return taxiPassengerRoutePolyline;
        }

        return null;
    }

    @Override
    public View getMapView() {
        return map;
    }

    /**
     * Has an effect only when the MapView is a TaxiYandexMapComponent; any other MapView ignores
     * the bitmap.
     */
    @Override
    public void setCurrentImage(Bitmap bmp) {
        if (map instanceof TaxiYandexMapComponent) {
            ((TaxiYandexMapComponent) map).setCurrentImage(bmp);
        }
    }

    /**
     * Works for polylines from either draw method, since both are kept in the same overlay.
     */
    @Override
    public void removeRoute(MapPolyline routePolyline) {
        if (routePolyline != null && ((MapYandexPolyline) routePolyline).getYandexPolyline() != null) {
            polylineOverlay.removeOverlayItem(((MapYandexPolyline) routePolyline).getYandexPolyline());
        }
    }

    /**
     * Turns the viewport's top-right and bottom-left screen corners into geo points, which give
     * the north/east and south/west edges of the visible area.
     */
    @Override
    public MapBounds getBounds() {
        MapBounds mapBounds = new MapBounds();

        final Rect viewport = map.getMapController().getViewport();
        GeoPoint northEastGeoPoint = map.getMapController().getGeoPoint(
                new ScreenPoint(viewport.right, viewport.top));
        GeoPoint southWestGeoPoint = map.getMapController().getGeoPoint(
                new ScreenPoint(viewport.left, viewport.bottom));

        mapBounds.setLatNorth(northEastGeoPoint.getLat());
        mapBounds.setLatSouth(southWestGeoPoint.getLat());
        mapBounds.setLonEast(northEastGeoPoint.getLon());
        mapBounds.setLonWest(southWestGeoPoint.getLon());
        return mapBounds;
    }

    @Override
    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    @Override
    public void setMaxZoomLevel(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    @Override
    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    @Override
    public void setMinZoomLevel(int minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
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

    /**
     * The flag is set before notifying, so listeners that call isLoaded() see true.
     */
    public void fireMapLoadedEvent() {
        isLoaded = true;
        for (MapLoadedListener listener : mapLoadedListeners) {
            listener.mapLoaded();
        }
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Called by the page script on the WebView's bridge thread, so listeners are notified off the
     * UI thread. A malformed string makes parsing throw, and nothing is fired.
     */
    @JavascriptInterface
    public void setRouteString(String routeString) {
        android.util.Log.e(TAG, "Route json string: " + routeString);
        Route route = createRouteFromJSString(routeString);
        if (route != null) {
            fireRouteCalculatedEvent(route);
        }
    }

    /**
     * Field 0 is the travel time in seconds and field 1 the length in metres. Fields 2 and 3, the
     * human-readable texts, are ignored, and every field from index 4 on is a "lat;lon" pair.
     */
    private Route createRouteFromJSString(String routeString) {
        String[] firstSplit = routeString.split("\\|");
        Route route = new Route();
        route.setDuration((int) Double.parseDouble(firstSplit[0]));
        route.setDistance(Double.parseDouble(firstSplit[1]));
        // Whole minutes are truncated: 754.2 seconds gives 12.57, which becomes "12", while
        // setDuration stores 754.
        int duration = (int) (Double.parseDouble(firstSplit[0]) / 60.0);
        route.setDurationText(String.valueOf(duration));
        // Metres are converted to kilometres before formatting, so 5300 becomes formatNumber(5.3).
        route.setDistanceText(String.valueOf(TaxiUtils.formatNumber(Double
                .parseDouble(firstSplit[1]) / 1000.0)));
        for (int i = 4; i < firstSplit.length; i++) {
            String[] coordinates = firstSplit[i].split(";");
            DrametiaLocation rl = new DrametiaLocation(
                    Double.parseDouble(coordinates[0]),
                    Double.parseDouble(coordinates[1]));
            route.getPoints().add(
                    rl);

            // The first pair becomes the start and the last becomes the end. With only one pair,
            // the else-if sets just the start, and with none, the route has no points, start or
            // end.
            if (i == 4) {
                route.setStart(rl);
            } else if (i == firstSplit.length - 1) {
                route.setEnd(rl);
            }
        }
        return route;
    }

    /**
     * Java's double-to-string output is placed straight into the call, so (55.75, 37.61) to (55.8,
     * 37.5) runs createRoute(55.75,37.61,55.8,37.5);. The result arrives later, asynchronously,
     * through setRouteString.
     */
    @Override
    public void createRoute(double startLat, double startLon, double endLat, double endLon) {
        final String command = "createRoute(" + startLat + "," + startLon
                + "," + endLat + "," + endLon + ");";
        runJavaScriptCode(command);

    }

    @Override
    public void addRouteCalculatedListener(RouteCalculatedListener listener) {
        if (!routeCalculatedListeners.contains(listener)) {
            routeCalculatedListeners.add(listener);
        }

    }

    @Override
    public void removeAllRouteCalculatedListeners() {
        routeCalculatedListeners.clear();
    }

    public void fireRouteCalculatedEvent(Route route) {
        for (RouteCalculatedListener listener : routeCalculatedListeners) {
            listener.routeCalculated(route);
        }
    }

    /**
     * Does nothing if there is no WebView; exceptions raised while posting are logged and not
     * rethrown.
     */
    private void runJavaScriptCode(final String code) {
        try {
            if (webView != null) {
                // Posted to the WebView's thread because WebView methods must be called on the UI
                // thread, and this may be invoked from elsewhere.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + code);
                    }
                });
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "runJavaScriptCode", e);
        }
    }

}
