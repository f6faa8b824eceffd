/*
 * Holds one user's name, nick name, port, domain, connected flag and id, and converts them to and
 * from one line of pipe-separated text. The string constructor reads fields in the order toString
 * writes them, so a toString result can be parsed back; id is in neither form and is only set
 * through setId.
 */
package com.drametia.taxibu.common.poc;

public class UserInChannel {
	private String name=null;
	private String nickName=null;
	private int port=0;
	private String domain=null;
	private boolean connected=false;
	private long id;	
	
	public UserInChannel(){
		
	}
	/**
	 * The "\\|" pattern escapes the pipe, since a bare | is regex alternation. The first three
	 * fields are required; fewer throws ArrayIndexOutOfBoundsException and a non-numeric port
	 * throws NumberFormatException. For "a|b|7", domain becomes "" and connected false;
	 * Boolean.valueOf is true only for "true", in any letter case.
	 */
	public UserInChannel(String userInChannelData) {			
		this.name = userInChannelData.split("\\|")[0];
		this.nickName = userInChannelData.split("\\|")[1];
		this.port = Integer.parseInt(userInChannelData.split("\\|")[2]);
		this.domain = userInChannelData.split("\\|").length>3?userInChannelData.split("\\|")[3]:"";
		this.connected = userInChannelData.split("\\|").length>4?Boolean.valueOf(userInChannelData.split("\\|")[4]).booleanValue(): false;
	}
	@Override
	public String toString(){
		return name+"|"+nickName+"|"+port+"|"+domain+"|"+connected;
	}
	public String getGroupName() {
		return name;
	}
	public void setGroupName(String groupName) {
		this.name = groupName;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}	

}
