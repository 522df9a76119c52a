/*
 * Exercises a waybill truck's track on the Baidu map through CarLocationActivity,
 * LocusSearchActivity and TrackActivity. Positions are posted with party("position", ...) for
 * driver D1 before or between the clicks that load a track. Each load passes the non-Wi-Fi
 * confirmation in goOnWithoutWifi. The map is then read back as overlays, split by mapOf, lines
 * and markers into Polyline and Marker lists. Replay state is read from the SeekBar, the single
 * arrow marker and the play icon's resource id, with idle(n) moving time on between checks.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.view.activity.CarLocationActivity;
import com.lornera.wuliubao.view.activity.LocusSearchActivity;
import com.lornera.wuliubao.view.activity.OrderDetailNewActivity;
import com.lornera.wuliubao.view.activity.TrackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** A waybill truck's track: the whole journey as a line, a chosen time range, and its replay. */
public class TrackTest extends AppTestCase {

	@Test
	public void wholeTrackIsDrawnAsALineWithItsEnds() throws Exception {
		loginAs("13800000003");
		CarLocationActivity car = openTruck(underwayWaybill("D1"));
		// A single stored position is not enough for a track, so the first load ends in the "no
		// track for this period" toast and opens no screen.
		party("position", "driverId=D1&lat=39.92&lng=116.41");
		click(car, R.id.btn_guiji_line);
		goOnWithoutWifi();
		waitForToast("该段时间没有轨迹！");

		// With a second position stored there are two points, and the same button now opens
		// TrackActivity.
		party("position", "driverId=D1&lat=39.93&lng=116.42");
		click(car, R.id.btn_guiji_line);
		goOnWithoutWifi();
		waitFor("track", () -> shadowOf(car).peekNextStartedActivity() != null);
		TrackActivity track = next(car, TrackActivity.class);
		assertEquals("轨迹查看", ((TextView) track.findViewById(R.id.common_title_text)).getText().toString());
		// The whole-journey view hides the replay controls in map_do_lay.
		assertEquals(View.GONE, track.findViewById(R.id.map_do_lay).getVisibility());
		BaiduMap map = mapOf(track);
		assertEquals(2, lines(map).get(0).getPoints().size());
		List<Marker> ends = markers(map);
		assertEquals(R.drawable.icon_location_start, ends.get(0).getIcon().getResourceId());
		// Markers are compared against LocationUtil.gg2bd of the raw posted coordinates, so the
		// screen must convert each point before drawing it.
		assertEquals(LocationUtil.gg2bd(39.92, 116.41).toString(), ends.get(0).getPosition().toString());
		assertEquals(R.drawable.icon_location_end, ends.get(1).getIcon().getResourceId());
		assertEquals(LocationUtil.gg2bd(39.93, 116.42).toString(), ends.get(1).getPosition().toString());
		List<LatLng> line = lines(map).get(0).getPoints();
		// Only closeness is checked here, because the polyline's points may differ from the marker
		// positions by float rounding (see assertNear).
		assertNear("the line starts at the start marker", ends.get(0).getPosition(), line.get(0));
		assertNear("the line ends at the end marker", ends.get(1).getPosition(), line.get(1));
	}

