/*
 * An empty Serializable type with no fields, so serializing it writes nothing but the class
 * itself.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;

/**
 * A user's account balance, carried with the user.
 */
public class Balance implements Serializable {

	private static final long serialVersionUID = 1L;

	public Balance() {
	}
}
