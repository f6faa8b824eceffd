/*
 * Sends a request over the shared web socket client held by PocEngine. It stamps the request with
 * the Android user agent, the configured country code and the device language. It then serializes
 * the request to JSON with Gson, wraps it in double parentheses, logs it and sends it. When no
 * connected client exists, it may refresh the client and then throws ConnectionNotFoundException,
 * so callers learn the request was not sent.
 */
package com.drametia.taxibu.common.communication;

import android.util.Log;

import com.google.gson.Gson;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.POCConstants;

import java.util.Locale;
import org.java_websocket.enums.ReadyState;

/**
 * 
 *  This class sends the requests to the server over the web socket connection.
 */

public class CommunicationChannelSyncTask {
	
	

	private static final String TAG = "CommunicationChannelSyncTask";

	public CommunicationChannelSyncTask() {
		super();
	}
	
	
	/**
	 * Thin instance wrapper over the static sender. Both catch blocks rethrow unchanged, so
	 * callers see exactly the exceptions sendWebSocketRequest throws.
	 */
	public void executeCommunicationRequest(CommunicationRequest request) throws Exception {
		
		try{
			sendWebSocketRequest(request);
		}catch (ConnectionNotFoundException ce) {
			throw ce;
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Synchronized on the class, so only one request is stamped, serialized and sent at a time
	 * across all callers.
	 */
	public static synchronized void sendWebSocketRequest(CommunicationRequest actualRequest) 
			throws Exception {
		
		try{
			TaxiWebSocketClient webSocketClient = PocEngine.getInstance().getWebSocketClient();
			if (webSocketClient != null && webSocketClient.isConnected()){
				
				String request = null;
				Gson gson = new Gson();
				
				//Send client attributes
				actualRequest.setUserAgent(User.USER_TYPE_ANDROID);
				actualRequest.setCountryCode(POCConstants.COUNTRY_CODE);
				// The language is read from the default locale at send time, for example "en", so
				// a locale change applies to the next request.
				String systemLanguage = Locale.getDefault().getLanguage();
				actualRequest.setLanguage(systemLanguage);
				//Get request
				request = gson.toJson(actualRequest);
				
				//Append extra parenthesis. Its json already
				request = "((" + request + "))" ;
				
				if (request != null && request.length() > 0){
					// Frequent request types are logged verbosely only
					if(actualRequest.getT() == CommunicationRequest.COMM_LOCATION_UPDATE ||
							actualRequest.getT() == CommunicationRequest.COMM_QUERY_TAXI ||
							actualRequest.getT() == CommunicationRequest.COMM_QUERY_SINGLE_TAXI ||
							actualRequest.getT() == CommunicationRequest.COMM_TRANSACTIONID_SEND ||
							actualRequest.getT() == CommunicationRequest.COMM_TAXI_CHECK ){
						Log.v(TAG, "request type:" + actualRequest.getT() + " :"+ request);
					}else{
						Log.e(TAG, "request type:" + actualRequest.getT() + " :"+ request);
					}
					webSocketClient.sendMessageToWebSocketServer(request);		
				}
				
			}else{
				// A client still in NOT_YET_CONNECTED is left alone. Any other state without an
				// open connection triggers a refresh. The exception is thrown in both cases.
				if(webSocketClient != null && webSocketClient.getReadyState() != ReadyState.NOT_YET_CONNECTED){
					//If client is not null but not connected(0..connecting, 1..open)
					//Something is wrong with app's web socket connection. Refresh
					PocEngine.getInstance().refreshWebSocketClient();
				}
				throw new ConnectionNotFoundException();
			}
		}catch (ConnectionNotFoundException e) {
			Log.e(TAG, "Request cannot be sent from web socket :ConnectionNotFoundException");
			throw e;
		}catch (Exception e) {
			// Failed pings are rethrown without being logged.
			if(actualRequest != null && actualRequest.getT() != CommunicationRequest.COMM_PING){
				Log.e(TAG, "Request cannot be sent from web socket ", e);
			}
			throw e;
		} 
	}

}
