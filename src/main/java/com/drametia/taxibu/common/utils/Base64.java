/*
 * Uses the standard alphabet with padding and no line breaks, as java.util.Base64.getEncoder
 * gives.
 */
package com.drametia.taxibu.common.utils;

/**
 * Base64 text of binary data, as the image controller takes it in a form field.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
