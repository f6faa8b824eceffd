package com.drametia.taxibu.common.communication;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiUtils;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.enums.ReadyState;

public class TaxiWebSocketClient extends WebSocketClient{

    private final static String TAG = "TaxiWebSocketClient";

    public TaxiWebSocketClient(String ipaddress, int port) throws URISyntaxException {
        super(new URI("ws://" + ipaddress + ":" + port ));
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "Connection opened " + handshakedata.getHttpStatusMessage() + " " + handshakedata.getHttpStatus());
    }

    @Override
    public void onMessage(String message) {     
    	// The exact message "((00|12|7|OK))" and any message starting with "((00|2|43" are kept
    	// out of the debug log but are still processed below.
    	if (message != null && !message.equals("((00|12|7|OK))") && !message.startsWith("((00|2|43")) {
	        Log.d(TAG, "Message " + message);    		
    	}
        try {
	        ResponseListener responseListener = PocEngine.getInstance().getResponseListener();
			if (!TaxiUtils.isStringEmpty(message)) {
			
				if (message.startsWith("((") ){
					// Splitting "((a))((b))" on "((" gives "", "a))" and "b))". The empty first
					// part is skipped and the others lose their last two characters, so the
					// listener gets a and then b.
					String [] resultArray =  message.split("\\(\\(");  
					
					for (String result: resultArray){
						if (!TaxiUtils.isStringEmpty(result)){
							//remove last ))
							result =  result.substring(0, result.length()-2);
			    	        if (responseListener!=null){
			    	        	responseListener.processResponse(result);
			    	        }else {
			    	        	Log.e(TAG,"responseListener is NULL");
			    	        }
			    	        
						}
					}
				} 
	        	else {
					Gson gson = new Gson();
					Type fooType = new TypeToken<CommunicationRequest>() {
					}.getType();
					CommunicationRequest communicationRequest = gson.fromJson(message, fooType);
					// A request that parses is dropped without a log entry when no listener is
					// set.
					if (communicationRequest == null) {
						Log.e(TAG,"Communication request is null");
					}else if (responseListener != null){
						Log.e(TAG, "type:"+communicationRequest.getT() + TaxiUtils.NEWLINE + communicationRequest);
						responseListener.processServerRequest(communicationRequest);
					}
					
				}
			}
        }catch (Exception ex) {
        	Log.e(TAG, "Error for " + message, ex);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "Connection closed " + reason);
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "Connection error ", ex);
    }

	public boolean isConnected() {
		// Counts as connected only when a connection object exists and its state is OPEN;
		// connecting, closing or closed all count as not connected.
		return  getConnection() != null && getReadyState() == ReadyState.OPEN;
	}

	/**
	 * A waitms of 0 sends at once and throws ConnectionNotFoundException when the socket is not
	 * open. Any other delay sends on a new thread that reports nothing back: it sends only if the
	 * socket is open both before and after the sleep, and otherwise drops the message.
	 */
	public void sendMessageToWebSocketServer(final String request, final long waitms) throws Exception {
		if (waitms == 0) {
			sendMessageToWebSocketServer(request);
		} else
		new Thread(new Runnable() {			
			@Override
			public void run() {
				if (getReadyState() == ReadyState.OPEN) {			
			
					if (waitms != 0)
						try {
							Thread.sleep(waitms);
						} catch (InterruptedException e) {
						}
					// the socket may have closed while waiting
					if (getReadyState() == ReadyState.OPEN)
							send(request);					
				}
				
			}
		}).start();
	}
	
	public void sendMessageToWebSocketServer(String request) throws Exception{
		if (getReadyState() == ReadyState.OPEN) {
			send(request);
		} else throw new ConnectionNotFoundException();
	}
}
