/*
 * Serializable record of one finished trip with plain getters and setters; nothing is derived or
 * checked. The route and timestamp are held by reference, so a Route or Date changed after
 * setRoute or setTimestamp is changed here too.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A finished trip: the route taken, the taxi that drove it, its price and the passenger's rating.
 */
public class PastTrip implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String msisdn;
	private String taxi;
	private Route route;
	/**
	 * Null until setTimestamp is called. The default constructor leaves every reference field null
	 * and every number 0.
	 */
	private Date timestamp;
	private double price;
	private int rate;
	/**
	 * status and paymentType are only set here; the class itself offers no getter for them.
	 */
	private int status;
	private int paymentType;

	public PastTrip() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * The taxi driver's msisdn.
	 */
	public String getTaxi() {
		return taxi;
	}

	public void setTaxi(String taxi) {
		this.taxi = taxi;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}
}
