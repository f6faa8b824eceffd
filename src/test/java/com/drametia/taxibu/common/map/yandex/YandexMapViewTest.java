/*
 * Drives YandexMapView with a route answer passed through setRouteString and checks both the
 * parsed Route and the lines the TaxiYandexMapComponent then draws. Drawing is seen by rendering
 * the component onto a canvas that records each path's bounds. This lets a route's place on screen
 * be compared with the controller's screen points for its ends. The second test checks that the
 * load event sets the loaded flag even with no listener.
 */
package com.drametia.taxibu.common.map.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.map.MapPolyline;
import com.drametia.taxibu.common.map.RouteCalculatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

@RunWith(TaxiTestRunner.class)
public class YandexMapViewTest {

	/** The bounds of each path the map draws. */
	private static List<RectF> drawnPaths(View view) {
		final List<RectF> paths = new ArrayList<RectF>();
		// Only the bounds handed to drawPath are kept; the pixels in the small bitmap are never
		// read.
		view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				paths.add(bounds);
			}
		});
		return paths;
	}

	@Test
	public void routeFromThePageIsDrawnOnTheMap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TaxiYandexMapComponent mapView = new TaxiYandexMapComponent(activity);
		activity.setContentView(mapView);
		// The looper is idled after the component becomes the content, so its layout has run
		// before points are turned into screen positions.
		shadowOf(Looper.getMainLooper()).idle();
		final YandexMapView map = new YandexMapView(activity.getApplicationContext(), mapView, new WebView(activity));
		final List<Route> routes = new ArrayList<Route>();
		map.addRouteCalculatedListener(new RouteCalculatedListener() {
			public void routeCalculated(Route route) {
				routes.add(route);
				// The listener both records the route and draws it, so the route is on the map
				// before the checks below.
				map.drawRoute(route);
			}
		});
		map.moveCamera(40.42, 49.90, 12);
		// the page's answer to createRoute: seconds, metres, two texts, then the points
		map.setRouteString("754.3|12500|12 min|12,5 km|40.40;49.85|40.43;49.90|40.45;49.95");
		Route route = routes.get(0);
		assertEquals(12500, route.getDistance(), 1e-9);
		// Only the number from the duration text is kept: "12 min" comes back as "12".
		assertEquals("12", route.getDurationText());
		assertEquals(3, route.getPoints().size());
		assertEquals(40.40, route.getStart().getLatitude(), 1e-9);
		assertEquals(49.95, route.getEnd().getLongitude(), 1e-9);
		List<RectF> paths = drawnPaths(mapView);
		assertEquals(1, paths.size());
		ScreenPoint start = mapView.getMapController().getScreenPoint(new GeoPoint(40.40, 49.85));
		ScreenPoint end = mapView.getMapController().getScreenPoint(new GeoPoint(40.45, 49.95));
		// The route runs north and east, so its start is at the path's left and bottom and its end
		// at its right and top, each within half a pixel.
		assertEquals(start.getX(), paths.get(0).left, 0.5);
		assertEquals(start.getY(), paths.get(0).bottom, 0.5);
		assertEquals(end.getX(), paths.get(0).right, 0.5);
		assertEquals(end.getY(), paths.get(0).top, 0.5);

		// the taxi's way to the passenger is drawn beside the route, and both go when removed
		MapPolyline taxiLine = map.drawTaxiPassengerRoute(route);
		MapPolyline line = map.drawRoute(route);
		// drawRoute has now run twice on the same route, yet only two paths are drawn: the taxi
		// line and one route line.
		assertEquals(2, drawnPaths(mapView).size());
		map.removeRoute(line);
		map.removeRoute(taxiLine);
		assertEquals(0, drawnPaths(mapView).size());
	}

	@Test
	public void mapIsLoadedOnceItsLoadEventFires() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		YandexMapView map = new YandexMapView(activity.getApplicationContext(), new TaxiYandexMapComponent(activity), new WebView(activity));
		// before anyone listens
		map.fireMapLoadedEvent();
		assertTrue(map.isLoaded());
	}
}
