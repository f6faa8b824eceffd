/*
 * Serializable id and name with getters only. Nothing here sets them, so they stay 0 and null
 * unless deserialization fills them.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;

/**
 * The company a user rides for as a company customer.
 */
public class Company implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String name;

	public Company() {
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
