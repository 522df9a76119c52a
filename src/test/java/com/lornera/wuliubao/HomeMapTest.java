/*
 * Drives the home map of MainActivity under Robolectric. The tests wait for truck markers to
 * appear on the BaiduMap and tap them by projecting each marker's position to screen pixels. They
 * then read the info window's text views. The static helpers find the MapView as the first child
 * of the publish content layout, keep only the overlays whose extra info carries a KEY_ID, and
 * send down/up touch pairs. The second test opens the underway panel with the handler button and
 * follows a list item click to the intent that starts CarLocationActivity.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.CarLocationActivity;
import com.lornera.wuliubao.view.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The home map (publish tab): trucks near me, a truck's details, and the panel of underway waybills. */
public class HomeMapTest extends AppTestCase {

	/**
	 * The MapView must be child 0 of the publish content layout; any other view placed first makes
	 * this cast throw ClassCastException.
	 */
	private static MapView mapView(MainActivity main) {
		return (MapView) ((ViewGroup) main.findViewById(R.id.publish_content_layout)).getChildAt(0);
	}

	/** The truck markers (those that carry a track id), in the order drawn. */
	private static List<Marker> trucks(BaiduMap map) {
		// Overlays with no extra info, or with no KEY_ID string in it, are skipped. Every overlay
		// that passes is cast to Marker, so a non-marker overlay carrying KEY_ID would throw.
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : map.getOverlays())
			if (o.getExtraInfo() != null && o.getExtraInfo().getString("KEY_ID") != null)
				list.add((Marker) o);
		return list;
	}

	/**
	 * Linear search by KEY_ID over the filtered markers. It returns null when the vehicle is not
	 * drawn, which the tests use to assert that a truck left the area.
	 */
	private static Marker truck(BaiduMap map, String vehicleId) {
		for (Marker m : trucks(map))
			if (vehicleId.equals(m.getExtraInfo().getString("KEY_ID")))
				return m;
		return null;
	}

	/** A finger tap on the map just above a point (markers stand on their point). */
	private static void tap(MapView view, LatLng at) {
		// The projection turns the geographic point into view pixels. The 4-pixel upward offset
		// puts the touch on the marker's icon rather than on its bottom edge.
		Point p = view.getMap().getProjection().toScreenLocation(at);
		long t = SystemClock.uptimeMillis();
		// Both events share down time t and the up event comes 50 ms later, so the gesture reads
		// as a short tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyTrucksAndATrucksDetails() throws Exception {
		// the app has its first fix from the start, before Main opens
		waitFor("the first fix", () -> Utility.getCurrentLocation(context()) != null);
		MainActivity main = openMain("13800000003");
		MapView view = mapView(main);
		BaiduMap map = view.getMap();
		// waitFor polls until exactly four markers are drawn; any assertion before that could see
		// a partial set.
		waitFor("the seeded trucks near me", () -> trucks(map).size() == 4);
		assertEquals(R.drawable.icon_map_truck, truck(map, "V1").getIcon().getResourceId());
		// The second vehicle must get a different icon resource, so the icon depends on
		// per-vehicle data and is not fixed.
		assertEquals("a Beidou truck", R.drawable.icon_map_truck_bei, truck(map, "V2").getIcon().getResourceId());
		// The expected position is the reported coordinate passed through LocationUtil.gg2bd, so
		// markers must stand at converted coordinates, not raw ones. Only latitude is compared,
		// within 1e-6.
		LatLng v1 = LocationUtil.gg2bd(39.915, 116.404);
		assertEquals(v1.latitude, truck(map, "V1").getPosition().latitude, 1e-6);

		// The window's plate, type and length must belong to the tapped vehicle, V1.
		tap(view, truck(map, "V1").getPosition());
		waitFor("the truck's window", () -> map.getInfoWindow() != null);
		View window = map.getInfoWindow().getView();
		assertEquals("京A10001", text(window, R.id.car_pop_num));
		assertEquals("车型：箱式", text(window, R.id.car_pop_type));
		assertEquals("车长：9.6", text(window, R.id.car_pop_length));
		// a tap on my own position marker or on the bare map closes it
		tap(view, new LatLng(39.915, 116.404));
		// Checked at once, without waitFor, so the window must close synchronously within the
		// touch handling.
		assertNull(map.getInfoWindow());
		tap(view, truck(map, "V3").getPosition());
		waitFor("the truck's window", () -> map.getInfoWindow() != null);
		// Pixel (20, 20) is turned back into a LatLng so that tap can project it again, giving a
		// bare spot near the top-left corner.
		tap(view, map.getProjection().fromScreenLocation(new Point(20, 20)));
		assertNull(map.getInfoWindow());

		// trucks report new positions; moving the map shows the trucks in the area now on screen
		party("position", "driverId=D2&lat=39.925&lng=116.41");
		party("position", "driverId=D3&lat=39.99&lng=116.50");
		// Recentring the map must reload the area. V2 follows D2's new report and stays in view,
		// while D3's report moves V3 out, leaving three markers.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(39.92, 116.404)));
		waitFor("trucks in the new area", () -> trucks(map).size() == 3);
		assertNull("moved out of sight", truck(map, "V3"));
		// V2's latitude must equal the converted reported position, so the marker is rebuilt from
		// the fresh report rather than left at its seeded place.
		assertEquals(LocationUtil.gg2bd(39.925, 116.41).latitude, truck(map, "V2").getPosition().latitude, 1e-6);
	}

	@Test
	public void underwayPanelLeadsToCarLocation() throws Exception {
		MainActivity main = openMain("13800000003");
		// handler_btn toggles the right_data panel: the first click makes it VISIBLE and the next
		// makes it GONE.
		View panel = main.findViewById(R.id.right_data);
		click(main, R.id.handler_btn);
		waitFor("the panel", () -> panel.getVisibility() == View.VISIBLE);
		// With no underway waybill, the empty-data view inside the publish layout shows its
		// message.
		assertEquals("还没有进行中的订单", text(main.findViewById(R.id.home_publish_layout), R.id.listorder_empty_data));
		click(main, R.id.handler_btn);
		// The hide takes effect synchronously, so no wait is needed here.
		assertEquals(View.GONE, panel.getVisibility());

		// The returned id is what the started intent must carry later.
		String id = underwayWaybill("D1");
		click(main, R.id.handler_btn);
		ListView list = main.findViewById(R.id.listorder_list);
		waitFor("the underway waybill", () -> list.getCount() == 1);
		// Clicking position 0 must start an activity. The test polls because the start need not
		// happen within the click itself.
		list.performItemClick(null, 0, 0);
		waitFor("the truck's position", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent it = shadowOf(main).peekNextStartedActivity();
		// The intent must carry the origin code 6, the waybill id, the truck's plate and the
		// underway flag; a missing extra reads its default and fails.
		assertEquals(6, it.getIntExtra("KEY_FROM", 0));
		assertEquals(id, it.getStringExtra("waybillid"));
		assertEquals("京A10001", it.getStringExtra("carnum"));
		assertTrue(it.getBooleanExtra("isunderway", false));
		// The started activity must be a CarLocationActivity.
		assertNotNull(next(main, CarLocationActivity.class));
	}
}
