/*
 * Holds the app's message permission name as a string constant.
 */
package com.drametia.taxibu.common;

/**
 * Manifest constants
 *
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.drametia.taxibu.permission.C2D_MESSAGE";
	}
}
