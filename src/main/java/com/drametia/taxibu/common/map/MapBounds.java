/*
 * Plain holder for the four edges of a latitude/longitude box, the type that
 * TaxiMapInterface.getBounds returns. No checks are made, so north may lie below south, and any
 * edge left unset stays 0.0.
 */
package com.drametia.taxibu.common.map;

public class MapBounds {
	private double latNorth;
	private double lonEast;
	private double latSouth;
	private double lonWest;
	
	public double getLatNorth() {
		return latNorth;
	}
	public void setLatNorth(double latNorth) {
		this.latNorth = latNorth;
	}
	public double getLonEast() {
		return lonEast;
	}
	public void setLonEast(double lonEast) {
		this.lonEast = lonEast;
	}
	public double getLatSouth() {
		return latSouth;
	}
	public void setLatSouth(double latSouth) {
		this.latSouth = latSouth;
	}
	public double getLonWest() {
		return lonWest;
	}
	public void setLonWest(double lonWest) {
		this.lonWest = lonWest;
	}
	
	
}
