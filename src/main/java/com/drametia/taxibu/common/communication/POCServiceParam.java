/*
 * Carries one task for a communication service: a task code from the constants below plus a
 * status, a location or a communication request, depending on which constructor is used. Fields a
 * constructor does not set keep their defaults, 0 or null.
 */
package com.drametia.taxibu.common.communication;

import android.location.Location;

import com.drametia.pocall.common.model.CommunicationRequest;

public class POCServiceParam {
public static final int UPDATE_LOCATION_SHARE_TASK = 1;
public static final int UPDATE_STATUS_TASK = 2;
public static final int UPDATE_LOCATION_TASK = 3;
public static final int COMM_REQUEST = 4;


private int serviceType = 0;
private int status = 0;
private Location location = null;
private CommunicationRequest request = null;
	public POCServiceParam(int serviceType, int status) {
		super();
		this.serviceType = serviceType;
		this.status = status;
		this.location = null;
	}
	public POCServiceParam(int serviceType, int status, Location location) {
		super();
		this.serviceType = serviceType;
		this.status = status;
		this.location = location;
	}
	/**
	 * Status is forced to 0 and request stays null.
	 */
	public POCServiceParam(int serviceType, Location location) {
		super();
		this.serviceType = serviceType;
		this.status = 0;
		this.location = location;
	}
	/**
	 * Only this constructor sets request; status stays 0 and location stays null.
	 */
	public POCServiceParam(int serviceType,CommunicationRequest request) {
		super();
		this.serviceType = serviceType;
		this.request = request;
	}
	public static void main(String[] args) {
	
	}
	public int getServiceType() {
		return serviceType;
	}
	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public CommunicationRequest getRequest() {
		return request;
	}
	public void setRequest(CommunicationRequest request) {
		this.request = request;
	}
}
