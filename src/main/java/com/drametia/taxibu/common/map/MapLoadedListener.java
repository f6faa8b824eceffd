/*
 * Callback with no arguments, fired when the map has finished loading.
 */
package com.drametia.taxibu.common.map;

public interface MapLoadedListener {
	public void mapLoaded();
}
