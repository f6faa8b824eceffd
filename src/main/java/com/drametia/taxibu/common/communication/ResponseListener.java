/*
 * Receives what TaxiWebSocketClient reads from the server: processResponse gets each bracketed
 * part, and processServerRequest gets each parsed JSON request.
 */
package com.drametia.taxibu.common.communication;

import com.drametia.pocall.common.model.CommunicationRequest;

/**
 * 
 * This is the response listener for corresponding sending message to server.
 *
 */
public interface  ResponseListener {
	public void processResponse(String response);
	public void processServerRequest(CommunicationRequest request);
	public void playTaxiCallSound();
    public void stopPlaying();
}
