/*
 * A thread subclass whose run body is empty, so a started instance ends at once.
 */
package com.drametia.taxibu.common.communication;

public class ServerThread extends Thread{
	
	public void run(){	
	}
}