	@Test
	public void trackBetweenTwoChosenTimes() throws Exception {
		loginAs("13800000003");
		CarLocationActivity car = openTruck(underwayWaybill("D1"));
		click(car, R.id.btn_guiji);
		goOnWithoutWifi();
		LocusSearchActivity search = next(car, LocusSearchActivity.class);
		click(search, R.id.locus_zidingyi);
		// The start is set later than the end on purpose, to reach the order check on commit.
		pick(search, R.id.lay_starttime, 2024, 5, 1, 18, 0);
		pick(search, R.id.lay_endtime, 2024, 5, 1, 8, 0);
		// The start field shows the picked values as yyyy-MM-dd HH:mm, which confirms that month 5
		// maps to May.
		assertEquals("2024-05-01 18:00", ((TextView) search.findViewById(R.id.tv_starttime)).getText().toString());
		click(search, R.id.btn_commit);
		waitForToast("开始时间不能大于截止时间");

		pick(search, R.id.lay_starttime, 2024, 5, 1, 8, 0);
		pick(search, R.id.lay_endtime, 2024, 5, 1, 18, 0);
		click(search, R.id.btn_commit);
		// In order, 08:00 to 18:00 with nothing stored yet gives the empty-track toast.
		waitForToast("该段时间没有轨迹！");

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The latitude is built from the hour, so 07:30 gives 39.907, 10:00 gives 39.910 and 12:00
		// gives 39.912. Only the last two fall inside 08:00–18:00, which is why the line below has
		// 2 points.
		for (String time : new String[] { "2024-05-01 07:30", "2024-05-01 10:00", "2024-05-01 12:00" })
			party("position", "driverId=D1&lat=39.9" + time.substring(11, 13) + "&lng=116.4&time=" + f.parse(time).getTime());
		click(search, R.id.btn_commit);
		waitFor("replay", () -> shadowOf(search).peekNextStartedActivity() != null);
		// The screen is built by hand from the started intent rather than with next(), so the test
		// keeps the controller and can drive the lifecycle itself.
		ActivityController<TrackActivity> screen = Robolectric.buildActivity(TrackActivity.class,
				shadowOf(search).getNextStartedActivity()).setup();
		TrackActivity track = screen.get();
		assertEquals("轨迹回放", ((TextView) track.findViewById(R.id.common_title_text)).getText().toString());
		assertEquals("2024-05-01 08:00 至 2024-05-01 18:00", ((TextView) track.findViewById(R.id.time_tv)).getText().toString());
		assertEquals("the two points in range", 2, lines(mapOf(track)).get(0).getPoints().size());

		// The screen is torn down before its first second has passed. The idle(1) after it lets
		// any delayed first-point draw fire, and the map must still be empty.
		screen.pause().stop().destroy(); // e.g. turned, within the first second
		idle(1);
		assertEquals("the gone screen draws no first point", 0, markers(mapOf(track)).size());
	}

	@Test
	public void replayPlaysFasterAndSlowerAndJumpsWithTheBar() throws Exception {
		loginAs("13800000003");
		String id = underwayWaybill("D1");
		// Three positions ten minutes apart (600000 ms) from 09:00, at 39.90/116.40, 39.91/116.41
		// and 39.92/116.42, all inside the 09:00–10:00 range picked below.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-02 09:00").getTime();
		for (int i = 0; i < 3; i++)
			party("position", "driverId=D1&lat=39.9" + i + "&lng=116.4" + i + "&time=" + (start + i * 600000L));
		// Signing the waybill as received makes the detail's location button read 轨迹查询, which
		// opens the search screen directly instead of the truck's location.
		apiPost("shipper/waybill/" + id + "/signReceived", "");
		OrderDetailNewActivity detail = Robolectric.buildActivity(OrderDetailNewActivity.class,
				new Intent(context(), OrderDetailNewActivity.class).putExtra("KEY_ID", id)).setup().get();
		waitFor("track button", () -> "轨迹查询".equals(((TextView) detail.findViewById(R.id.btn_location)).getText().toString()));
		click(detail, R.id.btn_location);
		LocusSearchActivity search = next(detail, LocusSearchActivity.class);
		click(search, R.id.locus_zidingyi);
		pick(search, R.id.lay_starttime, 2024, 5, 2, 9, 0);
		pick(search, R.id.lay_endtime, 2024, 5, 2, 10, 0);
		click(search, R.id.btn_commit);
		waitFor("replay", () -> shadowOf(search).peekNextStartedActivity() != null);
		TrackActivity track = next(search, TrackActivity.class);
		BaiduMap map = mapOf(track);
		SeekBar bar = (SeekBar) track.findViewById(R.id.progress);
		// With three points the progress bar's maximum is 3.
		assertEquals(3, bar.getMax());
		idle(1);
		// Before play is pressed, one second in, the single arrow marker sits on the first point.
		assertEquals("the first point after 1 s", LocationUtil.gg2bd(39.90, 116.40).toString(), arrow(map).getPosition().toString());
		// At the starting speed there is no slower step, so slowing only gives the slowest-speed
		// toast.
		click(track, R.id.locus_man);
		assertEquals("已到最慢速度", ShadowToast.getTextOfLatestToast());

		click(track, R.id.locus_do);
		// While playing, the play button shows the stop icon.
		assertEquals(R.drawable.icon_locus_stop, playIcon(track));
		idle(1);
		assertEquals(1, bar.getProgress());
		assertEquals(LocationUtil.gg2bd(39.91, 116.41).toString(), arrow(map).getPosition().toString());
		// One step faster from the starting speed toasts X2; the progress checks after it follow
		// playback at that speed until the bar reaches 3 and the play icon returns.
		click(track, R.id.locus_kuai);
		assertEquals("X2", ShadowToast.getTextOfLatestToast());
		idle(2);
		assertEquals(2, bar.getProgress());
		idle(1);
		assertEquals("the end: the bar full, play shown", 3, bar.getProgress());
		assertEquals(R.drawable.icon_locus_play, playIcon(track));

		// Speed steps double from X2 up to X16, and one more press gives the fastest-speed toast;
		// slowing from X16 then gives X8.
		for (String speed : new String[] { "X4", "X8", "X16", "已到最快速度" }) {
			click(track, R.id.locus_kuai);
			assertEquals(speed, ShadowToast.getTextOfLatestToast());
		}
		click(track, R.id.locus_man);
		assertEquals("X8", ShadowToast.getTextOfLatestToast());

		click(track, R.id.locus_do);
		// The listener is called directly with fromUser true to stand in for a drag to index 2, so
		// the arrow must jump to the third point (39.92/116.42).
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		idle(0);
		assertEquals("a drag jumps to the point", LocationUtil.gg2bd(39.92, 116.42).toString(), arrow(map).getPosition().toString());
		assertEquals(2, bar.getProgress());
		// A touch start and stop with no move in between must not stop playback, which runs on to
		// the end and shows the play icon again.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(1);
		assertEquals("a touch that moves nothing plays on to the end", R.drawable.icon_locus_play, playIcon(track));
	}

