/*
 * Marker type with no methods, used as the handle for drawn routes.
 */
package com.drametia.taxibu.common.map;

public interface MapPolyline {

}
