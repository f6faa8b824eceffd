/*
 * Static helpers: a fixed US locale and a one-line error log.
 */
package com.drametia.taxibu.common.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Shared string helpers: the number-format locale and error logging.
 */
public class SIPStringUtils {

	/**
	 * Formats numbers with a '.' decimal separator, whatever the device language.
	 */
	public static final Locale LOCALE_EN = Locale.US;

	/**
	 * Logs "Error: " plus the message at error level, with the stack trace; a null message reads
	 * "Error: null".
	 */
	public static void pocLogError(String tag, Throwable e) {
		Log.e(tag, "Error: " + e.getMessage(), e);
	}
}
