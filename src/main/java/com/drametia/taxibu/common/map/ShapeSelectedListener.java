/*
 * Callback that receives the MapShape that was selected.
 */
package com.drametia.taxibu.common.map;

public interface ShapeSelectedListener {
	public void shapeSelected(MapShape shape);
}
