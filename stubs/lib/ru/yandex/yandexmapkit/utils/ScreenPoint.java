// Stand-in for the Yandex map kit's ScreenPoint: a point on the map's view, in pixels.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
	private final float x;
	private final float y;

	public ScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
