/*
 * In-memory group record holding identity, owner, domain, port and a member limit, plus a
 * concurrent map of members keyed by each member's msisdn. Members are added, fetched, cloned and
 * removed by msisdn, and adding a member whose msisdn is already present replaces the earlier
 * entry. The type is held as GROUP_TYPE but can also be read and written as an int, 0 for PUBLIC
 * and 1 for any other value.
 */
package com.drametia.pocall.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Group {

	private String name;
	private long id;
	private GROUP_TYPE groupType;
	private User owner;
	private Date creationDate;
	private String domain;
	private int port;
	private int userMaxCount;
	private boolean deleted;
	/**
	 * Keyed by UserInGroup.getMsisdn(). ConcurrentHashMap rejects null keys, so a member with a
	 * null msisdn makes addUser and setUsers throw NullPointerException.
	 */
	private ConcurrentHashMap<String, UserInGroup> usersInGroup = new ConcurrentHashMap<String, UserInGroup>();

	public Group()
	{
		
	}
	
	public Group(long id, String name, String domain, int port) {
		
		this.id = id;
		this.name = name;
		this.domain = domain;
		this.port = port;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" domain:").append(domain);
		sb.append(" name:").append(name);
		sb.append(" port:").append(port);
		sb.append(owner!=null?" owner:" + owner.getMsisdn():"");
		return sb.toString();
	}
	
	public String getName() {
		return name;
	}
	
	public String getNameWithDomain() {
		return name + "@" + domain;
	}
	
	/**
	 * Id-first key, e.g. ("d", "7") gives "7@d", whereas getNameWithDomain puts the name before
	 * the "@".
	 */
	public static String getGroupMemoryKey(String domain, String groupId) {
		StringBuilder sb = new StringBuilder();
		sb.append(groupId).append("@").append(domain);
		return sb.toString();
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public GROUP_TYPE getGroupType() {
		return groupType;
	}
	/**
	 * A null type also yields 1, the same as PRIVATE.
	 */
	public int getGroupTypeInt() {
		if (GROUP_TYPE.PUBLIC.equals(groupType)) {
			return 0;
		}
		else {
			return 1;
		}
	}
	public void setGroupType(GROUP_TYPE groupType) {
		this.groupType = groupType;
	}

	public void setGroupTypeInt(int groupType) {
		// Any value other than 0 becomes PRIVATE, e.g. 5 gives PRIVATE.
		this.groupType = (groupType == 0) ? GROUP_TYPE.PUBLIC : GROUP_TYPE.PRIVATE;
	}

	public User getOwner() {
		return owner;
	}

	public void addUser(UserInGroup userInGroup) {
		usersInGroup.put(userInGroup.getMsisdn(), userInGroup);
	}

	public UserInGroup getUser(String msisdn) {
		return usersInGroup.get(msisdn);
	}

	/**
	 * Returns the result of clone() on the stored member rather than the member itself, or null
	 * when no member has that msisdn.
	 */
	public UserInGroup getUserClone(String msisdn) {
		UserInGroup uig = usersInGroup.get(msisdn);
		return (uig != null) ? uig.clone() : null;
	}

	public UserInGroup removeUser(String msisdn) {
		return usersInGroup.remove(msisdn);
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}


	public List<UserInGroup> listUsers() {
		// An empty group yields null rather than an empty list, so callers check for null.
		// Otherwise the result is a new list holding the current members.
		return usersInGroup.size() == 0 ? null:
			new ArrayList<UserInGroup>(usersInGroup.values());
	}
	
	/**
	 * @return the users
	 */
	public ConcurrentHashMap<String, UserInGroup> getUsers() {
		// Returns the live map, so changes made through it change this group's membership.
		return usersInGroup;
	}
	/**
	 * @param users the users to set
	*/ 
	public void setUsers(ConcurrentHashMap<String, UserInGroup> users) {
		// Adopts the caller's map as the member store instead of copying it.
		this.usersInGroup = users;
	}
	
	public void setUsers(List<UserInGroup> users) {
		// Clearing first makes the list replace the whole membership. A later list entry with the
		// same msisdn overwrites an earlier one.
		this.usersInGroup.clear();
		for(UserInGroup userInGroup:users) {
			this.usersInGroup.put(userInGroup.getMsisdn(), userInGroup);			
		}
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getUserMaxCount() {
		return userMaxCount;
	}
	public void setUserMaxCount(int userCount) {
		this.userMaxCount = userCount;
	}
}
