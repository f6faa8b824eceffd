/*
 * Serializable band with getters only; nothing here sets its values. The bounds are in metres and
 * the rate is per kilometre, so 2500 m at a rate of 2.0 comes to 5.0.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;

/**
 * One distance band of a TaxiPrice, in metres, with its price per kilometre. A bound of 0 is open.
 */
public class TaxiPriceModelInterval implements Serializable {

	private static final long serialVersionUID = 1L;
	private double minimumDistance;
	private double maximumDistance;
	private double pricePerKilometer;

	public TaxiPriceModelInterval() {
	}

	public double getMinimumDistance() {
		return minimumDistance;
	}

	public double getMaximumDistance() {
		return maximumDistance;
	}

	public double getPricePerKilometer() {
		return pricePerKilometer;
	}
}
