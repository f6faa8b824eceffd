/*
 * Plain holder of an order type and a company id and name, with getters and setters; unlike the
 * other models it is not Serializable. Unset fields read as 0 for the numbers and null for the
 * name.
 */
package com.drametia.pocall.common.model;

/**
 * The passenger's last order: its type and, for a company customer, the company it is billed to.
 */
public class TaxiOrder {

	private int type;
	private long companyId;
	private String companyName;

	public TaxiOrder() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
