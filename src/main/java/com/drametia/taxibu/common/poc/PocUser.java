/*
 * Plain holder for one user's data: id, nick, coordinates, IP, domain, msisdn, several int flags,
 * GPS update distance and interval, group list and admin flag. It has no logic of its own. Each
 * getter returns the stored field and each setter replaces it as given.
 */
package com.drametia.taxibu.common.poc;

import java.util.List;

public class PocUser {
	/**
	 * Read and written through getId and setId.
	 */
	private long userId;
	private String nick;  
	
	private double latitude;
	private double longitude;
	private String ip;
	/**
	 * Read and written through getConttected and setConttected.
	 */
	private int connected;
	private int status;
	/**
	 * Stored as an int rather than a boolean; the code sets no range.
	 */
	private int isLBSActive;
	private String domain;
	private String msisdn;
	private int androidGPSLocationUpdateDistance;
	private int androidGPSLocationUpdateInterval;
	private int isLocationShareAuthorized;
	/**
	 * Set by neither constructor, so it stays null until setGroups is called. The setter stores
	 * the list reference it receives.
	 */
	private List<UserInChannel> groups;
	private boolean admin;
	
	/**
	 * Leaves every field at its default: 0 for numbers, null for strings and the list, false for
	 * admin.
	 */
	public PocUser() {
		
	}
	
	/**
	 * The conttected argument goes to the connected field, and the two gps arguments go to the
	 * androidGPS fields. Groups is not set.
	 */
	public PocUser(long id, String nick, double latitude, double longitude, String ip, int conttected, int status, int isLBSActive, String domain, String msisdn, int gpsLocationUpdateDistance, int gpsLocationUpdateInterval, int isLocationShareAuthorized, boolean isAdmin) {
		this.userId = id;
		this.nick = nick;
		this.latitude = latitude;
		this.longitude = longitude;
		this.ip = ip;
		this.connected = conttected;
		this.status = status;
		this.isLBSActive = isLBSActive;
		this.domain = domain;
		this.msisdn = msisdn;
		this.androidGPSLocationUpdateDistance = gpsLocationUpdateDistance;
		this.androidGPSLocationUpdateInterval = gpsLocationUpdateInterval;
		this.isLocationShareAuthorized = isLocationShareAuthorized;
		this.admin = isAdmin;
	}
	
	public long getId() {
		return userId;
	}
	public void setId(long userId) {
		this.userId = userId;
	}

	public String getNick() {
		return nick;
	}
	public void setNick(String name) {
		this.nick = name;
	}

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getConttected() {
		return connected;
	}
	public void setConttected(int conttected) {
		this.connected = conttected;
	}
	public int getStatus() {
		return status;
	}
    
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getIsLBSActive() {
		return isLBSActive;
	}

	public void setIsLBSActive(int isLBSActive) {
		this.isLBSActive = isLBSActive;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	
	public int getGpsLocationUpdateDistance() {
		return androidGPSLocationUpdateDistance;
	}

	public void setGpsLocationUpdateDistance(int gpsLocationUpdateDistance) {
		this.androidGPSLocationUpdateDistance = gpsLocationUpdateDistance;
	}
	
	public int getGpsLocationUpdateInterval() {
		return androidGPSLocationUpdateInterval;
	}

	public void setGpsLocationUpdateInterval(int gpsLocationUpdateInterval) {
		this.androidGPSLocationUpdateInterval = gpsLocationUpdateInterval;
	}
	
	public int getIsLocationShareAuthorized() {
		return isLocationShareAuthorized;
	}

	public void setIsLocationShareAuthorized(int isLocationShareAuthorized) {
		this.isLocationShareAuthorized = isLocationShareAuthorized;
	}
	
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean isAdmin) {
		this.admin = isAdmin;
	}
	
	public List<UserInChannel> getGroups() {
		return groups;
	}
	
	public void setGroups(List<UserInChannel> groups) {
		// Later changes the caller makes to this list are visible through getGroups.
		this.groups = groups;
	}
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
		
}
