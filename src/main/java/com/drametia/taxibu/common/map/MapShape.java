/*
 * A placed map marker with a changeable position and a text title.
 */
package com.drametia.taxibu.common.map;

import com.drametia.pocall.common.model.DrametiaLocation;

public interface MapShape {
	public DrametiaLocation getPosition();
	public void setPosition(DrametiaLocation location);
	public String getTitle();
	public void setTitle(String title);
}
