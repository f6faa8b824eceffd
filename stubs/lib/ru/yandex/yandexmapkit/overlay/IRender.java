// Stand-in for the Yandex map kit's IRender: draws one item of an overlay.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

public interface IRender {
	void draw(Canvas canvas, OverlayItem item);
}
