/*
 * Bounded queue of byte-array lines holding at most 250 entries. addLine ignores null, takeLine
 * waits for the next line and returns null on timeout, and emptyLines drops everything queued.
 */
package com.drametia.taxibu.common.poc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Speech {
	public BlockingQueue<byte[]> listOfLines;
	public boolean enforceCloseSpeech = false;
	
	public Speech() {
		listOfLines = new ArrayBlockingQueue<byte[]>(250);
	}
	
	public void addLine(byte[] data) {
		if (data != null) {
			// Throws IllegalStateException when all 250 slots are full.
			listOfLines.add(data); 
		}
	}
	
	public byte[] takeLine() throws InterruptedException {
		// Wait up to 160 ms for the next line
		return listOfLines.poll(160, TimeUnit.MILLISECONDS);
	}
	
	public void emptyLines() {
		listOfLines.clear();
	}
}
