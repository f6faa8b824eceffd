package com.drametia.taxibu.common.communication;

import android.content.Context;
import android.util.Log;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.common.R;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geocoding and routing against the Octopus ArcGIS web adaptor, with every request carrying TOKEN.
 * Request and parse errors are logged and turned into an empty or null result rather than thrown.
 */
public class LocationServicesOctopus implements LocationServiceInterface {
	public static final String TAG = "LocationServices";

	// token used for connection between mobile and webadaptor
	public static final String TOKEN = "YOUR_OCTOPUS_TOKEN";

	@Override
	public String findNameOfTheLocation(double latitude, double longitude, Context context) {
		String address = "";
		// The context must be an ApplicationGlobalData; this cast sits outside the try, so any
		// other context throws to the caller.
		ApplicationGlobalData data = (ApplicationGlobalData) context;
		if (TaxiUtils.isNetworkConnected(data)) {
			BufferedReader bufReader = null;
			try {
				StringBuilder requestString = new StringBuilder(
						POCConstants.OCTOPUS_URL + "/octopuswebadaptor/arcgis/rest/services/Locators/AddressLocatorSingleHouse/GeocodeServer/reverseGeocode?");
				// Add longitude, latitude
				requestString.append("location=");
				// The locator takes the point as x,y, so longitude goes first and latitude second.
				requestString.append(longitude).append(",").append(latitude);

				// add language
				// az means that azerbaijani language, en means that english
				// language
				requestString.append("&langCode=").append("az");

				// distane means that distance from the latitude and
				// longitude, from which address to look
				requestString.append("&distance=100&outSR=4326&f=json&token=" + TOKEN);

				String url = requestString.toString();
				// the token is kept out of the log
				Log.e(TAG, url.replace(TOKEN, "***"));
				URL googleMapUrl = new URL(url);
				URLConnection urlConn = googleMapUrl.openConnection();
				// Lines are joined back with "\n", so the JSON parser sees the whole body.
				bufReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()), 1024 * 16);
				StringBuffer stringBuffer = new StringBuffer();
				String lineBuffer;
				while ((lineBuffer = bufReader.readLine()) != null) {
					stringBuffer.append(lineBuffer).append("\n");
				}
				String result = stringBuffer.toString();
				Log.e(TAG, result);

				// we get the result format from json file
				JSONObject jsonObject = new JSONObject(result);
				address = jsonObject.getJSONObject("address").getString("FullAddress");

			} catch (Exception e) {
				Log.e(TAG, "Error while finding location", e);
			} finally {
				if (bufReader != null) {
					try {
						bufReader.close();
					} catch (IOException e) {
						Log.e(TAG, "Error while closing reader", e);
					}
				}
			}
		}
		// This is an empty string when offline, when the reply has no address, or on any request
		// or parse failure.
		return address;
	}

	@Override
	public String findCountryOfTheLocation(double latitude, double longitude, Context context) {
		// This always returns "AZ", whatever the coordinates.
		return "AZ";
	}

	@Override
	public DrametiaLocation findLocationOfTheName(String name, Context context) {
		ApplicationGlobalData data = (ApplicationGlobalData) context;
		// will return null if no location found
		DrametiaLocation resultLocation = null;
		if (TaxiUtils.isNetworkConnected(data)) {
			BufferedReader bufReader = null;
			try {
				// what we send to the locator for searching place names
				StringBuilder findLocationByNameString = new StringBuilder(
						POCConstants.OCTOPUS_URL + "/octopuswebadaptor/arcgis/rest/services/Locators/CommonLocator/FindAddressOrPOI/");
				String input = "input=";
				input += URLEncoder.encode(name, "UTF-8");
				// add language
				String langCode = "&lang=";
				langCode += "az";

				String token = "&token=";
				// add access token
				token += TOKEN;

				findLocationByNameString.append("?").append(input).append(langCode).append(token);

				String url = findLocationByNameString.toString();
				// the token is kept out of the log
				Log.e(TAG, url.replace(TOKEN, "***"));
				URL googleMapUrl = new URL(url);
				URLConnection urlConn = googleMapUrl.openConnection();
				bufReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()), 1024 * 16);
				StringBuffer stringBuffer = new StringBuffer();
				String lineBuffer;
				while ((lineBuffer = bufReader.readLine()) != null) {
					stringBuffer.append(lineBuffer).append("\n");
				}
				String result = stringBuffer.toString();
				Log.e(TAG, result);

				// get result from json file
				JSONObject jsonObject = new JSONObject(result);
				JSONObject result2 = jsonObject.getJSONObject("result");
				JSONObject location = result2.getJSONObject("location");
				String lat = location.getString("y");
				String lon = location.getString("x");
				// The locator returns y as latitude and x as longitude, both as strings.
				resultLocation = new DrametiaLocation(Double.parseDouble(lat), Double.parseDouble(lon));

			} catch (Exception e) {
				Log.e(TAG, "Error while finding location", e);
			} finally {
				if (bufReader != null) {
					try {
						bufReader.close();
					} catch (IOException e) {
						Log.e(TAG, "Error while closing reader", e);
					}
				}
			}
		}
		// This is null when offline, when no match is found, or on any failure.
		return resultLocation;
	}

	@Override
	public Route findRoute(double startLat, double startLon, double endLat, double endLon,
			Context context) {
		ApplicationGlobalData data = (ApplicationGlobalData) context;
		Route result = null;
		// first of all check if there is online network connection to be able
		// to get routes.
		if (TaxiUtils.isNetworkConnected(data)) {
			BufferedReader bufReader = null;
			try {
				StringBuilder requestString = new StringBuilder(
						POCConstants.OCTOPUS_URL + "/octopuswebadaptor/arcgis/rest/services/Publish/AzeMap/NAServer/Route/solve?");

				requestString.append("stops=");
				// The stops JSON is written with quotes and brackets already percent-encoded (%22,
				// %7B %7D, %5B %5D) rather than run through URLEncoder. Each stop carries x as
				// longitude and y as latitude, in WGS84 (wkid 4326).
				requestString
						.append(
								"%7B%22type%22:%22features%22,%22features%22:%5B%7B%22geometry%22:%7B%22x%22:")
						.append(startLon).append(",%22y%22:")
						.append(startLat).append(",%22spatialReference%22:%7B%22wkid%22:4326%7D%7D%7D,")
						.append("%7B%22geometry%22:%7B%22x%22:")
						.append(endLon).append(",%22y%22:")
						.append(endLat).append(",%22spatialReference%22:%7B%22wkid%22:4326%7D%7D%7D%5D,%22doNotLocateOnRestrictedElements%22:true%7D");
				// language
				requestString.append("&langCode=").append("az");

				// outSR=4326 returns path points as degrees, and esriNAUMeters makes totalLength
				// below a value in metres.
				requestString.append("&outSR=4326&f=json&returnDirections=true&returnRoutes=true&returnStops=false&returnBarriers=false&returnPolygonBarriers=false&returnPolylineBarriers=false&outputLines=esriNAOutputLineTrueShape&directionsLengthUnits=esriNAUMeters&token="
						+ TOKEN);

				String url = requestString.toString();
				// the token is kept out of the log
				Log.e(TAG, url.replace(TOKEN, "***"));
				URL googleMapUrl = new URL(url);
				URLConnection urlConn = googleMapUrl.openConnection();
				bufReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()), 1024 * 16);
				StringBuffer stringBuffer = new StringBuffer();
				String lineBuffer;
				while ((lineBuffer = bufReader.readLine()) != null) {
					stringBuffer.append(lineBuffer).append("\n");
				}
				String res = stringBuffer.toString();
				Log.e(TAG, res);

				// we get the result format from json file
				JSONObject jsonObject = new JSONObject(res);
				JSONObject routes = jsonObject.getJSONObject("routes");
				JSONArray jsonArray = routes.getJSONArray("features");
				// With no route features, the result stays null.
				if (jsonArray.length() > 0) {
					result = new Route();
					// first we get the route feature
					JSONObject jo = jsonArray.getJSONObject(0);
					// then we get the paths
					JSONArray paths = jo.getJSONObject("geometry").getJSONArray("paths");
					// we get paths from json file
					if (paths.length() > 0) {
						// paths contain locations
						JSONArray pathsArray = paths.getJSONArray(0);
						// which we add to result locations
						for (int i = 0; i < pathsArray.length(); i++) {
							// Each path point is an [x, y] pair, so index 0 is longitude and index
							// 1 is latitude.
							JSONArray ar = pathsArray.getJSONArray(i);
							double lon = ar.getDouble(0);
							double lat = ar.getDouble(1);
							result.getPoints().add(new DrametiaLocation(lat, lon));
						}
					}

					List<DrametiaLocation> points = result.getPoints();
					// Start and end are copies of the first and last path points; an empty path
					// leaves them unset.
					if (points.size() > 0) {
						// at the first location is the start point we also add it to the result
						DrametiaLocation start = points.get(0);
						result.setStart(new DrametiaLocation(start.getLatitude(), start.getLongitude()));

						// at the last location is the end point we also add it to the result
						DrametiaLocation end = points.get(points.size() - 1);
						result.setEnd(new DrametiaLocation(end.getLatitude(), end.getLongitude()));
					}
					
					// we need to get the duration and distance information
					JSONArray array = jsonObject.getJSONArray("directions");
					// A missing "directions" key throws and the whole route becomes null. An empty
					// array returns the route without duration or distance.
					if (array.length()>0)
					{
						// in the first element we can get the duration value
						JSONObject object = array.getJSONObject(0);
						JSONObject summary = object.getJSONObject("summary");
						// duration value
						int duration = (int)summary.getDouble("totalTime");
						// set it to the result
						result.setDuration(duration);
						// duration text
						result.setDurationText(duration+" "+data.getString(R.string.minute));
						
						// distance value
						double distance = TaxiUtils.formatNumber(summary.getDouble("totalLength"));
						// The distance is stored in metres. The text is in kilometres, so 2500
						// metres gives 2.5 before formatting.
						result.setDistance(distance);
						
						// distance text
						result.setDistanceText(String.valueOf(TaxiUtils.formatNumber(distance/1000)));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while finding route", e);
				// a partly built route is not returned
				result = null;
			} finally {
				if (bufReader != null) {
					try {
						bufReader.close();
					} catch (IOException e) {
						Log.e(TAG, "Error while closing reader", e);
					}
				}
			}
		}
		return result;
	}

	@Override
	public String findDetailedNameOfTheLocation(double latitude, double longitude, Context context) {
		// The detailed name is the same reverse-geocode result as the plain name.
		return findNameOfTheLocation(latitude, longitude, context);
	}

	@Override
	public ArrayList<String> findAutocompleteLocations(String input, Context context) {
		ArrayList<String> resultList = null;

		BufferedReader reader = null;

		StringBuilder jsonResults = new StringBuilder();
		// Unlike the other lookups, no connectivity check is made. An unreachable service ends in
		// the catch below and returns null.
		try {
			
			StringBuilder urlStringBuilder = new StringBuilder(
					POCConstants.OCTOPUS_URL + "/octopuswebadaptor/autocomplete/streetorpoi/");
			
			urlStringBuilder.append("?&token="+ TOKEN);

			urlStringBuilder.append("&input=" + URLEncoder.encode(input, "UTF-8"));
			urlStringBuilder.append("&lang=az");
			// the token is kept out of the log
			Log.e(TAG,"Url string: "+urlStringBuilder.toString().replace(TOKEN, "***"));

			URL googleMapUrl = new URL(urlStringBuilder.toString());
			URLConnection urlConn = googleMapUrl.openConnection();
			reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()), 1024 * 16);
			String line;
			while ((line = reader.readLine()) != null) {
				jsonResults.append(line).append("\n");
			}
			Log.e(TAG,"Url result: "+jsonResults.toString());
		} catch (Exception e) {
			Log.e(TAG, "Error connecting to places API", e);
			return resultList;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing reader", e);
				}
			}
		}

		// A missing "candidates" array leaves the result null. A failure partway through returns
		// the entries read so far.
		try {
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			if (jsonObj != null) {

				JSONArray predsJsonArray = jsonObj.getJSONArray("candidates");

				resultList = new ArrayList<String>(predsJsonArray.length());
				for (int i = 0; i < predsJsonArray.length(); i++) {
					resultList.add(predsJsonArray.getString(i));
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Cannot process JSON place results", e);
		}
		return resultList;
	}
}
