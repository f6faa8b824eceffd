// Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is the
// stand-in map; getMap() gives the map once the view is made.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext());
		} else if (map.view.getParent() != null) {
			((ViewGroup) map.view.getParent()).removeView(map.view);
		}
		return map.view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
