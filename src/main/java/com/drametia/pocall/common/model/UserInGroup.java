/*
 * Group member keyed by msisdn that clone can copy.
 */
package com.drametia.pocall.common.model;

/**
 * A member of a Group, keyed by msisdn.
 */
public class UserInGroup implements Cloneable {

	private String msisdn;

	public UserInGroup() {
	}

	public String getMsisdn() {
		return msisdn;
	}

	@Override
	public UserInGroup clone() {
		// A shallow field copy; the msisdn String is immutable, so the copy is independent. The
		// catch cannot run, because the class implements Cloneable.
		try {
			return (UserInGroup) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
