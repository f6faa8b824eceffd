/*
 * Callback that receives the MapShape that was dragged.
 */
package com.drametia.taxibu.common.map;

public interface ShapeDraggedListener {
	public void shapeDragged(MapShape shape);
}
