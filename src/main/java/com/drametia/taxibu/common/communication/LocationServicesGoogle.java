/*
 * Looks up places and routes over HTTP against the Maps web APIs: reverse geocoding to a country
 * code, a street name or a full address, forward geocoding of a name, driving directions, and
 * place autocomplete. Each method casts the context to ApplicationGlobalData for connectivity and
 * language, builds a query URL ending in the API key, reads the whole response into a buffer,
 * parses it with org.json and mostly uses only the first result. Request and parse failures are
 * logged and turned into an empty string or null rather than thrown. The class holds no instance
 * state, and every call is a blocking network read.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless: it keeps only constants, so every lookup builds its own request and reader.
 */
public class LocationServicesGoogle implements LocationServiceInterface{
	
	/**
	 * Appended as the last query parameter of every request URL; hideKey only masks it when it
	 * appears exactly as "key=" followed by this value.
	 */
	public static final String GOOGLE_MAP_KEY = POCConstants.GOOGLE_MAP_API_KEY;
	public static final String TAG = "LocationServices";
	
	// Masks the API key so it does not end up in the log output
	private static String hideKey(String urlString) {
		// Replaces the literal text, so "...&sensor=true&key=<key>" is logged as
		// "...&sensor=true&key=***".
		return urlString.replace("key=" + GOOGLE_MAP_KEY, "key=***");
	}
	
