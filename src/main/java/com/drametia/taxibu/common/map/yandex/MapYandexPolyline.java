/*
 * Wraps a Yandex MapKit overlay item so it can be passed around as the app's map-neutral
 * MapPolyline; the setter can swap the held item later.
 */
package com.drametia.taxibu.common.map.yandex;

import com.drametia.taxibu.common.map.MapPolyline;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class MapYandexPolyline implements MapPolyline {
	
	private OverlayItem yandexPolyline;

	public MapYandexPolyline(OverlayItem yandexPolyline) {
		super();
		this.yandexPolyline = yandexPolyline;
		
	}
	
	public OverlayItem getYandexPolyline() {
		return yandexPolyline;
	}

	public void setYandexPolyline(OverlayItem yandexPolyline) {
		this.yandexPolyline = yandexPolyline;
	}
}
