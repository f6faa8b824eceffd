/*
 * Feeds one raw frame into a TaxiWebSocketClient's onMessage and checks what reaches the response
 * listener set on the PocEngine singleton. A frame with two ((...)) groups gives two replies,
 * which are read back through CommunicationRequest's parsers. The listener is cleared after each
 * test so the singleton keeps no reference to it.
 */
package com.drametia.taxibu.common.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.taxibu.common.poc.PocEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.drametia.taxibu.TaxiTestRunner;

@RunWith(TaxiTestRunner.class)
public class TaxiWebSocketClientTest {

	private final List<String> replies = new ArrayList<String>();

	@After
	public void tearDown() {
		PocEngine.getInstance().setResponseListener(null);
	}

	/**
	 * Only processResponse records anything; onMessage is called directly, so the frame reaches
	 * the listener without any server sending it.
	 */
	private List<String> receive(String frame) throws Exception {
		PocEngine.getInstance().setResponseListener(new ResponseListener() {
			@Override
			public void processResponse(String response) {
				replies.add(response);
			}

			@Override
			public void processServerRequest(CommunicationRequest request) {
			}

			@Override
			public void stopPlaying() {
			}

			@Override
			public void playTaxiCallSound() {
			}
		});
		new TaxiWebSocketClient("127.0.0.1", 1).onMessage(frame);
		return replies;
	}

	@Test
	public void aReplyIsSplitAndRead() throws Exception {
		// The first group reads as a valid reply with activity 2, request type 15 and message
		// 12.5; the second group is still passed on as a reply but fails isResponseValid.
		List<String> replies = receive("((00|2|15|12.5))((01|1|8|x))");
		assertEquals(2, replies.size());
		String price = replies.get(0);
		assertTrue(CommunicationRequest.isResponseValid(price));
		assertEquals(2, CommunicationRequest.getActivityFromResponse(price));
		assertEquals(15, CommunicationRequest.getRequestTypeFromResponse(price));
		assertEquals("12.5", CommunicationRequest.getResponseMessage(price));
		assertFalse(CommunicationRequest.isResponseValid(replies.get(1)));
	}
}
