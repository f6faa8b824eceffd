/*
 * Sends byte arrays as UDP datagrams to SERVER_POC_IP on port 49152, off the UI thread. One socket
 * serves every packet and each packet goes out three times. The result is true only when every
 * send succeeds. Any exception stops the remaining sends and gives false, and the socket is closed
 * in every case.
 */
package com.drametia.taxibu.common.poc;

import android.os.AsyncTask;
import android.util.Log;

import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.SIPStringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class OneToOneSenderAsyncTask extends AsyncTask<byte[], Void, Boolean>{
	
	private static final String TAG = "SpeechSenderAsyncTask";
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(byte[]... pkts) {
		Log.d(TAG, "OneToOneSenderAsyncTask start called");
		DatagramSocket ds = null;
		try {
			
			// Unbound socket, so the system picks a local port for it.
			ds = new DatagramSocket();
			
			for (int l = 0; l < pkts.length; l++) {
				byte[] pkt = pkts[l];
				
				Log.d(TAG, String.valueOf(pkt.length));
				// Each packet is sent three times
				for (int m = 0; m < 3; m++) {
					// The host name is resolved again for each send. Example: two packets give six
					// datagrams.
					ds.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(POCConstants.SERVER_POC_IP), 49152));
				}
			}
		} 
		catch (UnknownHostException e) {
			SIPStringUtils.pocLogError(TAG, e);
			return false;
		}
		catch (IOException e) {
			SIPStringUtils.pocLogError(TAG, e);
			return false;
		}
		catch (Exception e) {
			SIPStringUtils.pocLogError(TAG, e);
			return false;
		}
		finally {
			if (ds != null) {
				ds.close();
			}
		}
	    return true;
	}
	
	
	@Override
	protected void onPostExecute(Boolean spokenBack) {
		super.onPostExecute(spokenBack);
		Log.d(TAG, "OneToOneSenderAsyncTask end called");
		
		// The result is only logged; nothing else acts on it.
		if (spokenBack == false) {
			Log.d(TAG, "OneToOneSenderAsyncTask end false");
		} else {
			Log.d(TAG, "OneToOneSenderAsyncTask end true");
		}
	}

	public static void main(String[] args) {

	}
}
