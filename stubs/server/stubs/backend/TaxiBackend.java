/*
 * Serves the app's web-socket protocol from in-memory maps. Each text message, with any (( ))
 * wrapper stripped, becomes a CommunicationRequest that handle() dispatches on its t code while
 * holding the object's lock, and any reply goes back on the same socket. Orders move through the
 * Step values: order() creates them ACCEPTED and marks the taxi busy, and the public step methods
 * push 25, 26, 29 or 35 to the passenger's latest socket, or else to the order's own. end() frees
 * the taxi, approve() records the approved trip, and a card payment holds an order in PAYING until
 * markPaid closes it. The same lock guards the image calls from the HTTP handlers.
 */
package stubs.backend;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.CreditCard;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.TaxiPrice;
import com.drametia.pocall.common.model.TaxiPriceModelInterval;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.map.osmdroid.CustomTileSource;
import com.drametia.taxibu.common.utils.POCConstants;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the taxi backend that the app reaches over a web socket at
 * POCConstants.SERVER_POC_IP:SERVER_WEB_SOCKET_PORT, and, on one HTTP server beside it, for the
 * maps web API (MapsApi) and the image controller (ImageController). Its state lives in memory,
 * seeded from seed.json; every answer is computed from that state and the request. There is no
 * taxi driver: the taxi's steps (arrived 25, got in 26, finished 29, cancelled 35) are started from
 * the console of main() or by a test's own call. Keys and passwords that the backend texts are
 * printed on the console instead (the SMS gateway), and the card gateway (billing) answers unpaid
 * unless a test's own markPaid call set that payment paid; no console command does.
 */
public class TaxiBackend extends WebSocketServer {

	/** Skips the User's UDP packet, which a JVM's Gson cannot reflect on; it is never sent. */
	static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		public boolean shouldSkipField(FieldAttributes f) {
			return false;
		}

