// Stand-in for Google Play services' LocationRequest: how often, how far apart and from which providers fixes are wanted.
package com.google.android.gms.location;

public class LocationRequest {
	/** Every enabled provider, satellites included; any other priority leaves GPS out. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;
	long interval;
	long fastestInterval;
	float smallestDisplacement;

	public static LocationRequest create() {
		// Every field starts at zero here, whereas Play services starts a new request at
		// balanced-power priority with an hourly interval.
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}
}
