// Stand-in for the Yandex map kit's OverlayManager: the map's overlays, drawn in the order added,
// and the own-location layer (which this stand-in never draws).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
	final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MyLocation myLocation = new MyLocation();

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	public MyLocation getMyLocation() {
		return myLocation;
	}

	public static class MyLocation {
		private boolean enabled;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
