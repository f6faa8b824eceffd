/*
 * Overlay item holding one polyline. geoPoints keeps the route in map coordinates, in the order
 * addPoint appends them. screenPoints holds their projection, which PolylineOverlay refills and
 * RectRender draws. The point given to the superclass is only the item's anchor.
 */
package com.drametia.taxibu.common.map.yandex;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class PolylineOverlayItem extends OverlayItem {

    ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
    ArrayList<ScreenPoint> screenPoints = new ArrayList<ScreenPoint>();

    public PolylineOverlayItem() {
        super(new GeoPoint(), null);
    }

    public PolylineOverlayItem(double geoPointLat, double geoPointLon,
            Drawable drawable) {
        super(new GeoPoint(geoPointLat, geoPointLon), drawable);
    }
    
    public void addPoint(double geoPointLat, double geoPointLon) {
    	geoPoints.add(new GeoPoint(geoPointLat, geoPointLon));	
    }
}
