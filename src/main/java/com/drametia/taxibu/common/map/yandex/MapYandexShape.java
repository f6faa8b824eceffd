/*
 * Adapts a Yandex MapKit overlay item to the app's MapShape interface, converting between
 * DrametiaLocation and GeoPoint on each position get and set; the title is kept only in this
 * wrapper.
 */
package com.drametia.taxibu.common.map.yandex;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.taxibu.common.map.MapShape;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapYandexShape implements MapShape {

	private OverlayItem marker;
	private String title;

	public MapYandexShape(OverlayItem marker) {
		super();
		this.marker = marker;
	}
	

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void setPosition(DrametiaLocation position) {
		// Replaces the marker's point with a new GeoPoint built from the location's latitude and
		// longitude; a null position throws.
		marker.setGeoPoint(new GeoPoint(position.getLatitude(), position.getLongitude()));
	}

	@Override
	public DrametiaLocation getPosition() {
		// Builds a fresh DrametiaLocation on each call, so changing the returned object does not
		// move the marker.
		return new DrametiaLocation(marker.getGeoPoint().getLat(), marker.getGeoPoint().getLon());
	}

	public OverlayItem getMarker() {
		return marker;
	}

	public void setMarker(OverlayItem marker) {
		this.marker = marker;
	}

}
