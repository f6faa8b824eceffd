/*
 * Serializable latitude and longitude pair that setters can change. The no-argument constructor
 * leaves both at 0.0.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;

/**
 * A point on the map in degrees.
 */
public class DrametiaLocation implements Serializable {

	private static final long serialVersionUID = 1L;
	private double latitude;
	private double longitude;

	public DrametiaLocation() {
	}

	public DrametiaLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		// Joined with a comma using Java's default double text, so 41.0 and 29.5 give "41.0,29.5".
		return latitude + "," + longitude;
	}
}
