/*
 * Checked exception that carries an integer error code next to its message, so a catcher can
 * branch on getErrorId() instead of parsing text; the codes cover general, group and company
 * failures.
 */
package com.drametia.pocall.common.exception;

public class PocException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int EXCEPTION_GENERAL= 1;

	public static final int EXCEPTION_GROUP_PRIVATE_MSISDN_NOT_DEFINED = 2;
	public static final int EXCEPTION_GROUP_MAXUSER_COUNT_EXCEEDED = 3;
	
	public static final int EXCEPTION_GROUP_NICKNAME_IN_USE = 4;

	public static final int EXCEPTION_GROUP_ALREADY_IN_OTHER_DOMAIN = 5;
	
	public static final int EXCEPTION_COMPANY_MAXGROUP_COUNT_EXCEEDED = 10;

	/**
	 * The only constructor always overwrites this initial value with its argument.
	 */
	private int errorId = EXCEPTION_GENERAL;
	
	public PocException(int exceptionId, String msg) {
		super(msg);
		this.errorId = exceptionId;
	}

	public int getErrorId() {
		return errorId;
	}

	public String getErrorIdString()
	{
		// Decimal text of the code, e.g. EXCEPTION_GROUP_NICKNAME_IN_USE gives "4".
		return String.valueOf(errorId);
	}

	public void setErrorId(int errorId) {
		this.errorId = errorId;
	}
}
