/*
 * Declares location lookups: autocomplete from text input, reverse lookups from coordinates to a
 * name, detailed name or country, forward lookup from a name to a location, and a route between
 * two points. Every call takes an Android Context.
 */
package com.drametia.taxibu.common.communication;

import android.content.Context;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;

import java.util.ArrayList;

/**
 * Location service operations interface.
 * 
 */

public interface LocationServiceInterface {
	
	ArrayList<String> findAutocompleteLocations(String input, Context context);

	String findNameOfTheLocation(double latitude, double longitude, Context context);
	
	String findDetailedNameOfTheLocation(double latitude, double longitude, Context context);

	String findCountryOfTheLocation(double latitude, double longitude, Context context);
	
	Route findRoute(double startLatitude, double startLongitude, double endLatitude, double endLongitude, Context context);

	DrametiaLocation findLocationOfTheName(String name, Context context);

}
