/*
 * Route line overlay drawn with a thick, anti-aliased, round-joined stroke. Each point added
 * through addPoint is also kept in pointList, so getBoundingBox can compute the extent of the
 * line.
 */
package com.drametia.taxibu.common.map.osmdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.drametia.taxibu.common.map.MapPolyline;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class OSMPolyline extends PathOverlay implements MapPolyline {

    /**
     * Filled only by addPoint, so the bounding box covers only points added that way.
     */
    private List<IGeoPoint> pointList = new ArrayList<IGeoPoint>(0);

    public OSMPolyline(int color, Context context) {
        super(color, context);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // These stroke settings are reapplied on every draw, so they override any paint changes
        // made between draws.
        getPaint().setStrokeWidth(10);
        getPaint().setAntiAlias(true);
        getPaint().setStrokeMiter(30);
        getPaint().setStrokeJoin(Paint.Join.ROUND);
        super.draw(canvas, mapView, shadow);
    }

    /**
     * Scans every point once. latNorth collects the smallest latitude and latSouth the largest,
     * and they are swapped when passed to the constructor. For example, points (40.1, 49.2) and
     * (40.5, 49.9) give north 40.5, east 49.9, south 40.1 and west 49.2, all in E6 units. With no
     * points, the Integer sentinel values are passed on unchanged.
     */
    public BoundingBoxE6 getBoundingBox() {
        int latNorth = Integer.MAX_VALUE;
        int latSouth = Integer.MIN_VALUE;
        int lonWest = Integer.MAX_VALUE;
        int lonEast = Integer.MIN_VALUE;
        IGeoPoint geoPoint;
        int cnt = 0;
        int max = pointList.size();
        while (cnt < max) {
            geoPoint = pointList.get(cnt);
            if (geoPoint.getLatitudeE6() < latNorth)
                latNorth = geoPoint.getLatitudeE6();
            if (geoPoint.getLatitudeE6() > latSouth)
                latSouth = geoPoint.getLatitudeE6();
            if (geoPoint.getLongitudeE6() < lonWest)
                lonWest = geoPoint.getLongitudeE6();
            if (geoPoint.getLongitudeE6() > lonEast)
                lonEast = geoPoint.getLongitudeE6();
            ++cnt;
        }
        return new BoundingBoxE6(latSouth, lonEast, latNorth, lonWest);
    }

    @Override
    public void addPoint(IGeoPoint aPoint) {
        super.addPoint(aPoint);
        pointList.add(aPoint);
    }
}
