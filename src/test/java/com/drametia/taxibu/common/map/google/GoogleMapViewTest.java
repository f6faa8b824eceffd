/*
 * Puts a CustomMapFragment in a FragmentActivity, wraps it in a GoogleMapView and idles the main
 * looper so the map is ready. The tests then check where shapes land, tap selection, removal, zoom
 * to fit and route drawing. One ShapeSelectedListener appends to selected, and tap clears that
 * list, centres the camera on a shape and sends a down and an up at the view's middle. Route lines
 * are counted by drawing the map view onto a canvas that counts drawPath calls.
 */
package com.drametia.taxibu.common.map.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.taxibu.common.R;
import com.drametia.taxibu.common.map.MapBounds;
import com.drametia.taxibu.common.map.MapPolyline;
import com.drametia.taxibu.common.map.MapShape;
import com.drametia.taxibu.common.map.ShapeSelectedListener;
import com.google.android.gms.maps.model.LatLng;

import com.drametia.taxibu.TaxiTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(TaxiTestRunner.class)
public class GoogleMapViewTest {

	private GoogleMapView map;
	private final List<MapShape> selected = new ArrayList<MapShape>();

	@Before
	public void setUp() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CustomMapFragment fragment = new CustomMapFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit at once, so the fragment is attached before GoogleMapView is built on
		// it.
		activity.getSupportFragmentManager().executePendingTransactions();
		map = new GoogleMapView(activity.getApplicationContext(), fragment);
		// Idling the main looper lets the work the map posted run before any shape or camera call.
		shadowOf(Looper.getMainLooper()).idle();
		map.addShapeSelectedListener(new ShapeSelectedListener() {
			public void shapeSelected(MapShape shape) {
				selected.add(shape);
			}
		});
	}

	/** Centres the map on the shape, close in, and taps the centre; true if the shape was selected. */
	private boolean tap(MapShape shape) {
		selected.clear();
		map.moveCamera(shape.getPosition().getLatitude(), shape.getPosition().getLongitude(), 15);
		View view = map.getMapView();
		// The centre of the view is where moveCamera has just put the shape.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 10 ms after the down at the same point, so the pair is a tap on one spot.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		// True only for exactly one selection, and only if it is this shape; selecting a
		// neighbour, or two shapes, fails.
		return selected.size() == 1 && selected.get(0) == shape;
	}

	@Test
	public void shapesKeepTheirPositionsAndGoAwayWhenRemoved() {
		MapShape[] shapes = { map.createPassengerShape(40.40, 49.85), map.createEndPointShape(40.45, 49.95),
				map.createTaxiShape(40.38, 49.80, R.drawable.user_red, "994501112233") };
		double[][] places = { { 40.40, 49.85 }, { 40.45, 49.95 }, { 40.38, 49.80 } };
		for (int i = 0; i < shapes.length; i++) {
			assertEquals(places[i][0], shapes[i].getPosition().getLatitude(), 1e-9);
			assertEquals(places[i][1], shapes[i].getPosition().getLongitude(), 1e-9);
			assertTrue(tap(shapes[i]));
		}
		assertEquals("994501112233", shapes[2].getTitle());
		for (MapShape shape : shapes) {
			map.removeShape(shape);
			// After removal, a tap where the shape was must select nothing at all.
			assertTrue(!tap(shape) && selected.isEmpty());
		}
	}

	@Test
	public void mapIsMadeRightAfterItsFragmentIsCommitted() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CustomMapFragment fragment = new CustomMapFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Unlike setUp, neither executePendingTransactions nor a looper idle runs here, so the
		// view must already be shown right after commit.
		GoogleMapView committed = new GoogleMapView(activity.getApplicationContext(), fragment);
		assertTrue(committed.getMapView().isShown());
	}

	@Test
	public void zoomToShowAllShapesShowsPassengerAndEndPoint() {
		// The camera starts at 0, 0 and zoom 17, so bounds that hold both shapes can only come
		// from zoomToShowAllShapes.
		map.moveCamera(0, 0, 17);
		map.createPassengerShape(40.40, 49.85);
		map.createEndPointShape(40.45, 49.95);
		map.zoomToShowAllShapes();
		MapBounds bounds = map.getBounds();
		assertTrue(bounds.getLatSouth() <= 40.40 && bounds.getLatNorth() >= 40.45);
		assertTrue(bounds.getLonWest() <= 49.85 && bounds.getLonEast() >= 49.95);
		// The two shapes are 0.1 degree apart in longitude; keeping the width under one degree
		// shows the map is framed on them, not zoomed far out.
		assertTrue(bounds.getLonEast() - bounds.getLonWest() < 1);
	}

	private int drawnLines() {
		final int[] lines = { 0 };
		// A 10x10 bitmap is enough, since only the number of drawPath calls is counted, one for
		// each route line drawn.
		map.getMapView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				lines[0]++;
			}
		});
		return lines[0];
	}

	@Test
	public void routeIsDrawnUntilRemoved() {
		Route route = new Route();
		route.getPoints().add(new DrametiaLocation(40.40, 49.85));
		route.getPoints().add(new DrametiaLocation(40.43, 49.90));
		route.getPoints().add(new DrametiaLocation(40.45, 49.95));
		MapPolyline line = map.drawRoute(route);
		// The polyline keeps the route's order: index 1 is the middle point, index 2 the last.
		List<LatLng> points = ((MapGooglePolyline) line).getGooglePolyline().getPoints();
		assertEquals(3, points.size());
		assertEquals(40.43, points.get(1).latitude, 1e-9);
		assertEquals(49.95, points.get(2).longitude, 1e-9);
		assertEquals(1, drawnLines());
		map.removeRoute(line);
		assertEquals(0, drawnLines());
	}
}
