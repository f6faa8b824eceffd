/*
 * MapShape that holds only a position and a title, both null until set; the shape is drawn
 * elsewhere.
 */
package com.drametia.taxibu.common.map.yandexjsapi;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.taxibu.common.map.MapShape;

/**
 * A shape on the web-view map: the page script draws it, this keeps its position and its title,
 * which YandexMapView matches taps against.
 */
public class MapYandexShape implements MapShape {

	private DrametiaLocation position;
	private String title;

	public MapYandexShape() {
	}

	public DrametiaLocation getPosition() {
		return position;
	}

	/**
	 * Stored by reference, so later changes to the DrametiaLocation passed in also change this
	 * shape's recorded position.
	 */
	public void setPosition(DrametiaLocation position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
