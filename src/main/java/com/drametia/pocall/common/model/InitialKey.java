package com.drametia.pocall.common.model;

import java.io.Serializable;

/**
 * Holds an int key per msisdn. status is CREATED or CONFIRMED, and a new instance starts at 0,
 * which is CREATED.
 */
public class InitialKey implements Serializable{

	/**
	 * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading
	 * them back.
	 */
	private static final long serialVersionUID = -7506764285895142528L;

	public static final int CREATED = 0;
	public static final int CONFIRMED = 1;

	private String msisdn;
	private int initialKey;
	private int status;
	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}
	/**
	 * @param msisdn the msisdn to set
	*/ 
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	/**
	 * @return the initialKey
	 */
	public int getInitialKey() {
		return initialKey;
	}
	/**
	 * @param initialKey the initialKey to set
	*/ 
	public void setInitialKey(int initialKey) {
		this.initialKey = initialKey;
	}
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	*/ 
	public void setStatus(int status) {
		this.status = status;
	}

}
