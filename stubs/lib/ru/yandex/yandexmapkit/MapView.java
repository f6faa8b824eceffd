// Stand-in for the Yandex map kit's MapView: a plain renderer that draws no tiles, only its
// overlays' items; a tap on an item with a balloon shows the balloon, a move pans the map.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Panning follows one pointer once it has moved past the touch slop, re-centring so the spot under
 * the finger stays under it. Listeners hear nothing mid-pan, only a scroll end on release. A
 * release without such movement is a tap, tested against items from the topmost overlay down.
 */
public class MapView extends View {
	private final MapController mapController = new MapController(this);
	private float downX, downY, lastX, lastY;
	private boolean moved;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getMapController() {
		return mapController;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : mapController.getOverlayManager().overlays) {
			for (OverlayItem item : overlay.prepareDraw()) {
				overlay.getIRender().draw(canvas, item);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (moved || Math.hypot(x - downX, y - downY) >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				moved = true;
				GeoPoint center = mapController.getGeoPoint(new ScreenPoint(getWidth() / 2f + lastX - x, getHeight() / 2f + lastY - y));
				mapController.scrollTo(center);
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (moved) {
				mapController.changed(MapEvent.MSG_SCROLL_END);
			} else {
				tap(x, y);
			}
			return true;
		default:
			return true;
		}
	}

	/** Shows the balloon of the topmost item with one near the tap. */
	private void tap(float x, float y) {
		float reach = 24 * getResources().getDisplayMetrics().density;
		List<Overlay> overlays = mapController.getOverlayManager().overlays;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			List<OverlayItem> items = overlays.get(i).prepareDraw();
			for (int j = items.size() - 1; j >= 0; j--) {
				OverlayItem item = items.get(j);
				ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
				if (item.getBalloonItem() != null && Math.abs(x - p.getX()) <= reach
						&& Math.abs(y - p.getY() + item.getOffsetY()) <= reach) {
					item.getBalloonItem().setVisible(true);
					return;
				}
			}
		}
	}
}