		public boolean shouldSkipClass(Class<?> c) {
			return c == DatagramPacket.class;
		}
	}).create();

	enum Step { ACCEPTED, ARRIVED, IN, FINISHED, PAYING, CLOSED, CANCELLED }

	static class Order {
		String id, passenger, taxi, companyName;
		int type, cancelReason = CommunicationRequest.NOT_CANCELED;
		long companyId;
		DrametiaLocation start;
		Route route;
		Step step = Step.ACCEPTED;
		PastTrip trip;
		WebSocket conn;

		boolean live() {
			return step == Step.ACCEPTED || step == Step.ARRIVED || step == Step.IN;
		}
	}

	static class Payment {
		String id, order, msisdn;
		double price;
	}

	static class Seed {
		List<User> passengers, taxis;
		TaxiPrice tariff;
		List<MapsApi.Place> places;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> taxis = new LinkedHashMap<String, User>();
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, WebSocket> sockets = new HashMap<String, WebSocket>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final List<PastTrip> trips = new ArrayList<PastTrip>();
	private final Map<Long, String> comments = new HashMap<Long, String>();
	private final Map<String, List<CreditCard>> cards = new HashMap<String, List<CreditCard>>();
	private final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
	private final Map<String, String> recurring = new HashMap<String, String>();
	private final Set<String> paid = new HashSet<String>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final TaxiPrice tariff;
	private final HttpServer http;
	private final Random random = new Random();
	private final CountDownLatch started = new CountDownLatch(1);
	private Exception startError;
	private long tripIds, gatewayIds;

	public TaxiBackend(int webSocketPort, int httpPort) throws IOException {
		super(new InetSocketAddress("127.0.0.1", webSocketPort));
		setReuseAddr(true);
		Seed seed;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				TaxiBackend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8))) {
			seed = GSON.fromJson(in, Seed.class);
		}
		for (User user : seed.passengers) {
			users.put(user.getMsisdn(), user);
		}
		for (User taxi : seed.taxis) {
			taxis.put(taxi.getMsisdn(), taxi);
		}
		tariff = seed.tariff;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		MapsApi maps = new MapsApi(seed.places);
		http.createContext("/maps/api/", maps);
		http.createContext("/1.x/", maps);
		http.createContext("/suggest-geo", maps);
		http.createContext("/octopuswebadaptor/", maps);
		http.createContext("/ctrl_taxi_call_image.php", new ImageController(this));
		http.createContext("/upload/", new ImageController(this));
	}

	/** Starts the web socket and HTTP servers (port 0 picks a free one) and waits until both listen. */
	public static TaxiBackend start(int webSocketPort, int httpPort) throws Exception {
		TaxiBackend backend = new TaxiBackend(webSocketPort, httpPort);
		backend.http.start();
		backend.start();
		if (!backend.started.await(10, TimeUnit.SECONDS) || backend.startError != null) {
			backend.http.stop(0);
			throw new IOException("web socket server did not start", backend.startError);
		}
		return backend;
	}

	public String httpUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * Points the app's settings at this stand-in; also the web view map's page and the osmdroid
	 * tiles, which it does not serve (they are not found here rather than fetched from elsewhere).
	 */
	public void pointAppHere() {
		// These are static fields, so they redirect only an app running in this same JVM, such as
		// one under a test.
		POCConstants.SERVER_POC_IP = "127.0.0.1";
		POCConstants.SERVER_WEB_SOCKET_PORT = getPort();
		POCConstants.SERVER_CONTROLLER_URL = httpUrl();
		POCConstants.SERVER_UPLOAD_URL = httpUrl();
		POCConstants.MAPS_API_URL = httpUrl();
		POCConstants.YANDEX_GEOCODER_URL = httpUrl();
		POCConstants.YANDEX_SUGGEST_URL = httpUrl();
		POCConstants.OCTOPUS_URL = httpUrl();
		POCConstants.SERVER_MAP_PAGE_URL = httpUrl();
		CustomTileSource.TILE_URL = httpUrl() + "/info/xyz.do?lng=az&x=";
	}

	public void shutdown() throws InterruptedException {
		http.stop(0);
		stop(1000);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	/**
	 * Nothing is recorded when a socket opens: handle() ties a socket to a number when a request
	 * carries that msisdn (other than t 16), and onClose drops the socket again.
	 */
	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		sockets.values().remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			startError = ex;
			started.countDown();
		}
		println("web socket error: " + ex);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		String json = message.trim();
		if (json.startsWith("((") && json.endsWith("))")) {
			json = json.substring(2, json.length() - 2);
		}
		CommunicationRequest request = GSON.fromJson(json, CommunicationRequest.class);
		String reply;
		try {
			synchronized (this) {
				reply = handle(conn, request);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = request.createResponseFromRequest("99", "Server error");
		}
		if (reply != null) {
			conn.send(reply);
		}
	}

	private String handle(WebSocket conn, CommunicationRequest r) {
		String u = r.getMsisdn();
		// t 16 names whose details are wanted, not who asks
		if (u != null && r.getT() != 16) {
			sockets.put(u, conn);
		}
		User user = u == null ? null : users.get(u);
		switch (r.getT()) {
		case 0:
			return null;
		case 7:
			User moving = taxis.containsKey(u) ? taxis.get(u) : user;
			if (moving != null) {
				moving.setLatitude(r.getLan());
				moving.setLongitude(r.getLon());
			}
			return r.createResponseFromRequest();
		case 8:
			if (user == null || !user.getPassword().equals(r.getPassword())) {
				return r.createResponseFromRequest("02", "Wrong number or password");
			}
			user.setStatus(User.STATUS_ONLINE);
			return ok(r, GSON.toJson(publicCopy(user)));
		case 9:
			if (users.containsKey(u) || taxis.containsKey(u)) {
				return r.createResponseFromRequest("01", "User exists");
			}
			User added = new User();
			added.setMsisdn(u);
			added.setNameSurname(r.getUsername());
			added.setPassword(r.getPassword());
			added.setUserType(r.getUserType());
			added.setPlate(r.getPlate());
			added.setCreationDate(new Date());
			users.put(u, added);
			// The key is a random four-digit code that sms() only prints. A later t 36 resends the
			// same stored key rather than making a new one.
			keys.put(u, String.format("%04d", random.nextInt(10000)));
			sms(u, "your key is " + keys.get(u));
			return ok(r, "OK");
		case 10:
			List<User> inBox = new ArrayList<User>();
			for (User taxi : taxis.values()) {
				if (taxi.getLatitude() >= r.getMinLatitude() && taxi.getLatitude() <= r.getMaxLatitude()
						&& taxi.getLongitude() >= r.getMinLongitude() && taxi.getLongitude() <= r.getMaxLongitude()) {
					inBox.add(taxi);
				}
			}
			return ok(r, GSON.toJson(inBox));
		case 13:
		case 17:
			return order(conn, r);
		case 15:
			return ok(r, String.format(Locale.US, "%.2f", price(r.getDistance())));
		case 16:
			User who = taxis.containsKey(u) ? taxis.get(u) : user;
			return who == null ? r.createResponseFromRequest("03", "No such user") : ok(r, GSON.toJson(publicCopy(who)));
		case 20:
			if (user != null) {
				user.setStatus(User.STATUS_OFFLINE);
			}
			sockets.remove(u);
			return ok(r, "OK");
		case 21:
			List<PastTrip> mine = new ArrayList<PastTrip>();
			for (int i = trips.size() - 1; i >= 0; i--) {
				if (u != null && u.equals(trips.get(i).getMsisdn())) {
					mine.add(trips.get(i));
				}
			}
			int from = (int) Math.min(r.getDataOffset(), mine.size());
			int to = r.getDataRawCount() > 0 ? (int) Math.min(mine.size(), from + r.getDataRawCount()) : mine.size();
			return ok(r, GSON.toJson(mine.subList(from, to)));
		case 22:
			for (PastTrip rated : r.getPastTrips()) {
				PastTrip stored = trip(rated.getId());
				if (stored == null) {
					return r.createResponseFromRequest("03", "No such trip");
				}
				rate(stored, rated.getRate());
			}
			return ok(r, "OK");
		case 23:
			return ok(r, GSON.toJson(cards.containsKey(u) ? cards.get(u) : new ArrayList<CreditCard>()));
		case 24:
			if (!cards.containsKey(u)) {
				cards.put(u, new ArrayList<CreditCard>());
			}
			for (CreditCard card : r.getCreditCards()) {
				cards.get(u).removeIf(c -> c.getNumber().equals(card.getNumber()));
				cards.get(u).add(card);
			}
			return ok(r, "OK");
		case 30:
			return user == null ? r.createResponseFromRequest("03", "No such user") : ok(r, user.getInitialKeyStatus() == 1 ? "1" : "0");
		case 31:
			boolean right = user != null && r.getId() != null && r.getId().equals(keys.get(u));
			if (right) {
				user.setInitialKeyStatus(1);
			}
			return ok(r, right ? "1" : "0");
		case 34:
			return cancel(r);
		case 36:
			if (user == null) {
				return r.createResponseFromRequest("03", "No such user");
			}
			if (!keys.containsKey(u)) {
				keys.put(u, String.format("%04d", random.nextInt(10000)));
			}
			sms(u, "your key is " + keys.get(u));
			return ok(r, "OK");
		case 37:
			User taxi = taxis.get(r.getUsername());
			if (taxi == null) {
				return r.createResponseFromRequest("03", "No such taxi");
			}
			User position = new User();
			position.setMsisdn(taxi.getMsisdn());
			position.setLatitude(taxi.getLatitude());
			position.setLongitude(taxi.getLongitude());
			return ok(r, GSON.toJson(position));
		case 38:
			if (user == null) {
				return r.createResponseFromRequest("03", "No such user");
			}
			user.setPassword(String.format("%06d", random.nextInt(1000000)));
			sms(u, "your new password is " + user.getPassword());
			return ok(r, "OK");
		case 39:
			if (user == null) {
				return r.createResponseFromRequest("03", "No such user");
			}
			user.setNameSurname(r.getUsername());
			user.setPlate(r.getPlate());
			if (r.getPassword() != null && r.getPassword().length() > 0) {
				user.setPassword(r.getPassword());
			}
			return ok(r, "OK");
		case 40:
			return approve(r);
		case 41:
			PastTrip byCard = r.getPastTrips().get(0);
			PastTrip old = trip(byCard.getId());
			if (old == null) {
				return r.createResponseFromRequest("03", "No such trip");
			}
			if (!tripPaid(old.getId())) {
				return r.createResponseFromRequest("05", "Not paid");
			}
			byCard.setPrice(old.getPrice());
			trips.set(trips.indexOf(old), byCard);
			return ok(r, "OK");
		case 44:
			comments.put(Long.parseLong(r.getId()), r.getComment());
			println("comment on trip " + r.getId() + ": " + r.getComment());
			return ok(r, "OK");
		case 52:
			return checkOrder(conn, r);
		case 53:
			Order active = orders.get(r.getId());
			return active != null && active.live() ? ok(r, active.taxi + "@" + active.id)
					: r.createResponseFromRequest("04", "No active order");
		case 60:
			return ok(r, payment(r).id);
		case 61:
			return ok(r, payment(r).id + "@@@" + recurringId(u));
		case 62:
			Payment payment = payment(r);
			return ok(r, isPaid(payment) ? "PAID" : payment.id + "@@@" + recurringId(u));
		case 66:
			Payment checked = payments.get(r.getCcid());
			return ok(r, checked != null && isPaid(checked) ? "OK" : "NOTPAID");
		case 67:
			return ok(r, tariffText());
		// Request types with no case here are only logged and answered with the request's plain
		// response, so the app gets a reply but no state changes.
		default:
			println("t " + r.getT() + " from " + u + (r.getComment() != null ? ": " + r.getComment() : ""));
			return r.createResponseFromRequest();
		}
	}

	private static String ok(CommunicationRequest r, String message) {
		return r.createResponseFromRequest("00", message);
	}

	private static User publicCopy(User user) {
		User copy = GSON.fromJson(GSON.toJson(user), User.class);
		copy.setPassword(null);
		return copy;
	}

	/** t 17 takes the nearest free taxi, t 13 the chosen one while it is free; else push 42. */
	private String order(WebSocket conn, CommunicationRequest r) {
		User taxi = null;
		if (r.getT() == 13) {
			taxi = taxis.get(r.getUsername());
			if (taxi != null && taxi.getTaxiStatus() != User.TAXI_STATUS_AVAILABLE) {
				taxi = null;
			}
		} else {
			double nearest = POCConstants.MAX_TAXI_CALL_DISTANCE * 1000;
			for (User free : taxis.values()) {
				double metres = metres(r.getLan(), r.getLon(), free.getLatitude(), free.getLongitude());
				if (free.getTaxiStatus() == User.TAXI_STATUS_AVAILABLE && metres <= nearest) {
					nearest = metres;
					taxi = free;
				}
			}
		}
		if (taxi == null) {
			CommunicationRequest notFound = push(42, r.getId(), r.getMsisdn());
			notFound.setComment(String.valueOf(r.getT()));
			send(r.getMsisdn(), conn, notFound);
			println("order " + r.getId() + " from " + r.getMsisdn() + ": no taxi free");
			return null;
		}
		Order o = new Order();
		o.id = r.getId();
		o.passenger = r.getMsisdn();
		o.taxi = taxi.getMsisdn();
		o.type = r.getT();
		o.start = new DrametiaLocation(r.getLan(), r.getLon());
		o.route = r.getRoute();
		o.companyId = r.getCompanyId();
		o.companyName = r.getCompanyName();
		o.conn = conn;
		orders.put(o.id, o);
		taxi.setTaxiStatus(User.TAXI_STATUS_BUSY);
		println("order " + o.id + " from " + o.passenger + " taken by taxi " + o.taxi);
		if (r.getT() == 13) {
			send(o.passenger, conn, push(18, o.id, o.taxi));
			return null;
		}
		r.setT(53);
		return ok(r, o.taxi + "@" + o.id);
	}

	/**
	 * A cr 3 cancel refuses a stale acceptance: it leaves the passenger's latest live order alone and
	 * gets no reply, since the map takes any t 34 reply for the end of its current order.
	 */
	private String cancel(CommunicationRequest r) {
		Order o = orders.get(r.getId());
		if (r.getCancelReason() == CommunicationRequest.CANCELED_ALREADY_STARTED_TRIP) {
			if (o != null && o.live() && o != current(o.passenger)) {
				end(o, Step.CANCELLED, r.getCancelReason());
			}
			return null;
		}
		if (o == null) {
			return r.createResponseFromRequest("03", "No such order");
		}
		if (o.live()) {
			end(o, Step.CANCELLED, r.getCancelReason());
		}
		return ok(r, "OK");
	}

	/**
	 * t 40: records the trip as the app approved it (payment type, rate), at the backend's price. A
	 * card payment keeps the order open, awaiting its payment, until that is paid.
	 */
	private String approve(CommunicationRequest r) {
		Order o = orders.get(r.getId());
		if (o == null || o.trip == null || r.getPastTrips() == null || r.getPastTrips().isEmpty()) {
			return r.createResponseFromRequest("03", "No such trip");
		}
		PastTrip approved = r.getPastTrips().get(0);
		int stars = approved.getRate();
		PastTrip before = trip(approved.getId());
		// approved again (paid another way): the rating it had is replaced, not counted twice
		approved.setRate(before != null ? before.getRate() : 0);
		approved.setPrice(o.trip.getPrice());
		trips.remove(before);
		trips.add(approved);
		rate(approved, stars);
		o.trip = approved;
		// the model has no getter for the payment type: it is read from the trip's JSON
		boolean byCard = GSON.toJsonTree(approved).getAsJsonObject().get("paymentType").getAsInt() == 2;
		o.step = byCard && !orderPaid(o.id) ? Step.PAYING : Step.CLOSED;
		return ok(r, "OK");
	}

	/**
	 * t 52: an ack while the order lives or awaits its card payment, and push 52 once it is gone (os 1
	 * finished, 2 taxi cancel, 3 other).
	 */
	private String checkOrder(WebSocket conn, CommunicationRequest r) {
		Order o = orders.get(r.getId());
		if (o == null || !o.live() && o.step != Step.PAYING) {
			CommunicationRequest gone = push(52, r.getId(), r.getMsisdn());
			List<PastTrip> list = new ArrayList<PastTrip>();
			if (o != null && (o.step == Step.FINISHED || o.step == Step.CLOSED)) {
				gone.setOrderStatus(1);
				if (o.step == Step.FINISHED) {
					list.add(o.trip);
				}
			} else {
				gone.setOrderStatus(o != null && o.cancelReason == CommunicationRequest.CANCELED_BY_DRIVER ? 2 : 3);
			}
			gone.setPastTrips(list);
			conn.send(GSON.toJson(gone));
		}
		return ok(r, "OK");
	}

	private Payment payment(CommunicationRequest r) {
		Payment p = new Payment();
		p.id = "gw" + (++gatewayIds);
		p.order = r.getId();
		p.msisdn = r.getMsisdn();
		p.price = r.getPrice();
		payments.put(p.id, p);
		return p;
	}

	private String recurringId(String msisdn) {
		if (!recurring.containsKey(msisdn)) {
			recurring.put(msisdn, "rc" + (++gatewayIds));
		}
		return recurring.get(msisdn);
	}

	private boolean isPaid(Payment p) {
		return paid.contains(p.id) || paid.contains(p.order);
	}

	private boolean orderPaid(String orderId) {
		for (Payment p : payments.values()) {
			if (orderId.equals(p.order) && isPaid(p)) {
				return true;
			}
		}
		return paid.contains(orderId);
	}

	/** A past trip is paid when the order it came from is. */
	private boolean tripPaid(long tripId) {
		for (Order o : orders.values()) {
			if (o.trip != null && o.trip.getId() == tripId) {
				return orderPaid(o.id);
			}
		}
		return false;
	}

	private PastTrip trip(long id) {
		for (PastTrip t : trips) {
			if (t.getId() == id) {
				return t;
			}
		}
		return null;
	}

	/** Stores a rating and keeps the taxi's totals: a changed rating replaces the old one. */
	private void rate(PastTrip trip, int stars) {
		User taxi = taxis.get(trip.getTaxi());
		if (stars <= 0 || taxi == null) {
			return;
		}
		if (trip.getRate() == 0) {
			taxi.setRateCount(taxi.getRateCount() + 1);
		}
		taxi.setTotalRate(taxi.getTotalRate() - trip.getRate() + stars);
		trip.setRate(stars);
	}

	/** The tariff's minimum price plus each interval's per-km price over the part of the distance inside it. */
	public double price(double metres) {
		double price = tariff.getMinimumPrice();
		for (TaxiPriceModelInterval interval : tariff.getIntervalList()) {
			double top = interval.getMaximumDistance() == 0 ? metres : Math.min(metres, interval.getMaximumDistance());
			if (top > interval.getMinimumDistance()) {
				price += (top - interval.getMinimumDistance()) / 1000 * interval.getPricePerKilometer();
			}
		}
		return Math.round(price * 100) / 100.0;
	}

	private String tariffText() {
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "Minimum price %.2f.", tariff.getMinimumPrice()));
		for (TaxiPriceModelInterval interval : tariff.getIntervalList()) {
			sb.append(String.format(Locale.US, " From %.1f km", interval.getMinimumDistance() / 1000));
			if (interval.getMaximumDistance() != 0) {
				sb.append(String.format(Locale.US, " to %.1f km", interval.getMaximumDistance() / 1000));
			}
			sb.append(String.format(Locale.US, ": %.2f per km.", interval.getPricePerKilometer()));
		}
		return sb.toString();
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	private static CommunicationRequest push(int t, String orderId, String msisdn) {
		CommunicationRequest p = new CommunicationRequest();
		p.setT(t);
		p.setId(orderId);
		p.setMsisdn(msisdn);
		p.setUsername(msisdn);
		return p;
	}

	private void send(String passenger, WebSocket fallback, CommunicationRequest push) {
		WebSocket conn = sockets.get(passenger);
		if (conn == null || !conn.isOpen()) {
			conn = fallback;
		}
		if (conn != null && conn.isOpen()) {
			conn.send(GSON.toJson(push));
		} else {
			println("push " + push.getT() + " not delivered: " + passenger + " is offline");
		}
	}

	private void end(Order o, Step step, int cancelReason) {
		o.step = step;
		o.cancelReason = cancelReason;
		taxis.get(o.taxi).setTaxiStatus(User.TAXI_STATUS_AVAILABLE);
		println("order " + o.id + " " + step.name().toLowerCase(Locale.US));
	}

	private Order current(String passenger) {
		Order latest = null;
		for (Order o : orders.values()) {
			if (o.live() && (passenger == null || o.passenger.equals(passenger))) {
				latest = o;
			}
		}
		return latest;
	}

	/** The id of the latest order that a taxi is serving, or null. */
	public synchronized String currentOrderId() {
		Order o = current(null);
		return o == null ? null : o.id;
	}

	private Order live(String orderId) {
		Order o = orderId == null ? null : orders.get(orderId);
		if (o == null || !o.live()) {
			println("no live order " + orderId);
			return null;
		}
		return o;
	}

	/** Step 25: the taxi is at the pickup point. */
	public synchronized boolean arrived(String orderId) {
		Order o = live(orderId);
		if (o == null) {
			return false;
		}
		User taxi = taxis.get(o.taxi);
		taxi.setLatitude(o.start.getLatitude());
		taxi.setLongitude(o.start.getLongitude());
		o.step = Step.ARRIVED;
		send(o.passenger, o.conn, push(25, o.id, o.taxi));
		return true;
	}

	/** Step 26: the passenger got in. */
	public synchronized boolean gotIn(String orderId) {
		Order o = live(orderId);
		if (o == null) {
			return false;
		}
		o.step = Step.IN;
		send(o.passenger, o.conn, push(26, o.id, o.taxi));
		return true;
	}

	/**
	 * Step 29: the trip ends at dropOff (or, when null, at the ordered route's end, else where it
	 * started), priced from the tariff over the ordered route's distance or the straight line.
	 */
	public synchronized PastTrip finished(String orderId, DrametiaLocation dropOff) {
		Order o = live(orderId);
		if (o == null) {
			return null;
		}
		DrametiaLocation end = dropOff != null ? dropOff
				: o.route != null && o.route.getEnd() != null ? o.route.getEnd() : o.start;
		double distance = dropOff == null && o.route != null && o.route.getDistance() > 0 ? o.route.getDistance()
				: metres(o.start.getLatitude(), o.start.getLongitude(), end.getLatitude(), end.getLongitude());
		Route route = new Route();
		route.setStart(o.start);
		route.setEnd(end);
		route.setDistance(distance);
		route.setPrice(price(distance));
		// the price asked for, or with none quoted (no end point) the price charged
		double quoted = o.route != null ? o.route.getDesiredPrice() : 0;
		route.setDesiredPrice(quoted > 0 ? quoted : route.getPrice());
		if (dropOff == null && o.route != null) {
			// ended where ordered: the trip keeps the ordered route's texts
			route.setDistanceText(o.route.getDistanceText());
			route.setDurationText(o.route.getDurationText());
		} else {
			// the ride's own, worded as the maps API words a route
			route.setDistanceText(MapsApi.distanceText(Math.round(distance)));
			route.setDurationText(MapsApi.durationText(Math.round(distance * 3.6 / MapsApi.SPEED_KMH)));
		}
		PastTrip trip = new PastTrip();
		trip.setId(++tripIds);
		trip.setMsisdn(o.passenger);
		trip.setTaxi(o.taxi);
		trip.setRoute(route);
		trip.setTimestamp(new Date());
		trip.setPrice(route.getPrice());
		o.trip = trip;
		User taxi = taxis.get(o.taxi);
		taxi.setLatitude(end.getLatitude());
		taxi.setLongitude(end.getLongitude());
		end(o, Step.FINISHED, CommunicationRequest.NOT_CANCELED);
		CommunicationRequest p = push(29, o.id, o.taxi);
		List<PastTrip> list = new ArrayList<PastTrip>();
		list.add(trip);
		p.setPastTrips(list);
		send(o.passenger, o.conn, p);
		return trip;
	}

	/** Step 35: the taxi cancels the order. */
	public synchronized boolean cancelled(String orderId) {
		Order o = live(orderId);
		if (o == null) {
			return false;
		}
		end(o, Step.CANCELLED, CommunicationRequest.CANCELED_BY_DRIVER);
		CommunicationRequest p = push(35, o.id, o.taxi);
		p.setCancelReason(CommunicationRequest.CANCELED_BY_DRIVER);
		send(o.passenger, o.conn, p);
		return true;
	}

	/**
	 * Marks a card payment paid, by its gateway id or by the order it pays for; an order awaiting it
	 * is closed. Only a test calls this.
	 */
	public synchronized void markPaid(String paymentOrOrderId) {
		paid.add(paymentOrOrderId);
		for (Order o : orders.values()) {
			if (o.step == Step.PAYING && orderPaid(o.id)) {
				o.step = Step.CLOSED;
			}
		}
	}

	synchronized String imageUploaded(String msisdn, byte[] image) {
		String id = UUID.randomUUID().toString().replace("-", "");
		images.put(id, image);
		User owner = taxis.containsKey(msisdn) ? taxis.get(msisdn) : users.get(msisdn);
		if (owner != null) {
			owner.setImageId(id);
		}
		println("image " + id + " from " + msisdn + ", " + image.length + " bytes");
		return id;
	}

	synchronized byte[] image(String id) {
		return id == null ? null : images.get(id);
	}

	private static void sms(String msisdn, String text) {
		println("[sms to " + msisdn + "] " + text);
	}

	static void println(String line) {
		System.out.println("[backend] " + line);
	}

	public synchronized void printState() {
		for (User user : users.values()) {
			println("passenger " + user.getMsisdn() + " " + user.getNameSurname() + " key " + user.getInitialKeyStatus());
		}
		for (User taxi : taxis.values()) {
			println("taxi " + taxi.getMsisdn() + " " + taxi.getPlate() + (taxi.getTaxiStatus() == User.TAXI_STATUS_AVAILABLE ? " free" : " busy")
					+ " at " + taxi.getLatitude() + "," + taxi.getLongitude() + " rated " + taxi.getTotalRate() + "/" + taxi.getRateCount());
		}
		for (Order o : orders.values()) {
			println("order " + o.id + " " + o.passenger + " taxi " + o.taxi + " " + o.step + (o.trip != null ? " price " + o.trip.getPrice() : ""));
		}
		for (PastTrip trip : trips) {
			println("trip " + trip.getId() + " " + trip.getMsisdn() + " taxi " + trip.getTaxi() + " price " + trip.getPrice() + " rate " + trip.getRate());
		}
		for (Payment p : payments.values()) {
			println("payment " + p.id + " order " + p.order + " " + p.price + (isPaid(p) ? " paid" : " unpaid"));
		}
	}

	/** One console line: arrived|25, gotin|26, finished|29 [lat lon], cancelled|35, state. */
	public void command(String line) {
		String[] w = line.trim().split("\\s+");
		// Every command acts on the latest live order of any passenger, so with two orders under
		// way the earlier one cannot be stepped from the console. With no live order, live() logs
		// the fact and the command does nothing.
		String id = currentOrderId();
		switch (w[0]) {
		case "arrived": case "25":
			arrived(id);
			break;
		case "gotin": case "26":
			gotIn(id);
			break;
		case "finished": case "29":
			PastTrip trip = finished(id, w.length > 2 ? new DrametiaLocation(Double.parseDouble(w[1]), Double.parseDouble(w[2])) : null);
			if (trip != null) {
				println("trip " + trip.getId() + " " + Math.round(trip.getRoute().getDistance()) + " m, price " + trip.getPrice());
			}
			break;
		case "cancelled": case "35":
			cancelled(id);
			break;
		case "state":
			printState();
			break;
		case "":
			break;
		default:
			println("commands: arrived (25), gotin (26), finished [lat lon] (29), cancelled (35), state, quit");
		}
	}

	/** Arguments: web socket port (default 2002) and HTTP port (default 8080). */
	public static void main(String[] args) throws Exception {
		int webSocketPort = args.length > 0 ? Integer.parseInt(args[0]) : POCConstants.SERVER_WEB_SOCKET_PORT;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		TaxiBackend backend = start(webSocketPort, httpPort);
		println("taxi backend on ws://127.0.0.1:" + backend.getPort() + ", maps API and image controller on " + backend.httpUrl());
		backend.command("help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("quit")) {
				backend.shutdown();
				return;
			}
			backend.command(line);
		}
		println("console closed; serving until stopped");
		new CountDownLatch(1).await();
	}
}
