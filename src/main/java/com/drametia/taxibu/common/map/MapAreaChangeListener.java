/*
 * Callback that receives a DrametiaLocation when the visible map area changes.
 */
package com.drametia.taxibu.common.map;

import com.drametia.pocall.common.model.DrametiaLocation;

public interface MapAreaChangeListener {
	public void mapAreaChanged(DrametiaLocation location);
}
