/*
 * A checked exception that adds nothing to Exception but its type.
 */
package com.drametia.taxibu.common.utils;

public class ConnectionNotFoundException extends Exception{

	private static final long serialVersionUID = 1L;

}
