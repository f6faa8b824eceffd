package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the maps web API under POCConstants.MAPS_API_URL that LocationServicesGoogle (and
 * LocationServicesYandex for routes) reads: geocode/json by latlng (street and country) or by
 * address, directions/json and place/autocomplete/json, in the JSON shapes those classes parse.
 * Answers come from the places of seed.json and the request: a route is the straight line between
 * its ends, driven at SPEED_KMH.
 */
class MapsApi implements HttpHandler {

	static class Place {
		String name, street, number, country, countryCode;
		double latitude, longitude;

		String streetLine() {
			return street + (number != null ? " " + number : "");
		}
	}

	static final double SPEED_KMH = 30;
	/** Reverse geocoding names the nearest place within this distance. */
	static final double NEAR_METRES = 3000;
	private final List<Place> places;

	MapsApi(List<Place> places) {
		this.places = places;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		JsonObject answer;
		if (path.endsWith("/geocode/json")) {
			answer = q.containsKey("latlng") ? reverse(q) : search(q);
		} else if (path.endsWith("/directions/json")) {
			answer = directions(q);
		} else if (path.endsWith("/place/autocomplete/json")) {
			answer = autocomplete(q);
		} else {
			answer = new JsonObject();
			answer.addProperty("status", "INVALID_REQUEST");
		}
		ImageController.reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static double[] point(String latLng) {
		String[] parts = latLng.split(",");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	private static JsonObject location(double lat, double lng) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", lat);
		o.addProperty("lng", lng);
		return o;
	}

	private static JsonObject component(String name, String shortName, String... types) {
		JsonObject o = new JsonObject();
		o.addProperty("long_name", name);
		o.addProperty("short_name", shortName);
		JsonArray t = new JsonArray();
		for (String type : types) {
			t.add(type);
		}
		o.add("types", t);
		return o;
	}

	private static JsonObject result(Place p) {
		JsonArray components = new JsonArray();
		if (p.number != null) {
			components.add(component(p.number, p.number, "street_number"));
		}
		components.add(component(p.street, p.street, "route"));
		components.add(component(p.name, p.name, "point_of_interest"));
		components.add(component(p.country, p.countryCode, "country", "political"));
		JsonObject geometry = new JsonObject();
		geometry.add("location", location(p.latitude, p.longitude));
		JsonObject r = new JsonObject();
		r.add("address_components", components);
		r.addProperty("formatted_address", p.streetLine() + ", " + p.name + ", " + p.country);
		r.add("geometry", geometry);
		return r;
	}

	private static JsonObject results(List<Place> found) {
		JsonArray list = new JsonArray();
		for (Place p : found) {
			list.add(result(p));
		}
		JsonObject answer = new JsonObject();
		answer.add("results", list);
		answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		return answer;
	}

	/** Places sorted by distance from a point, those matching the text (or all for null) only. */
	private List<Place> byDistance(double lat, double lng, String text) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : places) {
			String words = (p.name + " " + p.street).toLowerCase(Locale.US);
			if (text == null || words.contains(text) || text.contains(p.name.toLowerCase(Locale.US))) {
				found.add(p);
			}
		}
		found.sort((a, b) -> Double.compare(TaxiBackend.metres(lat, lng, a.latitude, a.longitude),
				TaxiBackend.metres(lat, lng, b.latitude, b.longitude)));
		return found;
	}

	private JsonObject reverse(Map<String, String> q) {
		double[] at = point(q.get("latlng"));
		boolean numbered = q.containsKey("result_type") && q.get("result_type").contains("street_number");
		List<Place> found = new ArrayList<Place>();
		for (Place p : byDistance(at[0], at[1], null)) {
			if ((!numbered || p.number != null) && TaxiBackend.metres(at[0], at[1], p.latitude, p.longitude) <= NEAR_METRES) {
				found.add(p);
				break;
			}
		}
		return results(found);
	}

	private JsonObject search(Map<String, String> q) {
		String text = q.containsKey("address") ? q.get("address").toLowerCase(Locale.US).trim() : "";
		double lat = 0, lng = 0;
		if (q.containsKey("bounds")) {
			String[] corners = q.get("bounds").split("\\|");
			double[] sw = point(corners[0]), ne = point(corners[1]);
			lat = (sw[0] + ne[0]) / 2;
			lng = (sw[1] + ne[1]) / 2;
		}
		return results(text.isEmpty() ? new ArrayList<Place>() : byDistance(lat, lng, text));
	}

	private JsonObject autocomplete(Map<String, String> q) {
		String text = q.containsKey("input") ? q.get("input").toLowerCase(Locale.US).trim() : "";
		double[] near = q.containsKey("location") ? point(q.get("location")) : new double[2];
		JsonArray predictions = new JsonArray();
		if (!text.isEmpty()) {
			for (Place p : byDistance(near[0], near[1], text)) {
				JsonObject prediction = new JsonObject();
				prediction.addProperty("description", p.name + ", " + p.streetLine() + ", " + p.country);
				predictions.add(prediction);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("predictions", predictions);
		answer.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
		return answer;
	}

	private static JsonObject value(long value, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("text", text);
		o.addProperty("value", value);
		return o;
	}

	static String distanceText(long metres) {
		return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
	}

	static String durationText(long seconds) {
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		String mins = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
		return minutes < 60 ? mins : (minutes / 60) + ((minutes / 60) == 1 ? " hour " : " hours ") + mins;
	}

	/** One straight leg split into steps of at most a kilometre (ten at most). */
	private JsonObject directions(Map<String, String> q) {
		double[] a = point(q.get("origin")), b = point(q.get("destination"));
		long distance = Math.round(TaxiBackend.metres(a[0], a[1], b[0], b[1]));
		double speed = SPEED_KMH / 3.6;
		int count = (int) Math.max(1, Math.min(10, Math.ceil(distance / 1000.0)));
		JsonArray steps = new JsonArray();
		for (int i = 0; i < count; i++) {
			double f0 = (double) i / count, f1 = (double) (i + 1) / count;
			JsonObject step = new JsonObject();
			step.add("start_location", location(a[0] + (b[0] - a[0]) * f0, a[1] + (b[1] - a[1]) * f0));
			step.add("end_location", location(a[0] + (b[0] - a[0]) * f1, a[1] + (b[1] - a[1]) * f1));
			long part = Math.round(distance * (f1 - f0));
			step.add("distance", value(part, distanceText(part)));
			step.add("duration", value(Math.round(part / speed), durationText(Math.round(part / speed))));
			steps.add(step);
		}
		JsonObject leg = new JsonObject();
		leg.add("distance", value(distance, distanceText(distance)));
		long seconds = Math.round(distance / speed);
		leg.add("duration", value(seconds, durationText(seconds)));
		leg.add("start_location", location(a[0], a[1]));
		leg.add("end_location", location(b[0], b[1]));
		leg.add("steps", steps);
		JsonObject bounds = new JsonObject();
		bounds.add("northeast", location(Math.max(a[0], b[0]), Math.max(a[1], b[1])));
		bounds.add("southwest", location(Math.min(a[0], b[0]), Math.min(a[1], b[1])));
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject route = new JsonObject();
		route.add("bounds", bounds);
		route.add("legs", legs);
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject answer = new JsonObject();
		answer.add("routes", routes);
		answer.addProperty("status", "OK");
		return answer;
	}
}
