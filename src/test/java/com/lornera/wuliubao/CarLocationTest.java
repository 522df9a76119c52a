/*
 * Drives the truck location screens end to end: a waybill's detail screen opens the map for its
 * driver, the fleet tab opens it for one saved truck, and the fleet map shows every saved truck.
 * Each test sets the driver's reported position with party("position", ...), moves the device
 * clock with idle so the screen polls again, and reads the result from the BaiduMap's overlays and
 * info window. markers keeps the overlays' order, so index 0 is the first point shown and index 1
 * the one the next poll added; trucks narrows that list to truck icons only.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.view.activity.CarAllLocationActivity;
import com.lornera.wuliubao.view.activity.CarLocationActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarMainActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.OrderDetailNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A truck on the map: a waybill's truck polled every 60 s, a fleet truck, the whole fleet. */
public class CarLocationTest extends AppTestCase {

	/**
	 * A 0,0 position counts as no position: the first click only toasts and opens nothing, and
	 * only the real point sent next starts CarLocationActivity.
	 */
	@Test
	public void waybillTruckShowsWithItsWindowAndMovesOnTheNextPoll() throws Exception {
		loginAs("13800000003");
		String id = underwayWaybill("D1");
		OrderDetailNewActivity detail = Robolectric.buildActivity(OrderDetailNewActivity.class,
				new Intent(context(), OrderDetailNewActivity.class).putExtra("KEY_ID", id).putExtra("state", "underway")).setup().get();
		// The location button turns visible only once the detail for the underway waybill has
		// loaded, so clicking earlier would hit a hidden view.
		waitFor("detail", () -> detail.findViewById(R.id.btn_location).getVisibility() == View.VISIBLE);
		party("position", "driverId=D1&lat=0&lng=0");
		click(detail, R.id.btn_location);
		waitForToast("获取位置信息失败");

		party("position", "driverId=D1&lat=39.915&lng=116.404");
		click(detail, R.id.btn_location);
		// peek leaves the recorded intent queued, so the next line can take it and build the map
		// screen with the extras the detail screen put in it.
		waitFor("location", () -> shadowOf(detail).peekNextStartedActivity() != null);
		ActivityController<CarLocationActivity> screen = Robolectric.buildActivity(CarLocationActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		CarLocationActivity car = screen.get();
		BaiduMap map = ((MapView) car.findViewById(R.id.map_view)).getMap();
		// The info window appears only after the position reply has been handled, so its views are
		// read after this wait.
		waitFor("window", () -> map.getInfoWindow() != null);
		View window = map.getInfoWindow().getView();
		assertEquals("张师傅", ((TextView) window.findViewById(R.id.car_pop_name)).getText().toString());
		assertEquals("京A10001", ((TextView) window.findViewById(R.id.car_pop_num)).getText().toString());
		// Only the shape yyyy-MM-dd HH:mm:ss is checked, because the time is whenever the position
		// was stored.
		assertTrue(((TextView) window.findViewById(R.id.car_pop_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("北京市东城区", ((TextView) window.findViewById(R.id.car_pop_address)).getText().toString());
		// The marker sits on the gg2bd conversion of the reported point, not on the raw
		// 39.915/116.404, and the LatLng values are compared through toString rather than as
		// doubles.
		assertEquals(LocationUtil.gg2bd(39.915, 116.404).toString(), markers(map).get(0).getPosition().toString());
		// The touch goes to the MapView at the call line's spot, so it is the shown info window
		// that has to route it to the call line and start the dial intent.
		tap(car.findViewById(R.id.map_view), window.findViewById(R.id.car_pop_call));
		assertEquals("the window takes the tap on its call line", "tel:13900000001",
				shadowOf(car).getNextStartedActivity().getDataString());

		// With the new point stored, one more 60 s of device clock makes the screen poll; it adds
		// a second marker rather than moving the first, so the count goes from 1 to 2.
		party("position", "driverId=D1&lat=39.95&lng=116.45");
		idle(60);
		waitFor("moved", () -> markers(map).size() == 2);
		assertEquals(LocationUtil.gg2bd(39.95, 116.45).toString(), markers(map).get(1).getPosition().toString());

		screen.pause().stop().destroy(); // closed by the system, not by back
		// After destroy a further point and 60 s must change nothing: the sleep and idle(0) give
		// any reply already on its way time to arrive and run on the main thread, so a poll that
		// outlived the screen would show as a third marker.
		party("position", "driverId=D1&lat=39.96&lng=116.46");
		idle(60);
		Thread.sleep(1000);
		idle(0);
		assertEquals("a closed screen polls no more", 2, markers(map).size());
	}

	/** A finger down and up on the middle of `target`, dispatched to `root`, which holds it. */
	private static void tap(View root, View target) {
		// Coordinates are made relative to root: with root at (0,100) and a 40x20 target at
		// (30,150) in the window, the tap lands at x = 30 - 0 + 20 = 50 and y = 150 - 100 + 10 =
		// 60.
		int[] r = new int[2], t = new int[2];
		root.getLocationInWindow(r);
		target.getLocationInWindow(t);
		float x = t[0] - r[0] + target.getWidth() / 2f, y = t[1] - r[1] + target.getHeight() / 2f;
		// Both events share the down time and the up comes 50 ms later, so the pair reads as one
		// short tap.
		long now = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * From the fleet tab a 0,0 position gets a different toast than the waybill path, and the map
	 * opens with its own title, with both track buttons gone and with the same 60 s polling.
	 */
	@Test
	public void fleetTruckShowsWithoutTrackButtonsAndIsPolledAgain() throws Exception {
		loginAs("13800000003");
		apiPost("favor/driver?driverId=D2", "");
		party("position", "driverId=D2&lat=0&lng=0");
		MainActivity main = openMain("13800000003");
		click(main, R.id.main_tab_team);
		FavoriteCarMainActivity fleet = (FavoriteCarMainActivity) main.getLocalActivityManager()
				.getActivity("com.lornera.wuliubao.view.activity.FavoriteCarMainActivity");
		ListView list = ((PullToRefreshListView) fleet.getSupportFragmentManager().getFragments().get(0).getView()
				.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Both the adapter count and a laid-out child are needed, since getChildAt(0) returns a
		// row only after the list has laid it out.
		waitFor("fleet", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
		View row = list.getChildAt(0);
		// The item click opens the row's action panel, which holds the location button pressed
		// next.
		list.performItemClick(row, 0, 0);
		row.findViewById(R.id.btn_location).performClick();
		waitForToast("暂无车辆位置信息");

		party("position", "driverId=D2&lat=39.1256&lng=117.1909"); // Tianjin: far from every district the geocoder knows
		row.findViewById(R.id.btn_location).performClick();
		waitFor("location", () -> shadowOf(main).peekNextStartedActivity() != null);
		CarLocationActivity car = next(main, CarLocationActivity.class);
		assertEquals("位置查询", ((TextView) car.findViewById(R.id.common_title_text)).getText().toString());
		assertEquals(View.GONE, car.findViewById(R.id.btn_guiji).getVisibility());
		assertEquals(View.GONE, car.findViewById(R.id.btn_guiji_line).getVisibility());
		BaiduMap map = ((MapView) car.findViewById(R.id.map_view)).getMap();
		waitFor("window", () -> map.getInfoWindow() != null);
		assertEquals("李师傅", ((TextView) map.getInfoWindow().getView().findViewById(R.id.car_pop_name)).getText().toString());
		assertEquals("京B20002", ((TextView) map.getInfoWindow().getView().findViewById(R.id.car_pop_num)).getText().toString());
		// A point the geocoder cannot name shows "-" as its address.
		assertEquals("-", ((TextView) map.getInfoWindow().getView().findViewById(R.id.car_pop_address)).getText().toString());

		// The screen opened from the fleet polls too: the next point adds a second marker at its
		// converted position.
		party("position", "driverId=D2&lat=39.93&lng=116.43");
		idle(60);
		waitFor("moved", () -> markers(map).size() == 2);
		assertEquals(LocationUtil.gg2bd(39.93, 116.43).toString(), markers(map).get(1).getPosition().toString());
	}

	@Test
	public void fleetMapShowsTheTrucksAndFindsADriver() throws Exception {
		loginAs("13800000003");
		apiPost("favor/driver?driverId=D1", "");
		apiPost("favor/driver?driverId=D2", "");
		MainActivity main = openMain("13800000003");
		click(main, R.id.main_tab_team);
		click(main, R.id.common_title_btn_right);
		CarAllLocationActivity all = next(main, CarAllLocationActivity.class);
		BaiduMap map = mapOf(all);
		// trucks leaves out any non-truck marker, so exactly two means both saved drivers' trucks
		// are on the map.
		waitFor("trucks", () -> trucks(map).size() == 2);
		// The first driver's marker is found by its converted position, so the test does not
		// depend on the order the trucks were added to the overlays.
		Marker d1 = null;
		for (Marker m : trucks(map))
			if (m.getPosition().toString().equals(LocationUtil.gg2bd(39.915, 116.404).toString()))
				d1 = m;
		// Calling the map's registered marker listener acts as a tap on that marker.
		map.getOnMarkerClickListener().onMarkerClick(d1);
		waitFor("window", () -> map.getInfoWindow() != null);
		View window = map.getInfoWindow().getView();
		// The fleet map's window puts labels before each value, and its address and time views
		// carry the truck model and length instead.
		assertEquals("姓名：张师傅", ((TextView) window.findViewById(R.id.car_pop_name)).getText().toString());
		assertEquals("车牌号：京A10001", ((TextView) window.findViewById(R.id.car_pop_num)).getText().toString());
		assertEquals("车型：箱式", ((TextView) window.findViewById(R.id.car_pop_address)).getText().toString());
		assertEquals("车长：9.6米", ((TextView) window.findViewById(R.id.car_pop_time)).getText().toString());

		EditText search = (EditText) all.findViewById(R.id.favorite_car_et);
		search.setText("zzz");
		// existing note aside, a search that matches no driver only toasts and leaves the map as
		// it was.
		click(all, R.id.search_btn); // with no view focused
		waitForToast("没有搜索到相关车辆信息！");

		// Typing alone, without the search button, opens the dropdown; the wait needs exactly one
		// match shown.
		search.setText("李");
		ListView found = (ListView) all.findViewById(R.id.listview);
		waitFor("dropdown", () -> all.findViewById(R.id.listview_lay).getVisibility() == View.VISIBLE && found.getChildCount() == 1);
		// Picking the match leaves one truck marker, at the second driver's converted position,
		// with that driver's window open.
		found.performItemClick(found.getChildAt(0), 0, 0);
		waitFor("driver", () -> map.getInfoWindow() != null && "姓名：李师傅".equals(((TextView) map.getInfoWindow().getView()
				.findViewById(R.id.car_pop_name)).getText().toString()));
		assertEquals(1, trucks(map).size());
		assertEquals(LocationUtil.gg2bd(39.905, 116.41).toString(), trucks(map).get(0).getPosition().toString());
		// After hiding the window, a click on the same marker opens it again without adding a
		// marker.
		map.hideInfoWindow();
		map.getOnMarkerClickListener().onMarkerClick(trucks(map).get(0));
		assertTrue("a tap on the driver shows the window again", map.getInfoWindow() != null);
		assertEquals("on the same marker", 1, trucks(map).size());

		// The refresh button brings back both saved trucks.
		click(all, R.id.refresh_btn);
		waitFor("all trucks again", () -> trucks(map).size() == 2);
	}

	private static BaiduMap mapOf(android.app.Activity activity) {
		// The map is taken as the first child of map_lay, so this holds only while the MapView
		// stays first in that layout.
		ViewGroup lay = (ViewGroup) activity.findViewById(R.id.map_lay);
		return ((MapView) lay.getChildAt(0)).getMap();
	}

	/** The truck markers (not the phone's own position). */
	private static List<Marker> trucks(BaiduMap map) {
		// Markers are told apart by their icon's resource id; any marker not drawn with
		// icon_map_truck, such as the phone's own position, is dropped.
		List<Marker> list = new ArrayList<Marker>();
		for (Marker m : markers(map))
			if (m.getIcon().getResourceId() == R.drawable.icon_map_truck)
				list.add(m);
		return list;
	}

	private static List<Marker> markers(BaiduMap map) {
		// Overlays that are not Markers are skipped and the rest keep the map's order, so the
		// earliest marker added comes first.
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker)
				list.add((Marker) o);
		return list;
	}
}