	@Override
	public String findCountryOfTheLocation(final double latitude, final double longitude, Context appContext) {
		
		String result = "";
		
		// The cast sits outside the try block, so a context that is not ApplicationGlobalData
		// throws ClassCastException to the caller instead of yielding an empty result.
		ApplicationGlobalData appGlobalData = (ApplicationGlobalData) appContext;
		// When offline, no request is made and the empty string is returned.
		if (!TaxiUtils.isNetworkConnected(appGlobalData)) {
			return result;
		}
		
		BufferedReader reader = null;
		StringBuffer geoCoderJsonContent;
		
		try {
			
			geoCoderJsonContent = new StringBuffer();		
			
			// StringBuilder.append(double) uses Double.toString, so the decimal separator is
			// always '.', giving for example "latlng=52.5,13.4" whatever the device locale.
			StringBuilder sb = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/geocode/json?latlng=");
	        sb.append(latitude);
	        sb.append(',');
	        sb.append(longitude);
	        
	        sb.append("&language=" + appGlobalData.getLanguage());
        
	        // Restricts the response to street-number addresses; a point with no such address
	        // yields an empty "results" array and so an empty result.
	        sb.append("&result_type=street_number");				
	        sb.append("&sensor=true&key=");
	        sb.append(GOOGLE_MAP_KEY);
			
			String urlString = sb.toString();			
			Log.e(TAG, hideKey(urlString));					
			
			URL url = new URL(urlString);
			URLConnection uconn = url.openConnection();
			// Reads with a 16384-character buffer; the whole body is collected before any parsing
			// starts.
			reader = new BufferedReader(new InputStreamReader(uconn
					.getInputStream()), 16384);
			
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	geoCoderJsonContent.append(line).append("\n");
	        }

	        JSONObject jsonResult = new JSONObject( geoCoderJsonContent.toString() );
	        
            // getJSONArray throws when "results" is absent; the catch below then leaves the result
            // as the empty string.
            JSONArray jsonArray = jsonResult.getJSONArray("results");
            if (jsonArray.length() > 0) {
            			           		            
            	JSONObject jsonObj = jsonArray.getJSONObject(0);
	        		    			            	
	        	JSONArray addressComponentsJsonArray = jsonObj.getJSONArray("address_components");   
	        		
	        	for(int i=0; i < addressComponentsJsonArray.length(); i++) {
	        		JSONObject locationJsonObj = (JSONObject)addressComponentsJsonArray.get(i);
	        		// getString on a JSON array returns its text form, such as
	        		// ["country","political"], so contains does a substring test on that text, not
	        		// an element match.
	        		String typesJsonArray = locationJsonObj.getString("types");
	        		if (typesJsonArray.contains("country")) {
	        			// Upper-casing with Locale.US keeps the code stable on devices whose
	        			// locale has special case rules for i, for example "de" becomes "DE".
	        			result = locationJsonObj.getString("short_name").toUpperCase(Locale.US);
	        			break;
	        		}
	        	}
	        	            
            }
			
		} catch (Exception ex) {
			Log.e(TAG, "Error while finding country", ex);		
		} finally {
			// The reader is closed on every path once opened; a failing close is only logged and
			// does not change the returned value.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing reader", e);
				}
			}
		}
		return result;
	}

	@Override
	public String findNameOfTheLocation(final double latitude, final double longitude, Context appContext) {
		
		// Stays empty when offline, when nothing is found, or on any error.
		String result = "";
		
		ApplicationGlobalData appGlobalData = (ApplicationGlobalData) appContext;
		
		if (!TaxiUtils.isNetworkConnected(appGlobalData)) {
			return result;
		}
		
		BufferedReader reader = null;
		StringBuffer geoCoderJsonContent;
		
		try {
			
			geoCoderJsonContent = new StringBuffer();		
			
			StringBuilder sb = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/geocode/json?latlng=");
	        sb.append(latitude);
	        sb.append(',');
	        sb.append(longitude);
	        
	        sb.append("&language=" + appGlobalData.getLanguage());
        
	        sb.append("&result_type=street_number");			
	        sb.append("&sensor=true&key=");
	        sb.append(GOOGLE_MAP_KEY);
			
			String urlString = sb.toString();
			Log.e(TAG, hideKey(urlString));
			
			
			URL url = new URL(urlString);
			URLConnection uconn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(uconn
					.getInputStream()), 16384);
			
			
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	geoCoderJsonContent.append(line).append("\n");
	        }

	        JSONObject jsonResult = new JSONObject(geoCoderJsonContent.toString());
	        
            JSONArray jsonArray = jsonResult.getJSONArray("results");
            if (jsonArray.length() > 0) {
                		
               	JSONObject jsonObj = jsonArray.getJSONObject(0);
		        		    			            	
		        	JSONArray addressComponentsJsonArray = jsonObj.getJSONArray("address_components");   

		        	// The loop has no break, so when several components match a type, the last one
		        	// wins for each of the two values.
		        	String streetName = "";
		        	String streetNr = null;
		        	for(int i=0; i < addressComponentsJsonArray.length(); i++) {
		        		JSONObject locationJsonObj = (JSONObject)addressComponentsJsonArray.get(i);
		        		
		        		String typesJsonArray = locationJsonObj.getString("types");
		    			// Checked before street_number, so a component whose types contain both
		    			// strings counts only as the street name.
		    			if (typesJsonArray.contains("route")) {				
		    				streetName = locationJsonObj.getString("long_name");
		    			}
		    			else if (typesJsonArray.contains("street_number")) {
		    				streetNr = locationJsonObj.getString("long_name");
		    			}	        		
		        	}

		        	// Joins the two values, for example "Main Street" and "12" become "Main
		        	// Street, 12"; with no route component but a number the result starts with a
		        	// comma, as in ", 12".
		        	result = streetName;
		        	Log.e(TAG, result+" "+streetNr);
		        	if (streetNr != null) {
		        		result += ", " +streetNr;
		        	}
		           	            
            }
			
		} catch (Exception ex) {
			Log.e(TAG, "Error while finding location", ex);		
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing reader", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike the other reverse lookups, no result_type filter is sent, so the first result may be
	 * of any kind and its formatted_address is returned as is.
	 */
	@Override
	public String findDetailedNameOfTheLocation(final double latitude, final double longitude, Context appContext) {
		
		String result = "";
		
		ApplicationGlobalData appGlobalData = (ApplicationGlobalData) appContext;
		
		if (!TaxiUtils.isNetworkConnected(appGlobalData)) {
			return result;
		}
		
		BufferedReader reader = null;
		StringBuffer geoCoderJsonContent;
		
		try {
			
			geoCoderJsonContent = new StringBuffer();		
			
			StringBuilder sb = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/geocode/json?latlng=");
	        sb.append(latitude);
	        sb.append(',');
	        sb.append(longitude);
	        
	        sb.append("&language=" + appGlobalData.getLanguage());
        
	        sb.append("&sensor=true&key=");
	        sb.append(GOOGLE_MAP_KEY);
			
			// This URL is not logged, unlike those of the country and street lookups.
			String urlString = sb.toString();					
			
			URL url = new URL(urlString);
			URLConnection uconn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(uconn
					.getInputStream()), 16384);
			
			
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	geoCoderJsonContent.append(line).append("\n");
	        }

	        JSONObject jsonResult = new JSONObject(geoCoderJsonContent.toString());
	        
            JSONArray jsonArray = jsonResult.getJSONArray("results");
            if (jsonArray.length() > 0) {
                		
                result = jsonArray.getJSONObject(0).getString("formatted_address");
	            
            }
			
		} catch (Exception ex) {
			Log.e(TAG, "Error while finding location", ex);		
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing reader", e);
				}
			}
		}
		return result;
	}

	
	@Override
	public DrametiaLocation findLocationOfTheName(String name, Context appContext) {
		
		// Stays null when offline, when no result matches, or when the request or parsing fails.
		DrametiaLocation result = null;
		
		ApplicationGlobalData appGlobalData = (ApplicationGlobalData) appContext;
		
		if (!TaxiUtils.isNetworkConnected(appGlobalData)) {
			return result;
		}
		
		BufferedReader reader = null;		
		
		StringBuffer geoCoderJsonContent;
		
		try {
			
			geoCoderJsonContent = new StringBuffer();		
			
			StringBuilder sb = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/geocode/json?address=");
	        // URL-encodes the free text as UTF-8, so spaces become '+' and reserved characters
	        // such as '&' cannot break the query.
	        sb.append(URLEncoder.encode(name, "UTF-8"));
	        
	        DrametiaLocation latLng = null;	        
	        // The search is centred on the last known device position, falling back to the default
	        // coordinates when no fix is available yet.
	        Location userLocation = TaxiLocationListener.getInstance(appContext).getLastLocation();
	        if (userLocation != null) {
	        	latLng = new DrametiaLocation(userLocation.getLatitude(), userLocation.getLongitude());
	        } else {
	        	latLng = new DrametiaLocation(POCConstants.DEFAULT_LAT, POCConstants.DEFAULT_LON);
	        }
			
			if (latLng != null) {
		        // Builds a box of 0.1 degrees in each direction, southwest corner first and
		        // northeast second, joined by %7C (an encoded '|'); a centre of 48.0,11.0 gives
		        // roughly bounds=47.9,10.9%7C48.1,11.1, which biases rather than limits the
		        // matches.
		        sb.append("&bounds=" + (latLng.getLatitude()-0.1) + "," + (latLng.getLongitude()-0.1));
		        sb.append("%7C" + (latLng.getLatitude()+0.1) + "," + (latLng.getLongitude()+0.1));
			}			
	        
	        sb.append("&sensor=true&key=");
	        sb.append(GOOGLE_MAP_KEY);
			
			String urlString = sb.toString();					
			
			URL url = new URL(urlString);
			URLConnection uconn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(uconn
					.getInputStream()), 16384);
			
			
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	geoCoderJsonContent.append(line).append("\n");
	        }

	        JSONObject jsonResult = new JSONObject(geoCoderJsonContent.toString());
	        
            JSONArray jsonArray = jsonResult.getJSONArray("results");
            if (jsonArray.length() > 0) {
                		            	
            	JSONObject jsonObj = jsonArray.getJSONObject(0);
            	JSONObject geometryObj = jsonObj.getJSONObject("geometry");
	        	JSONObject locationObj = geometryObj.getJSONObject("location");
			    // getString returns the numeric value as text, which parseDouble turns back into a
			    // double; a missing key throws and is caught below.
			    String lat = locationObj.getString("lat");
			    String lng = locationObj.getString("lng");
			    
			    result = new DrametiaLocation(Double.parseDouble(lat), Double.parseDouble(lng));	            
			           	            
            }
			
		} catch (Exception ex) {
			Log.e(TAG, "Error while finding location", ex);		
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing reader", e);
				}
			}
		}
		return result;
	}

	@Override
	public Route findRoute(final double latitudeA, final double longitudeA, final double latitudeB,
			final double longitudeB, Context appContext) {
		
		// Stays null when offline, when no route is found, or when any step of the request or
		// parsing fails.
		Route route = null;		
		ApplicationGlobalData appGlobalData = (ApplicationGlobalData) appContext;
		
		if (!TaxiUtils.isNetworkConnected(appGlobalData)) {
			return route;
		}
		
		BufferedReader reader = null;		
		StringBuffer geoCoderJsonContent;
		
		try {
			
			geoCoderJsonContent = new StringBuffer();		
			
			StringBuilder sb = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/directions/json?origin=");
	        sb.append(latitudeA);
	        sb.append(',');
	        sb.append(longitudeA);
	        sb.append("&destination=");
	        sb.append(latitudeB);
	        sb.append(',');
	        sb.append(longitudeB);
	        
	        sb.append("&language=" + appGlobalData.getLanguage());
        
	        sb.append("&sensor=true&key=");
	        sb.append(GOOGLE_MAP_KEY);

			String urlString = sb.toString();			
			Log.e(TAG, hideKey(urlString));
					
			
			URL url = new URL(urlString);
			URLConnection uconn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(uconn
					.getInputStream()), 16384);
			
			
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	geoCoderJsonContent.append(line).append("\n");	        	
	        }

	        JSONObject jsonResult = new JSONObject(geoCoderJsonContent.toString());
	        
            // Only the first route is used, and a Route object exists as soon as one is present,
            // so it may carry bounds but no points when "legs" is empty.
            JSONArray jsonArrayRoutes = jsonResult.getJSONArray("routes");
            if (jsonArrayRoutes.length() > 0) {
            		
            	route = new Route();            		            	
            	            	
            	JSONObject jsonObjRoutes_0 = jsonArrayRoutes.getJSONObject(0);
            	
            	JSONObject jsonObjBounds = jsonObjRoutes_0.getJSONObject("bounds");
            	
            	JSONObject jsonObjNorthEast = jsonObjBounds.getJSONObject("northeast");
            	DrametiaLocation northEast = new DrametiaLocation(jsonObjNorthEast.getDouble("lat"), jsonObjNorthEast.getDouble("lng"));
            	route.setNorthEast(northEast);
            	
            	JSONObject jsonObjSouthWest = jsonObjBounds.getJSONObject("southwest");
            	DrametiaLocation southWest = new DrametiaLocation(jsonObjSouthWest.getDouble("lat"), jsonObjSouthWest.getDouble("lng"));
            	route.setSouthWest(southWest);	            	
            		
            	
            	// The request sets no waypoints, so only the first leg is read for distance,
            	// duration and points.
            	JSONArray jsonArrayLegs = jsonObjRoutes_0.getJSONArray("legs");
            	if (jsonArrayLegs.length() > 0) {
            	
	            	JSONObject jsonObjLegs_0 = jsonArrayLegs.getJSONObject(0);
	            		            	
	            	JSONObject jsonObjDistance = jsonObjLegs_0.getJSONObject("distance");
	            	// Stores the numeric values (metres and seconds in the directions response)
	            	// next to the localized display texts from the same objects.
	            	route.setDistance(jsonObjDistance.getInt("value"));
	            	route.setDistanceText(jsonObjDistance.getString("text"));
	            	
	            	JSONObject jsonObjDuration = jsonObjLegs_0.getJSONObject("duration");
	            	route.setDuration(jsonObjDuration.getInt("value"));
	            	route.setDurationText(jsonObjDuration.getString("text"));
	            		            	
	            	//Route points
	            	JSONObject jsonObjStartLocation = jsonObjLegs_0.getJSONObject("start_location");	            						            	
	            	// Points are the leg start followed by each step's end, so a leg with 3 steps
	            	// gives 4 points; intermediate turns inside a step are not included.
	            	route.getPoints().add(new DrametiaLocation(jsonObjStartLocation.getDouble("lat"), jsonObjStartLocation.getDouble("lng")));

	            	
	            	JSONArray jsonArraySteps = jsonObjLegs_0.getJSONArray("steps");	            	
	    			for(int i=0; i < jsonArraySteps.length(); i++) {
	    					    			        		    			            	    			        	
	    			    JSONObject jsonObjSteps = jsonArraySteps.getJSONObject(i);
	    			    JSONObject jsonObjEndLocation = jsonObjSteps.getJSONObject("end_location");
	    			    route.getPoints().add(new DrametiaLocation(jsonObjEndLocation.getDouble("lat"), jsonObjEndLocation.getDouble("lng")));
	    			}    			                		        			            	
            	}
            	
            	// Start and end are fresh copies of the first and last points, so changing them
            	// does not alter the list entries.
            	List<DrametiaLocation> points = route.getPoints();
            	if (points.size() > 0) {
            		route.setStart(new DrametiaLocation(points.get(0).getLatitude(), points.get(0).getLongitude()));
            		route.setEnd(new DrametiaLocation(points.get(points.size() - 1).getLatitude(), points.get(points.size() - 1).getLongitude()));
            	}
	    			                		        			            	
            	            	          	            
            }
			
		} catch (Exception ex) {
			Log.e(TAG, "Error while finding route", ex);
			// Any failure, even after the Route was partly filled, discards it so callers never
			// get half-parsed data.
			route = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing reader", e);
				}
			}
		}
		return route;
	}
	
	/**
	 * Unlike the other lookups, this one does no connectivity check first; a failed connection is
	 * handled by the first catch.
	 */
	@Override
	public ArrayList<String> findAutocompleteLocations(String query, Context appContext) {
		
		ApplicationGlobalData appGlobalData = (ApplicationGlobalData) appContext;
		// Null signals a failed request; an empty list means the service returned no predictions.
		ArrayList<String> resultList = null;

	    BufferedReader reader = null;
	    StringBuilder jsonResults = new StringBuilder();
	    try {
	        StringBuilder sb = new StringBuilder(POCConstants.MAPS_API_URL + "/maps/api/place/autocomplete/json");
	        sb.append("?sensor=false&key=" + GOOGLE_MAP_KEY);
	        // The user's text is URL-encoded as UTF-8 before being appended to the query.
	        sb.append("&input=" + URLEncoder.encode(query, "UTF-8"));
	        
	        sb.append("&language=" + appGlobalData.getLanguage());
	        
	        DrametiaLocation latLng = null;	        
	        // Biases predictions towards the last known position, or the default coordinates when
	        // none is known.
	        Location userLocation = TaxiLocationListener.getInstance(appContext).getLastLocation();
	        if (userLocation != null) {
	        	latLng = new DrametiaLocation(userLocation.getLatitude(), userLocation.getLongitude());
	        } else {
	        	latLng = new DrametiaLocation(POCConstants.DEFAULT_LAT, POCConstants.DEFAULT_LON);
	        }
	        
			if (latLng != null) {
		        sb.append("&location=" + latLng.getLatitude() + "," + latLng.getLongitude());
		        // Radius is in metres, so predictions are weighted to within about 10 km of that
		        // point.
		        sb.append("&radius=10000");
			}	        
	        
	        Log.v(TAG, "Url string: " + hideKey(sb.toString()));
	        
	        URL url = new URL(sb.toString());	        	        
	        URLConnection uconn = url.openConnection();
	        reader = new BufferedReader(new InputStreamReader(uconn
					.getInputStream()), 16384);
	        String line;
	        while ((line = reader.readLine()) != null) {	        	
	            jsonResults.append(line).append("\n");
	        }
	        
	        // Logs the full response body at verbose level.
	        Log.v(TAG, "Url result: " + jsonResults.toString());
	        
	    } catch (Exception e) {
	        Log.e(TAG, "Error connecting to places API", e);
	        // Returns null right away on request failure; the finally block still closes the
	        // reader before the method exits.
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

	    // Parsing is done in a separate try, so a bad response is logged here without discarding a
	    // successful connection's data silently.
	    try {
	        // Create a JSON object hierarchy from the results
	        JSONObject jsonObj = new JSONObject(jsonResults.toString());
	        if (jsonObj != null) {
	        	
	            // A response without "predictions" throws here, before resultList is assigned, so
	            // the method returns null.
	            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

	            // Extract the Place descriptions from the results	            
	            resultList = new ArrayList<String>(predsJsonArray.length());
	            // The list is created before the loop, so an entry lacking "description" stops the
	            // loop and returns the predictions collected up to that point.
	            for (int i = 0; i < predsJsonArray.length(); i++) {
	                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
	            }
	        }
	    } catch (Throwable tr) {
	       Log.e(TAG, "Cannot process JSON place results", tr);
	    }
	    
	    return resultList;
	}	
}
