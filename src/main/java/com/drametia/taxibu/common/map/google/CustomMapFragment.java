/*
 * Takes the map view that SupportMapFragment creates, puts it inside a MapWrapperLayout and
 * returns the wrapper as the fragment's view, so the wrapper's pin is drawn over the map. Callers
 * reach the wrapper through getMapWrapperLayout to set the pin.
 */
package com.drametia.taxibu.common.map.google;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment GoogleMapView wraps. Its view is the map inside a MapWrapperLayout, which shows
 * the floating pick-up or end-point pin over the map's centre.
 */
public class CustomMapFragment extends SupportMapFragment {

	private MapWrapperLayout mapWrapperLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		// A new wrapper is made on each onCreateView, so a reference kept from an earlier view
		// stops showing anything once the view is rebuilt.
		mapWrapperLayout = new MapWrapperLayout(inflater.getContext());
		mapWrapperLayout.addView(mapView);
		return mapWrapperLayout;
	}

	/**
	 * Null until the fragment's view is made.
	 */
	public MapWrapperLayout getMapWrapperLayout() {
		return mapWrapperLayout;
	}
}
