/*
 * Holds only a title string, which is how the map code tells its route lines apart when they are
 * removed.
 */
package com.drametia.taxibu.common.map.yandexjsapi;

import com.drametia.taxibu.common.map.MapPolyline;

public class MapYandexPolyline implements MapPolyline {

	private String title;
	
	public MapYandexPolyline(String title) {
		this.title = title;
	}
	
	public MapYandexPolyline() {
		
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
