/*
 * Taxi-driver form of User: the constructor sets the user type to USER_TYPE_TAXI_DRIVER. Status,
 * service range, plate and rating totals are kept in fields of this class, behind overrides of
 * User's accessors.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;

public class Taxi extends User implements Serializable {
	private static final long serialVersionUID = 8560276913255157139L;

	/**
	 * Values for taxiStatus, which starts at 0, i.e. STATUS_AVAILABLE.
	 */
	public static final int STATUS_AVAILABLE = 0;
	public static final int STATUS_BUSY = 1;
	public static final int STATUS_NEGOTIATING = 2;

	private int taxiStatus;
	private double taxiRange = 0.0;
	private String plate;
	/**
	 * Kept as two separate counters; nothing in this class changes them together.
	 */
	private int rateCount;
	private int totalRate;
	
	public Taxi() {
		super.setUserType(USER_TYPE_TAXI_DRIVER);
	}

	@Override
	public int getTotalRate() {
		return totalRate;
	}

	@Override
	public void setTotalRate(int totalRate) {
		this.totalRate = totalRate;
	}

	@Override
	public int getRateCount() {
		return rateCount;
	}

	@Override
	public void setRateCount(int rateCount) {
		this.rateCount = rateCount;
	}

	/**
	 * These overrides mean code holding a Taxi through a User reference reads and writes the
	 * fields of this class.
	 */
	@Override
	public String getPlate() {
		return plate;
	}

	@Override
	public void setPlate(String plate) {
		this.plate = plate;
	}

	@Override
	public int getTaxiStatus() {
		return taxiStatus;
	}

	@Override
	public void setTaxiStatus(int availability) {
		this.taxiStatus = availability;
	}
	
	@Override
	public double getTaxiRange()
	{
		return taxiRange;
	}

	@Override
	public void setTaxiRange(double range)
	{
		taxiRange = range;
	}

}
