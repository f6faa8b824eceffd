/*
 * Resolves coordinates to a country code or a place name, a place name to coordinates, two points
 * to a driving route, and partial text to address suggestions, by calling the Yandex geocoder and
 * suggest services and a directions service. Every method follows the same path: build a GET URL,
 * read the whole response into one string, parse it as JSON and take only the first result. Any
 * exception inside the try is logged and turns into an empty string or null, and the reader is
 * closed in finally. The class holds no mutable state, so instances can be shared.
 */
package com.drametia.taxibu.common.communication;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLocationListener;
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

public class LocationServicesYandex implements LocationServiceInterface {


    public static final String TAG = "LocationServices";


    /**
     * Sent only by findRoute, and masked as "key=***" before that URL is logged.
     */
    public static final String GOOGLE_MAP_KEY = POCConstants.GOOGLE_MAP_API_KEY;


    /**
     * Returns the country code of the first district-level feature at the point, or "" when
     * offline, when there is no feature or when any request or parsing step fails.
     */
    @Override
    public String findCountryOfTheLocation(double latitude, double longitude, Context context) {

        String locationName = "";

        BufferedReader reader = null;
        // The cast sits outside the try, so a Context that is not an ApplicationGlobalData throws
        // to the caller instead of yielding "".
        if (!TaxiUtils.isNetworkConnected((ApplicationGlobalData) context)) {
            return locationName;
        }

        try {
            ApplicationGlobalData appContext = (ApplicationGlobalData) context;


            // Yandex geocoder expects "longitude,latitude"
            StringBuilder sbUrl = new StringBuilder(POCConstants.YANDEX_GEOCODER_URL + "/1.x/?geocode=");
            // For latitude 55.75 and longitude 37.61 this appends "37.61,55.75", which is the
            // reverse of the method's parameter order.
            sbUrl.append(longitude).append(",").append(latitude);

            sbUrl.append("&lang=" + appContext.getLanguage());
            // results=1 limits featureMember to at most one entry, which is why only index 0 is
            // read below.
            sbUrl.append("&format=json&kind=district&results=1");

            String url = sbUrl.toString();
            Log.e(TAG, url);
            URL mUrl = new URL(url);
            URLConnection tc = mUrl.openConnection();
            // The reader uses a 16384-character buffer; the whole body is still read line by line
            // into memory before parsing.
            reader = new BufferedReader(new InputStreamReader(tc.getInputStream()), 16384);

            String line;
            StringBuffer tempSB = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                // Line breaks are put back between lines, which the JSON parser treats as
                // whitespace.
                tempSB.append(line).append("\n");
            }
            String tempStr = tempSB.toString();
            JSONObject json = new JSONObject(tempStr);
            JSONObject responceObject = json.getJSONObject("response");
            JSONObject geoObjectCollection = responceObject.getJSONObject("GeoObjectCollection");

            JSONArray featureArr = geoObjectCollection.getJSONArray("featureMember");
            // An empty featureMember array leaves locationName as "" without raising an error.
            if (featureArr.length() > 0) {
                JSONObject firstObj = featureArr.getJSONObject(0);
                JSONObject geoObject = firstObj.getJSONObject("GeoObject");
                JSONObject metaData = geoObject.getJSONObject("metaDataProperty");
                JSONObject geoCoderMetaData = metaData.getJSONObject("GeocoderMetaData");
                JSONObject addressDetails = geoCoderMetaData.getJSONObject("AddressDetails");
                JSONObject country = addressDetails.getJSONObject("Country");
                // Each nested getJSONObject throws JSONException if its key is absent; the catch
                // below logs it and "" is returned.
                locationName = country.getString("CountryNameCode");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while finding country", e);
        } finally {
            // Runs on success and on failure alike; a failed close is only logged and does not
            // change the returned value.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error while closing reader", ioe);
                }
            }
        }
        return locationName;
    }

    /**
     * Same request and flow as findCountryOfTheLocation, but asks for house-level features and
     * returns the first feature's "name", or "" when offline, when there are no results or on
     * failure.
     */
    @Override
    public String findNameOfTheLocation(double latitude, double longitude, Context context) {

        if (!TaxiUtils.isNetworkConnected((ApplicationGlobalData) context)) {
            return "";
        }
        String locationName = "";

        BufferedReader reader = null;
        try {
            ApplicationGlobalData appContext = (ApplicationGlobalData) context;

            StringBuilder sbUrl = new StringBuilder(POCConstants.YANDEX_GEOCODER_URL + "/1.x/?geocode=");
            sbUrl.append(longitude).append(",").append(latitude);

            sbUrl.append("&lang=" + appContext.getLanguage());

            sbUrl.append("&format=json&kind=house&results=1");

            String url = sbUrl.toString();
            Log.e(TAG, url);
            URL mUrl = new URL(url);
            URLConnection tc = mUrl.openConnection();
            reader = new BufferedReader(new InputStreamReader(tc.getInputStream()), 16384);


            String line;
            StringBuffer tempSB = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                tempSB.append(line).append("\n");
            }
            String tempStr = tempSB.toString();
            // Logs the full response body.
            Log.e(TAG, tempStr);
            JSONObject json = new JSONObject(tempStr);
            JSONObject responceObject = json.getJSONObject("response");
            JSONObject geoObjectCollection = responceObject.getJSONObject("GeoObjectCollection");

            JSONArray featureArr = geoObjectCollection.getJSONArray("featureMember");
            if (featureArr.length() > 0) {
                JSONObject firstObj = featureArr.getJSONObject(0);
                JSONObject geoObject = firstObj.getJSONObject("GeoObject");
                // Returns the short "name" of the feature, not its full address hierarchy.
                locationName = geoObject.getString("name");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while finding location", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error while closing reader", ioe);
                }
            }
        }
        return locationName;

    }

    /**
     * Gives exactly the same result as findNameOfTheLocation, including "" on failure.
     */
    @Override
    public String findDetailedNameOfTheLocation(double latitude, double longitude, Context context) {
        return findNameOfTheLocation(latitude, longitude, context);
    }


    /**
     * Forward-geocodes free text and returns the first match as a DrametiaLocation, or null when
     * offline, when nothing is found or on any failure.
     */
    @Override
    public DrametiaLocation findLocationOfTheName(String name, Context context) {
        if (!TaxiUtils.isNetworkConnected((ApplicationGlobalData) context)) {
            return null;
        }
        DrametiaLocation result = null;

        BufferedReader reader = null;
        try {
            StringBuilder sbUrl = new StringBuilder(POCConstants.YANDEX_GEOCODER_URL + "/1.x/?geocode=");
            // UTF-8 encoding lets spaces and non-ASCII place names travel safely in the query
            // string.
            sbUrl.append(URLEncoder.encode(name, "UTF-8"));
            sbUrl.append("&format=json&results=1");

            DrametiaLocation currentLocation = null;
            // Falls back to the fixed default coordinates when no last location is known, so the
            // search is always biased towards some area.
            Location gLocation = TaxiLocationListener.getInstance(context).getLastLocation();
            if (gLocation != null) {

                currentLocation = new DrametiaLocation(gLocation.getLatitude(),
                        gLocation.getLongitude());
            } else {
                currentLocation = new DrametiaLocation(POCConstants.DEFAULT_LAT, POCConstants.DEFAULT_LON);
            }
            if (currentLocation != null) {
                // Bias the search towards the current position
                sbUrl.append("&ll=").append(currentLocation.getLongitude());
                sbUrl.append(",").append(currentLocation.getLatitude());
                // ll is written longitude first, and spn sets a 0.01-degree span on both axes
                // around it.
                sbUrl.append("&spn=").append(0.01).append(",").append(0.01);
            }
            String url = sbUrl.toString();
            Log.e(TAG, url);
            URL mUrl = new URL(url);
            URLConnection tc = mUrl.openConnection();
            reader = new BufferedReader(new InputStreamReader(tc.getInputStream()), 16384);

            String line;
            StringBuffer tempSB = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                tempSB.append(line).append("\n");
            }

            String tempStr = tempSB.toString();
            Log.e(TAG, tempStr);
            JSONObject json = new JSONObject(tempStr);
            JSONObject responceObject = json.getJSONObject("response");
            JSONObject geoObjectCollection = responceObject.getJSONObject("GeoObjectCollection");

            JSONArray featureArr = geoObjectCollection.getJSONArray("featureMember");
            if (featureArr.length() > 0) {
                JSONObject firstObj = featureArr.getJSONObject(0);
                JSONObject geoObject = firstObj.getJSONObject("GeoObject");
                JSONObject point = geoObject.getJSONObject("Point");
                // "pos" holds "longitude latitude"
                String pos = point.getString("pos");
                // For pos "37.61 55.75" this gives strLng "37.61" and strLat "55.75".
                String[] latLangArr = pos.split(" ");
                String strLng = latLangArr[0];
                // A pos without a space throws ArrayIndexOutOfBoundsException, which the catch
                // logs, and the method returns null.
                String strLat = latLangArr[1];

                // DrametiaLocation takes latitude first, so the parsed values are swapped back from
                // the "pos" order here.
                result = new DrametiaLocation(Double.parseDouble(strLat),
                        Double.parseDouble(strLng));
            }

        } catch (Exception e) {
            Log.e(TAG, "Error while finding location", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error while closing reader", ioe);
                }
            }
        }
        return result;
    }

    /**
     * Requests directions between two points and fills a Route with bounds, distance, duration and
     * a polyline made from the first leg's start and each step's end, or returns null when
     * offline, when there are no routes or on failure.
     */
    @Override
    public Route findRoute(double startLat, double startLon, double endLat, double endLon, Context context) {

        if (!TaxiUtils.isNetworkConnected((ApplicationGlobalData) context)) {
            return null;
        }
        Route route = null;

        BufferedReader reader = null;
        try {
            ApplicationGlobalData appContext = (ApplicationGlobalData) context;

            StringBuilder sbUrl = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/directions/json?");
            // Unlike the geocoder URLs, origin and destination are written latitude first.
            sbUrl.append("origin=").append(startLat).append(",").append(startLon);
            sbUrl.append("&destination=").append(endLat).append(",").append(endLon);

            sbUrl.append("&language=" + appContext.getLanguage());

            sbUrl.append("&sensor=true&key=").append(GOOGLE_MAP_KEY);

            String url = sbUrl.toString();
            // The replace keeps the API key out of the log while the real URL still carries it.
            Log.e(TAG, url.replace("key=" + GOOGLE_MAP_KEY, "key=***"));
            URL mUrl = new URL(url);
            URLConnection tc = mUrl.openConnection();
            reader = new BufferedReader(new InputStreamReader(tc.getInputStream()), 16384);

            String line;
            StringBuffer tempSB = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                tempSB.append(line).append("\n");
            }

            String tempStr = tempSB.toString();
            JSONObject json = new JSONObject(tempStr);
            JSONArray routes = json.getJSONArray("routes");
            // The Route is created only when at least one route comes back; otherwise null is
            // returned.
            if (routes.length() > 0) {
                route = new Route();
                JSONObject firstRoute = routes.getJSONObject(0);
                JSONObject bounds = firstRoute.getJSONObject("bounds");
                JSONObject northeast = bounds.getJSONObject("northeast");
                // The northeast and southwest corners of the bounds are stored so a caller can fit
                // the whole route on screen.
                DrametiaLocation locationNE = new DrametiaLocation(northeast.getDouble("lat"), northeast.getDouble("lng"));
                route.setNorthEast(locationNE);
                JSONObject southwest = bounds.getJSONObject("southwest");
                DrametiaLocation locationSW = new DrametiaLocation(southwest.getDouble("lat"), southwest.getDouble("lng"));
                route.setSouthWest(locationSW);

                JSONArray legsArr = firstRoute.getJSONArray("legs");
                // Only the first leg is read; with no legs the Route keeps its bounds but gets no
                // points, distance, duration, start or end.
                if (legsArr.length() > 0) {
                    JSONObject firstLeg = legsArr.getJSONObject(0);
                    JSONObject distance = firstLeg.getJSONObject("distance");
                    // The response reports distance.value in meters and duration.value in seconds,
                    // and each has a display "text" beside it.
                    route.setDistance(distance.getInt("value"));
                    route.setDistanceText(distance.getString("text"));
                    JSONObject duration = firstLeg.getJSONObject("duration");
                    route.setDuration(duration.getInt("value"));
                    route.setDurationText(duration.getString("text"));

                    JSONObject startLocation = firstLeg.getJSONObject("start_location");
                    // The leg start goes in first, and each step then adds its end point, so a leg
                    // with 3 steps yields 4 points.
                    route.getPoints().add(new DrametiaLocation(startLocation.getDouble("lat"), startLocation.getDouble("lng")));

                    JSONArray stepArr = firstLeg.getJSONArray("steps");
                    for (int i = 0; i < stepArr.length(); i++) {
                        JSONObject currentStep = stepArr.getJSONObject(i);
                        JSONObject endLocation = currentStep.getJSONObject("end_location");
                        route.getPoints().add(new DrametiaLocation(endLocation.getDouble("lat"), endLocation.getDouble("lng")));
                    }
                }

                List<DrametiaLocation> points = route.getPoints();
                // Start and end are copied from the first and last points, so in the 4-point case
                // they are points 0 and 3.
                if (points.size() > 0) {
                    DrametiaLocation loc = points.get(0);
                    route.setStart(new DrametiaLocation(loc.getLatitude(), loc.getLongitude()));

                    loc = points.get(points.size() - 1);
                    route.setEnd(new DrametiaLocation(loc.getLatitude(), loc.getLongitude()));
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "Error while finding route", e);
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error while closing reader", ioe);
                }
            }
        }
        return route;
    }

    /**
     * Returns address suggestions for partial input, or null on any failure; unlike the other
     * methods it does not check connectivity first, and the cast sits inside the try, so a wrong
     * context also yields null.
     */
    @Override
    public ArrayList<String> findAutocompleteLocations(String input, Context context) {
        ArrayList<String> suggestions = null;

        BufferedReader reader = null;
        try {
            ApplicationGlobalData appContext = (ApplicationGlobalData) context;

            StringBuilder sbUrl = new StringBuilder(POCConstants.YANDEX_SUGGEST_URL + "/suggest-geo?");
            // The input is URL-encoded, and the following parameters ask for every search type
            // with full address paths.
            sbUrl.append("&part=").append(URLEncoder.encode(input, "UTF-8"));
            sbUrl.append("&lang=" + appContext.getLanguage());

            sbUrl.append("&search_type=all&fullpath=1&v=5");

            DrametiaLocation currentLocation = null;
            Location gLocation = TaxiLocationListener.getInstance(context).getLastLocation();
            if (gLocation != null) {
                currentLocation = new DrametiaLocation(gLocation.getLatitude(),
                        gLocation.getLongitude());
            } else {
                currentLocation = new DrametiaLocation(POCConstants.DEFAULT_LAT, POCConstants.DEFAULT_LON);
            }
            if (currentLocation != null) {
                // rspn=1 is sent alongside ll (longitude first) and a 0.01-degree spn; the same
                // last-location-or-default rule applies as in findLocationOfTheName.
                sbUrl.append("&rspn=1&ll=").append(currentLocation.getLongitude());
                sbUrl.append(",").append(currentLocation.getLatitude());
                sbUrl.append("&spn=").append(0.01).append(",").append(0.01);
            }

            String url = sbUrl.toString();
            Log.e(TAG, url);

            URL mUrl = new URL(url);
            URLConnection tc = mUrl.openConnection();
            reader = new BufferedReader(new InputStreamReader(tc.getInputStream()), 16384);
            String line;
            StringBuffer tempSB = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                tempSB.append(line).append("\n");
            }

            String tempStr = tempSB.toString();
            // Strip the JSONP callback wrapper, if present
            int i = tempStr.indexOf("(");
            // For a body such as "cb([...])" the index of "(" is 2, and substring(3, length - 1)
            // keeps only "[...]"; a body starting with "(" or lacking one is parsed as is.
            if (i > 0) {
                tempStr = tempStr.substring(i + 1, tempStr.length() - 1);
            }
            JSONArray arr = new JSONArray(tempStr);

            // The top-level array's element 1 must be an array of result arrays; a different shape
            // throws ClassCastException or JSONException, and null is returned.
            JSONArray results = (JSONArray) arr.get(1);
            suggestions = new ArrayList<String>(results.length());
            for (i = 0; i < results.length(); i++) {
                JSONArray curResult = (JSONArray) results.get(i);
                // Index 1 of each result array holds the address string that is returned to the
                // caller.
                String address = curResult.getString(1);
                suggestions.add(address);
            }

            // Logs the raw body, including any callback wrapper, only after parsing succeeds.
            Log.v(TAG, "Url result: " + tempSB.toString());

        } catch (Exception e) {
            Log.e(TAG, "Error connecting to places API", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error while closing reader", ioe);
                }
            }
        }
        // A successful response with no results gives an empty list, which differs from the null
        // returned on failure.
        return suggestions;

    }
}
