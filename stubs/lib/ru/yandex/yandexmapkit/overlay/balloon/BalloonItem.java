// Stand-in for the Yandex map kit's BalloonItem: the balloon of an item, shown when the item is
// tapped; its listener hears it shown and hidden. Nothing is drawn for it.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
	private final GeoPoint geoPoint;
	private Drawable drawable;
	private OverlayItem overlayItem;
	private OnBalloonListener listener;
	private boolean visible;

	public BalloonItem(Context context, GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setOverlayItem(OverlayItem overlayItem) {
		this.overlayItem = overlayItem;
	}

	public void setOnBalloonListener(OnBalloonListener listener) {
		this.listener = listener;
	}

	public void setVisible(boolean visible) {
		boolean changed = this.visible != visible;
		this.visible = visible;
		if (changed && listener != null) {
			if (visible) {
				listener.onBalloonShow(this);
			} else {
				listener.onBalloonHide(this);
			}
		}
	}
}
