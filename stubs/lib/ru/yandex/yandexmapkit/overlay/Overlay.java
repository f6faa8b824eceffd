// Stand-in for the Yandex map kit's Overlay: a layer of items the map draws, each through the
// layer's render (by default the item's image, centred on its point).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay {
	private final MapController mapController;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private IRender render = new IRender() {
		public void draw(Canvas canvas, OverlayItem item) {
			Drawable drawable = item.getDrawable();
			if (drawable != null) {
				ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
				int w = drawable.getIntrinsicWidth() / 2, h = drawable.getIntrinsicHeight() / 2;
				int x = (int) p.getX(), y = (int) p.getY() - item.getOffsetY();
				drawable.setBounds(x - w, y - h, x + w, y + h);
				drawable.draw(canvas);
			}
		}
	};

	public Overlay(MapController mapController) {
		this.mapController = mapController;
	}

	public void setIRender(IRender render) {
		this.render = render;
	}

	public IRender getIRender() {
		return render;
	}

	/** The items to draw now, in drawing order. */
	public List<OverlayItem> prepareDraw() {
		return new ArrayList<OverlayItem>(items);
	}

	public void addOverlayItem(OverlayItem item) {
		items.add(item);
		mapController.getMapView().invalidate();
	}

	public void removeOverlayItem(OverlayItem item) {
		items.remove(item);
		mapController.getMapView().invalidate();
	}
}
