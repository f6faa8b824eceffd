/*
 * Serializable holder of a stored card's text fields, each with a plain getter and setter. Nothing
 * is checked or formatted on the way in, so null or empty values are kept and returned as given.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;

/**
 * A passenger's stored card. The expiry month and year are strings as the expiry lists show them.
 */
public class CreditCard implements Serializable {

	private static final long serialVersionUID = 1L;
	private String msisdn;
	private String name;
	/**
	 * The number is text rather than a numeric type, so leading zeros and any spacing survive
	 * exactly as set.
	 */
	private String number;
	private String owner;
	private String expiryMonth;
	private String expiryYear;

	public CreditCard() {
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}
}
