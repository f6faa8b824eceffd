// Stand-in for the Yandex map kit's OverlayItem: a point with an image and, if set, a balloon shown when it is tapped.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
	private GeoPoint geoPoint;
	private final Drawable drawable;
	private int offsetY;
	private BalloonItem balloonItem;

	public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
		this.geoPoint = geoPoint;
		this.drawable = drawable;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	/** The image is drawn this many pixels above its point. */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setBalloonItem(BalloonItem balloonItem) {
		this.balloonItem = balloonItem;
	}

	public BalloonItem getBalloonItem() {
		return balloonItem;
	}
}
