/*
 * Map overlay that draws up to two polylines, a main route and a passenger-to-driver route. On
 * each draw pass, prepareDraw projects every GeoPoint of the items that are set into screen
 * coordinates and returns those items. The RectRender installed in the constructor then strokes
 * those screen points. Setting a field to null, or removing its item, drops that line from the
 * next pass.
 */
package com.drametia.taxibu.common.map.yandex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class PolylineOverlay extends Overlay {
    RectRender rectRender;
    MapController mMapController; // Поле, куда мы сохраним MapController
    Context mContext; // И поле, куда сохраним текущий контекст
    PolylineOverlayItem routePolyline;
    
    public PolylineOverlay(MapController mapController) {
        super(mapController);
        mMapController = mapController;
        mContext = mapController.getContext();
        rectRender = new RectRender();
        // Every item from this overlay goes through RectRender, which casts it to
        // PolylineOverlayItem, so prepareDraw must return only that type.
        setIRender(rectRender);
    }

	PolylineOverlayItem passengerDriverRoutePolyline;
    
    @Override
    public List<OverlayItem> prepareDraw() {
        ArrayList<OverlayItem> result = new ArrayList<OverlayItem>();

        if (routePolyline != null) {
    		// Screen points are rebuilt from geoPoints on every pass, so the line follows panning
    		// and zooming; without the clear, points would pile up across passes.
    		routePolyline.screenPoints.clear();
            for (GeoPoint geoPoint : routePolyline.geoPoints) {
                ScreenPoint screenPoint = mMapController.getScreenPoint(geoPoint);
                routePolyline.screenPoints.add(screenPoint);
            }
        	result.add(routePolyline);
        }

        if (passengerDriverRoutePolyline != null) {
        	passengerDriverRoutePolyline.screenPoints.clear();
            for (GeoPoint geoPoint : passengerDriverRoutePolyline.geoPoints) {
                ScreenPoint screenPoint = mMapController.getScreenPoint(geoPoint);
                passengerDriverRoutePolyline.screenPoints.add(screenPoint);
            }
        	// The main route is added first, so the passenger-driver route is handed over after
        	// it.
        	result.add(passengerDriverRoutePolyline);
        }
        
        return result;
    }


	public PolylineOverlayItem getRoutePolyline() {
		return routePolyline;
	}


	public void setRoutePolyline(PolylineOverlayItem routePolyline) {
		this.routePolyline = routePolyline;
	}


	public PolylineOverlayItem getPassengerDriverRoutePolyline() {
		return passengerDriverRoutePolyline;
	}


	public void setPassengerDriverRoutePolyline(PolylineOverlayItem passengerDriverRoutePolyline) {
		this.passengerDriverRoutePolyline = passengerDriverRoutePolyline;
	}


	@Override
	public void removeOverlayItem(OverlayItem o) {
		// Items are matched with equals against each field in turn; an item that matches neither
		// field is ignored.
		if (routePolyline!=null && routePolyline.equals(o)) {
			routePolyline = null;
		}
		if (passengerDriverRoutePolyline!=null && passengerDriverRoutePolyline.equals(o)) {
			passengerDriverRoutePolyline = null;
		}
	}
}
