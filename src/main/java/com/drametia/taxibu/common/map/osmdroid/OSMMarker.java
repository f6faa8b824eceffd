/*
 * Map marker that is both an osmdroid overlay item and a MapShape. Its position is fixed at
 * construction, and its title is held in its own field because the parent is given null.
 */
package com.drametia.taxibu.common.map.osmdroid;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.taxibu.common.map.MapShape;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMMarker extends OverlayItem implements MapShape {

    private String title;
    private DrametiaLocation position;

    public OSMMarker(double latitude, double longitude) {
        super(null, null, new GeoPoint(latitude, longitude));
        position = new DrametiaLocation(latitude, longitude);
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setPosition(DrametiaLocation position) {
        // A marker cannot be moved. The map view's create methods instead remove the old marker
        // and add a new one.
        throw new RuntimeException("Set position is not supported");
    }

    @Override
    public DrametiaLocation getPosition() {
        return position;
    }
}
