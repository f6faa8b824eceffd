package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
 * Also for the Yandex geocoder (/1.x/ by "lng,lat" or by text) and suggestions (/suggest-geo) of
 * LocationServicesYandex, and the Octopus services of LocationServicesOctopus (reverseGeocode,
 * FindAddressOrPOI, Route/solve, autocomplete/streetorpoi), each in the fields its class reads.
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

		String address() {
			return street + (number != null ? ", " + number : "");
		}

		/** The place as a suggestion lists it. */
		String description() {
			return name + ", " + streetLine() + ", " + country;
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
		JsonElement answer;
		if (path.startsWith("/1.x/")) {
			answer = geocoder(q);
		} else if (path.startsWith("/suggest-geo")) {
			answer = suggestions(q);
		} else if (path.endsWith("/reverseGeocode")) {
			answer = octopusReverse(q);
		} else if (path.endsWith("/FindAddressOrPOI/")) {
			answer = octopusFind(q);
		} else if (path.endsWith("/Route/solve")) {
			answer = octopusRoute(q);
		} else if (path.endsWith("/streetorpoi/")) {
			answer = octopusCandidates(q);
		} else if (path.endsWith("/geocode/json")) {
			answer = q.containsKey("latlng") ? reverse(q) : search(q);
		} else if (path.endsWith("/directions/json")) {
			answer = directions(q);
		} else if (path.endsWith("/place/autocomplete/json")) {
			answer = autocomplete(q);
		} else {
			JsonObject invalid = new JsonObject();
			invalid.addProperty("status", "INVALID_REQUEST");
			answer = invalid;
		}
		// the suggestions come in a script callback, as LocationServicesYandex strips it
		String body = path.startsWith("/suggest-geo") ? "suggest.apply(" + answer + ")" : answer.toString();
		ImageController.reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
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

	/**
	 * Results hold only address_components, formatted_address and geometry.location, whereas
	 * Google's geocoding results also carry place_id, types, and a location_type and viewport in
	 * geometry.
	 */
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

	/**
	 * Gives at most one place, the nearest within NEAR_METRES, whereas Google's reverse geocoding
	 * can return several results for one point.
	 */
	private JsonObject reverse(Map<String, String> q) {
		double[] at = point(q.get("latlng"));
		boolean numbered = q.containsKey("result_type") && q.get("result_type").contains("street_number");
		return results(first(near(at, numbered, NEAR_METRES), "1"));
	}

	/** The places named by the request's text under this key, nearest the point first; none for no text. */
	private List<Place> matching(Map<String, String> q, String key, double lat, double lng) {
		String text = q.containsKey(key) ? q.get(key).toLowerCase(Locale.US).trim() : "";
		return text.isEmpty() ? new ArrayList<Place>() : byDistance(lat, lng, text);
	}

	private JsonObject search(Map<String, String> q) {
		double lat = 0, lng = 0;
		if (q.containsKey("bounds")) {
			String[] corners = q.get("bounds").split("\\|");
			double[] sw = point(corners[0]), ne = point(corners[1]);
			lat = (sw[0] + ne[0]) / 2;
			lng = (sw[1] + ne[1]) / 2;
		}
		return results(matching(q, "address", lat, lng));
	}

	/**
	 * Each prediction holds only a description, whereas Google's autocomplete predictions also
	 * carry place_id, terms, types and structured_formatting.
	 */
	private JsonObject autocomplete(Map<String, String> q) {
		double[] near = q.containsKey("location") ? point(q.get("location")) : new double[2];
		JsonArray predictions = new JsonArray();
		for (Place p : matching(q, "input", near[0], near[1])) {
			JsonObject prediction = new JsonObject();
			prediction.addProperty("description", p.description());
			predictions.add(prediction);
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

	/** The point of a "lng,lat" text, as { lat, lng }, or null for other text. */
	private static double[] lngLat(String text) {
		try {
			double[] p = point(text);
			return new double[] { p[1], p[0] };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** An object with this one member. */
	private static JsonObject with(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	/** An array of these items. */
	private static JsonArray array(JsonElement... items) {
		JsonArray a = new JsonArray();
		for (JsonElement item : items) {
			a.add(item);
		}
		return a;
	}

	private static List<Place> first(List<Place> found, String results) {
		int n = results == null ? found.size() : Math.min(found.size(), Integer.parseInt(results));
		return found.subList(0, n);
	}

	/** Places by distance from the point, those with a number (a house) only if asked, within this many metres. */
	private List<Place> near(double[] at, boolean house, double metres) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : byDistance(at[0], at[1], null)) {
			if ((!house || p.number != null) && TaxiBackend.metres(at[0], at[1], p.latitude, p.longitude) <= metres) {
				found.add(p);
			}
		}
		return found;
	}

	/** The Yandex geocoder: the nearest places to "lng,lat" (houses for kind=house), or those named near ll. */
	private JsonObject geocoder(Map<String, String> q) {
		String text = q.containsKey("geocode") ? q.get("geocode").toLowerCase(Locale.US).trim() : "";
		double[] at = lngLat(text), near = q.containsKey("ll") ? lngLat(q.get("ll")) : new double[2];
		List<Place> found;
		if (at != null) {
			found = near(at, "house".equals(q.get("kind")), NEAR_METRES);
		} else {
			found = text.isEmpty() ? new ArrayList<Place>() : byDistance(near[0], near[1], text);
		}
		JsonArray members = new JsonArray();
		for (Place p : first(found, q.get("results"))) {
			JsonObject country = new JsonObject();
			country.addProperty("CountryNameCode", p.countryCode);
			JsonObject point = new JsonObject();
			point.addProperty("pos", p.longitude + " " + p.latitude);
			JsonObject geo = with("metaDataProperty", with("GeocoderMetaData", with("AddressDetails", with("Country", country))));
			geo.addProperty("name", p.address());
			geo.add("Point", point);
			members.add(with("GeoObject", geo));
		}
		return with("response", with("GeoObjectCollection", with("featureMember", members)));
	}

	/** Yandex suggestions: [part, [[kind, address]...]] for the places that match the part, nearest ll first. */
	private JsonArray suggestions(Map<String, String> q) {
		double[] near = q.containsKey("ll") ? lngLat(q.get("ll")) : new double[2];
		JsonArray results = new JsonArray();
		for (Place p : matching(q, "part", near[0], near[1])) {
			JsonArray result = new JsonArray();
			result.add("geo");
			result.add(p.description());
			results.add(result);
		}
		JsonArray answer = new JsonArray();
		answer.add(q.get("part"));
		answer.add(results);
		return answer;
	}

	/** Octopus reverseGeocode: the nearest house within the distance asked, or no address. */
	private JsonObject octopusReverse(Map<String, String> q) {
		List<Place> found = near(lngLat(q.get("location")), true, Double.parseDouble(q.get("distance")));
		JsonObject answer = new JsonObject();
		if (!found.isEmpty()) {
			JsonObject address = new JsonObject();
			address.addProperty("FullAddress", found.get(0).address());
			answer.add("address", address);
		}
		return answer;
	}

	/** Octopus FindAddressOrPOI: the place named by the input, or no result. */
	private JsonObject octopusFind(Map<String, String> q) {
		List<Place> found = matching(q, "input", 0, 0);
		JsonObject answer = new JsonObject();
		if (!found.isEmpty()) {
			JsonObject location = new JsonObject();
			location.addProperty("x", found.get(0).longitude);
			location.addProperty("y", found.get(0).latitude);
			answer.add("result", with("location", location));
		}
		return answer;
	}

	/** Octopus autocomplete: the places that match the input. */
	private JsonObject octopusCandidates(Map<String, String> q) {
		JsonArray candidates = new JsonArray();
		for (Place p : matching(q, "input", 0, 0)) {
			candidates.add(p.name + ", " + p.streetLine());
		}
		JsonObject answer = new JsonObject();
		answer.add("candidates", candidates);
		return answer;
	}

	/** Octopus Route/solve between its two stops: the straight path, its length in metres and time in minutes. */
	private JsonObject octopusRoute(Map<String, String> q) {
		JsonArray stops = JsonParser.parseString(q.get("stops")).getAsJsonObject().getAsJsonArray("features");
		JsonObject a = stops.get(0).getAsJsonObject().getAsJsonObject("geometry");
		JsonObject b = stops.get(stops.size() - 1).getAsJsonObject().getAsJsonObject("geometry");
		double ax = a.get("x").getAsDouble(), ay = a.get("y").getAsDouble();
		double bx = b.get("x").getAsDouble(), by = b.get("y").getAsDouble();
		double distance = TaxiBackend.metres(ay, ax, by, bx);
		int count = (int) Math.max(1, Math.min(10, Math.ceil(distance / 1000.0)));
		JsonArray points = new JsonArray();
		for (int i = 0; i <= count; i++) {
			double f = (double) i / count;
			JsonArray point = new JsonArray();
			point.add(ax + (bx - ax) * f);
			point.add(ay + (by - ay) * f);
			points.add(point);
		}
		JsonObject summary = new JsonObject();
		summary.addProperty("totalLength", distance);
		summary.addProperty("totalTime", distance / (SPEED_KMH / 3.6) / 60);
		JsonObject answer = with("routes", with("features", array(with("geometry", with("paths", array(points))))));
		answer.add("directions", array(with("summary", summary)));
		return answer;
	}
}
