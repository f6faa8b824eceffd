// Stand-in for Google Play services' maps UiSettings: whether touch gestures move the map. The
// stand-in shows no compass or zoom buttons, so those settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean gesturesEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
