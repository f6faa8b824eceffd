package com.drametia.taxibu.common.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.poc.PocEngine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.drametia.taxibu.TaxiTestRunner;

import stubs.backend.TaxiBackend;

/** The app's request and reply classes against the backend stand-in, over a real web socket. */
@RunWith(TaxiTestRunner.class)
public class TaxiBackendTest {

	private TaxiBackend backend;
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	private final BlockingQueue<CommunicationRequest> pushes = new LinkedBlockingQueue<CommunicationRequest>();

	@Before
	public void connect() throws Exception {
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		PocEngine.getInstance().setResponseListener(new ResponseListener() {
			public void processResponse(String response) {
				replies.add(response);
			}

			public void processServerRequest(CommunicationRequest request) {
				pushes.add(request);
			}

			public void playTaxiCallSound() {
			}

			public void stopPlaying() {
			}
		});
		long deadline = System.currentTimeMillis() + 10000;
		while (!PocEngine.getInstance().getWebSocketClient().isConnected() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	@After
	public void close() throws Exception {
		PocEngine.getInstance().closeWebSocketClient();
		backend.shutdown();
	}

	private static CommunicationRequest request(int t, int activity, String msisdn) {
		CommunicationRequest request = new CommunicationRequest();
		request.setT(t);
		request.setActivity(activity);
		request.setMsisdn(msisdn);
		return request;
	}

	private String send(CommunicationRequest request) throws Exception {
		new CommunicationChannelSyncTask().executeCommunicationRequest(request);
		String reply = replies.poll(10, TimeUnit.SECONDS);
		assertNotNull("no reply to t " + request.getT(), reply);
		return reply;
	}

	private CommunicationRequest push() throws InterruptedException {
		CommunicationRequest push = pushes.poll(10, TimeUnit.SECONDS);
		assertNotNull("no push", push);
		return push;
	}

	@Test
	public void signupThenLoginChecksThePassword() throws Exception {
		CommunicationRequest signup = request(9, 11, "905551234567");
		signup.setUsername("Ada Passenger");
		signup.setPassword("secret");
		assertTrue(CommunicationRequest.isResponseValid(send(signup)));
		assertEquals("01", CommunicationRequest.getResponseCode(send(signup)));

		CommunicationRequest login = request(8, 1, "905551234567");
		login.setPassword("secret");
		String reply = send(login);
		assertTrue(CommunicationRequest.isResponseValid(reply));
		User user = new Gson().fromJson(CommunicationRequest.getResponseMessage(reply), User.class);
		assertEquals("905551234567", user.getMsisdn());
		assertEquals("Ada Passenger", user.getNameSurname());
		assertEquals(0, user.getInitialKeyStatus());

		login.setPassword("wrong");
		assertFalse(CommunicationRequest.isResponseValid(send(login)));
	}

	@Test
	public void taxiQueryAnswersTheTaxisInsideTheBoxOnly() throws Exception {
		CommunicationRequest query = request(10, 2, "905321112233");
		query.setMinimumLatitude(41.0);
		query.setMaximumLatitude(41.018);
		query.setMinimumLongitude(28.97);
		query.setMaximumLongitude(28.985);
		List<User> taxis = new Gson().fromJson(CommunicationRequest.getResponseMessage(send(query)),
				new TypeToken<List<User>>() {}.getType());
		Set<String> numbers = new HashSet<String>();
		for (User taxi : taxis) {
			numbers.add(taxi.getMsisdn());
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("905550000001", "905550000003")), numbers);
	}

	@Test
	public void orderIsTakenByTheNearestFreeTaxiAndPricedFromTheTariff() throws Exception {
		CommunicationRequest order = request(17, 2, "905321112233");
		order.setId("order1");
		order.setMinimumLatitude(41.012);
		order.setMinimumLongitude(28.98);
		Route route = new Route();
		route.setEnd(new DrametiaLocation(41.04, 28.99));
		route.setDistance(3500);
		order.setRoute(route);
		// taxis 1, 3 and 2 are 334, 884 and 1223 m away
		assertEquals("00|2|53|905550000001@order1", send(order));
		order.setId("order2");
		assertEquals("00|2|53|905550000003@order2", send(order));

		backend.arrived("order1");
		CommunicationRequest arrived = push();
		assertEquals(25, arrived.getT());
		assertEquals("order1", arrived.getId());
		backend.finished("order1", null);
		PastTrip trip = push().getPastTrips().get(0);
		// minimum 5, 2 km at 3 and 1.5 km at 2
		assertEquals(14.0, trip.getPrice(), 0.001);
		assertEquals("905550000001", trip.getTaxi());
	}
}