	/**
	 * Opens the underway waybill's detail, waits for its location button to show, presses it and
	 * returns the CarLocationActivity it starts.
	 */
	private CarLocationActivity openTruck(String waybillId) {
		OrderDetailNewActivity detail = Robolectric.buildActivity(OrderDetailNewActivity.class,
				new Intent(context(), OrderDetailNewActivity.class).putExtra("KEY_ID", waybillId).putExtra("state", "underway")).setup().get();
		waitFor("detail", () -> detail.findViewById(R.id.btn_location).getVisibility() == View.VISIBLE);
		click(detail, R.id.btn_location);
		waitFor("location", () -> shadowOf(detail).peekNextStartedActivity() != null);
		return next(detail, CarLocationActivity.class);
	}

	/** Off Wi-Fi the app asks before loading a track: 继续. */
	private void goOnWithoutWifi() {
		// The message check confirms the latest dialog is the non-Wi-Fi warning before its
		// positive button is pressed. idle(0) then runs the work the click posts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您处于非WIFI环境下，轨迹查询会消耗运营商流量，是否继续？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Opens the time picker of the field, turns its wheels and confirms. */
	private void pick(LocusSearchActivity search, int field, int year, int month, int day, int hour, int minute) {
		click(search, field);
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int[] ids = { R.id.year, R.id.month, R.id.day, R.id.time, R.id.min };
		int[] values = { year, month, day, hour, minute };
		for (int i = 0; i < ids.length; i++)
			((NumberPicker) picker.findViewById(ids[i])).setValue(values[i]);
		picker.findViewById(R.id.commit).performClick();
		idle(0);
	}

	/** Within about a metre: the line reads its points as floats. */
	private static void assertNear(String what, LatLng expected, LatLng actual) {
		// A tolerance of 1e-5 degrees is about a metre, enough to absorb float precision in the
		// polyline points.
		assertEquals(what, expected.latitude, actual.latitude, 1e-5);
		assertEquals(what, expected.longitude, actual.longitude, 1e-5);
	}

	/**
	 * The MapView is taken as the first child of the map_lay container.
	 */
	private static BaiduMap mapOf(android.app.Activity activity) {
		return ((MapView) ((ViewGroup) activity.findViewById(R.id.map_lay)).getChildAt(0)).getMap();
	}

	/**
	 * Asserts the map holds exactly one marker, the replay arrow, and returns it.
	 */
	private static Marker arrow(BaiduMap map) {
		List<Marker> list = markers(map);
		assertEquals(1, list.size());
		return list.get(0);
	}

	/**
	 * Reads the resource id the ImageView's current drawable was created from, which tells the
	 * play icon from the stop icon.
	 */
	private static int playIcon(TrackActivity track) {
		return shadowOf(((ImageView) track.findViewById(R.id.locus_do_img)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Keeps the map's overlay order, so index 0 is the first polyline added.
	 */
	private static List<Polyline> lines(BaiduMap map) {
		List<Polyline> list = new ArrayList<Polyline>();
		for (Overlay o : map.getOverlays())
			if (o instanceof Polyline)
				list.add((Polyline) o);
		return list;
	}

	/**
	 * Keeps the map's overlay order, which the end-marker checks rely on: start before end.
	 */
	private static List<Marker> markers(BaiduMap map) {
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker)
				list.add((Marker) o);
		return list;
	}
}
