/*
 * Exercises the shipper's fleet: the fleet tab inside MainActivity with its two pages, adding and
 * inviting trucks, search, and the older standalone list, filter, team and pending screens. Tests
 * seed the server with apiPost and party, drive the screens, and read them back through the
 * helpers: page picks a fragment's view, list finds its ListView under either id, rows and plates
 * read the laid-out rows, count reads the adapter, and tap, pullDown and scrollToEnd act as the
 * user. The main field holds the controller openFleet creates, so backToFleet only works after
 * openFleet.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.FavoriteCarActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarAddActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarAddNextActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarFilterActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarMainActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarSearchActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.MyCarAuditingActivity;
import com.lornera.wuliubao.view.activity.OrderTypeSelectActivity;
import com.lornera.wuliubao.view.activity.TeamActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fleet: list and filters, adding trucks, invitations, search, and the older fleet screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FleetTest extends AppTestCase {
	/**
	 * Set by openFleet and resumed by backToFleet; it stays null in tests that never open the
	 * fleet tab.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void fleetListWithTypeAndLengthFilters() throws Exception {
		loginAs("13800000003");
		FavoriteCarMainActivity fleet = openFleet();
		View mine = page(fleet, 0);
		// The empty fleet shows its empty message and an add-car notice; pressing the notice's
		// positive button stores a flag that keeps it from showing again.
		waitFor("empty fleet", () -> "我的车队无车辆信息".equals(text(mine, R.id.empty_data)));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("还未添加车辆，您可以点击下方的“添加车辆”按钮进行添加。", shadowOf(notice).getMessage());
		press(notice, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Utility.getBooleanFromLightDB(fleet, "SP_MAIN_HAS_NOTICE_ADD_CAR", false));

		// The trucks are saved after the tab has loaded, so only a pull down makes them appear.
		for (String driver : new String[] { "D1", "D2", "D3" })
			apiPost("favor/driver?driverId=" + driver, "");
		pullDown(mine);
		waitFor("three trucks", () -> plates(mine).size() == 3);

		// The type filter keeps only the flatbed, and the row labels its model.
		mine.findViewById(R.id.car_type_lay).performClick();
		choose("平板");
		waitFor("flatbeds", () -> plates(mine).equals(Arrays.asList("京B20002")));
		assertEquals("平板", text(mine, R.id.car_type_tv));
		assertEquals("车型：平板", text(row(mine, "京B20002"), R.id.favorite_car_item_type));

		// Length combines with type: no 9.6 m flatbed leaves the list empty, and the latest dialog
		// is still the first notice, so the flag held.
		mine.findViewById(R.id.car_length_lay).performClick();
		choose("9.6");
		waitFor("no 9.6 m flatbed", () -> plates(mine).isEmpty() && "我的车队无车辆信息".equals(text(mine, R.id.empty_data)));
		assertSame("the notice shows once", notice, ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the type keeps the 9.6 length, leaving just the one 9.6 m truck.
		mine.findViewById(R.id.car_type_lay).performClick();
		choose("不限");
		waitFor("9.6 m trucks", () -> plates(mine).equals(Arrays.asList("京A10001")));
	}

	@Test
	public void inviteTruckWithPhotosThroughReviewIntoTheFleet() throws Exception {
		loginAs("13800000003");
		FavoriteCarMainActivity fleet = openFleet();
		click(fleet, R.id.favorite_car_btn_add);
		FavoriteCarAddActivity add = next(fleet, FavoriteCarAddActivity.class);
		assertEquals("添加熟车（1/2）", text(add, R.id.common_title_text));
		type(add, R.id.favorite_car_add_num, "津C1234挂");
		shadowOf(add).setCurrentFocus(add.findViewById(R.id.favorite_car_add_num));
		click(add, R.id.tv_cartype_gaolan);
		click(add, R.id.lay_car_meters);
		choose("9.6");
		type(add, R.id.favorite_car_add_driver_name, "李四");
		// A ten-digit mobile is refused at once; the eleven-digit one moves on to step 2.
		type(add, R.id.favorite_car_add_driver_mobile, "1390013900");
		click(add, R.id.btn_commit);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(add, R.id.favorite_car_add_driver_mobile, "13900139000");
		click(add, R.id.btn_commit);
		waitFor("step 2", () -> shadowOf(add).peekNextStartedActivity() != null);
		FavoriteCarAddNextActivity photos = next(add, FavoriteCarAddNextActivity.class);
		assertEquals("添加熟车（2/2）", text(photos, R.id.common_title_text));
		// The driving licence photo is required before anything else is checked.
		click(photos, R.id.btn_commit);
		assertEquals("请添加驾驶证", ShadowToast.getTextOfLatestToast());
		click(photos, R.id.check_drivingLicense_photo);
		pickFromGallery(photos, Color.BLUE);
		waitForToast("上传驾驶证成功！");
		click(photos, R.id.check_vehicleLicense_photo);
		pickFromGallery(photos, Color.GREEN);
		waitForToast("上传行驶证成功！");
		click(photos, R.id.btn_commit);
		waitForToast("添加熟车成功！");
		// The result goes back to step 1, which then finishes itself.
		resultTo(photos, add);
		assertTrue(add.isFinishing());
		JSONObject sent = new JSONArray(api("favor/driver/invitation")).getJSONObject(0);
		// The gaolan choice is stored as high_sided, the length as a number, and a new invitation
		// starts in the audit state.
		assertEquals("津C1234挂 high_sided 9.6 李四 13900139000 audit", sent.getString("plateNumber") + " " + sent.getString("model")
				+ " " + sent.getDouble("length") + " " + sent.getString("driverName") + " " + sent.getString("driverPhone") + " " + sent.getString("state"));

		fleet = backToFleet();
		click(fleet, R.id.order_list_tag_right);
		View pending = page(fleet, 1);
		waitFor("pending row", () -> plates(pending).size() == 1);
		// A row under review shows the review tip and its icon, opens no action panel on a tap,
		// and has no call listener.
		assertEquals("提示：车辆正在审核中，请耐心等待！", text(row(pending, "津C1234挂"), R.id.favorite_car_reason));
		assertEquals(R.drawable.icon_car_shenhe, icon(row(pending, "津C1234挂")));
		assertEquals(View.GONE, tap(pending, "津C1234挂").findViewById(R.id.do_lay).getVisibility());
		assertFalse(row(pending, "津C1234挂").findViewById(R.id.favorite_car_item_call).hasOnClickListeners());

		String id = sent.getString("id");
		// A rejection with a reason is stored, then a car_reject push refreshes the pending page
		// without a pull, showing that reason.
		party("invitation", "id=" + id + "&approved=false&reason=" + java.net.URLEncoder.encode("行驶证照片不清晰", "UTF-8"));
		JPushInterface.deliver(fleet, JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"car_reject\"}");
		waitFor("rejected", () -> "提示：行驶证照片不清晰".equals(text(row(pending, "津C1234挂"), R.id.favorite_car_reason)));
		assertEquals(R.drawable.icon_car_reject, icon(row(pending, "津C1234挂")));
		// Only the rejected row opens its panel, whose edit button reopens step 1 filled in and
		// with an edit title.
		View panel = tap(pending, "津C1234挂").findViewById(R.id.do_lay);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.findViewById(R.id.btn_edit).performClick();
		FavoriteCarAddActivity edit = next(fleet, FavoriteCarAddActivity.class);
		assertEquals("编辑车辆信息（1/2）", text(edit, R.id.common_title_text));
		assertEquals("津C1234挂", text(edit, R.id.favorite_car_add_num));
		click(edit, R.id.btn_commit);
		waitFor("step 2", () -> shadowOf(edit).peekNextStartedActivity() != null);
		FavoriteCarAddNextActivity rephoto = next(edit, FavoriteCarAddNextActivity.class);
		assertEquals("修改", text(rephoto, R.id.btn_commit));
		click(rephoto, R.id.check_vehicleLicense_photo);
		pickFromGallery(rephoto, Color.RED);
		waitForToast("上传行驶证成功！");
		click(rephoto, R.id.btn_commit);
		waitForToast("修改车辆信息成功！");
		// A resend puts the invitation back into audit with the new vehicle licence file.
		resultTo(rephoto, edit);
		assertTrue(edit.isFinishing());
		JSONObject resent = new JSONArray(api("favor/driver/invitation")).getJSONObject(0);
		assertEquals("audit", resent.getString("state"));
		assertFalse(resent.getString("vehicleLicense").equals(sent.getString("vehicleLicense")));

		// Once approved, the row waits for the driver to activate, with its own tip and icon.
		party("invitation", "id=" + id + "&approved=true");
		fleet = backToFleet();
		click(fleet, R.id.order_list_tag_right);
		View waiting = page(fleet, 1);
		waitFor("approved", () -> plates(waiting).size() == 1
				&& "提示：等待司机安装激活，请稍后！".equals(text(row(waiting, "津C1234挂"), R.id.favorite_car_reason)));
		assertEquals(R.drawable.icon_car_jihuo, icon(row(waiting, "津C1234挂")));
		// Activation takes the truck off the pending page and puts it, with the fleet icon, on the
		// first page after a pull.
		party("activate", "id=" + id);
		pullDown(waiting);
		waitFor("no pending", () -> "没有审核中的车辆".equals(text(waiting, R.id.empty_data)));
		click(fleet, R.id.order_list_tag_left);
		View mine = page(fleet, 0);
		pullDown(mine);
		waitFor("in the fleet", () -> plates(mine).equals(Arrays.asList("津C1234挂")));
		assertEquals(R.drawable.icon_car_you, icon(row(mine, "津C1234挂")));
	}

	@Test
	public void licenceStillUploadingWhenTheScreenTurnsIsSent() throws Exception {
		loginAs("13800000003");
		String car = new JSONObject().put("plateNumber", "津C1234挂").put("model", "van").put("length", "9.6")
				.put("driverName", "李四").put("driverPhone", "13900139000").toString();
		ActivityController<FavoriteCarAddNextActivity> controller = Robolectric.buildActivity(FavoriteCarAddNextActivity.class,
				new Intent(context(), FavoriteCarAddNextActivity.class).putExtra("KEY_OBJECT", car)).setup();
		click(controller.get(), R.id.check_drivingLicense_photo);
		pickFromGallery(controller.get(), Color.BLUE);
		// The activity is recreated while the driving licence upload is still unanswered.
		FavoriteCarAddNextActivity photos = controller.recreate().get(); // before the upload has answered
		// Commit is pressed again on each check until it asks for the vehicle licence, which shows
		// the first upload landed on the new instance.
		waitFor("the licence uploaded after the turn", () -> { // then commit asks for the next photo
			photos.findViewById(R.id.btn_commit).performClick();
			return "请添加行驶证".equals(ShadowToast.getTextOfLatestToast());
		});
		click(photos, R.id.check_vehicleLicense_photo);
		pickFromGallery(photos, Color.GREEN);
		waitForToast("上传行驶证成功！");
		click(photos, R.id.check_truck_photo);
		pickFromGallery(photos, Color.RED);
		// A commit while the truck photo is still uploading only asks the user to wait; the next
		// commit after it lands sends every photo.
		click(photos, R.id.btn_commit);
		assertTrue("commit waits for the truck photo", ShadowToast.showedToast("车身照片正在上传中，请稍候"));
		waitForToast("上传车身照片成功！");
		click(photos, R.id.btn_commit);
		waitForToast("添加熟车成功！");
		JSONObject sent = new JSONArray(api("favor/driver/invitation")).getJSONObject(0);
		assertFalse(sent.isNull("drivingLicense") || sent.isNull("vehiclePicture"));
	}

	@Test
	public void callADriverThenDeleteHisTruckAfterACancel() throws Exception {
		loginAs("13800000003");
		apiPost("favor/driver?driverId=D1", "");
		apiPost("favor/driver?driverId=D2", "");
		FavoriteCarMainActivity fleet = openFleet();
		View mine = page(fleet, 0);
		waitFor("two trucks", () -> plates(mine).size() == 2);
		row(mine, "京B20002").findViewById(R.id.favorite_car_item_call).performClick();
		Intent dial = shadowOf(fleet).getNextStartedActivity();
		// The call button opens the dialer with the driver's number, not a direct call.
		assertEquals(Intent.ACTION_DIAL + " tel:13900000002", dial.getAction() + " " + dial.getData());

		tap(mine, "京B20002").findViewById(R.id.btn_del).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除吗？", shadowOf(confirm).getMessage());
		// Cancelling the confirmation leaves both trucks on the server.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, new JSONArray(api("favor/driver")).length());

		// Offline, confirming a delete shows the network dialog instead; its button opens the
		// wireless settings and closes the dialog.
		online(false);
		row(mine, "京B20002").findViewById(R.id.btn_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog offline = ShadowDialog.getLatestDialog();
		assertEquals("网络连接不可用，请检查网络设置", text(offline.getWindow().getDecorView(), R.id.title));
		assertEquals("设置网络", text(offline.getWindow().getDecorView(), R.id.btn_go));
		offline.findViewById(R.id.btn_go).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(fleet).getNextStartedActivity().getAction());
		assertFalse(offline.isShowing());
		online(true);

		// Back online, the same delete goes through and the list keeps the other truck.
		row(mine, "京B20002").findViewById(R.id.btn_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除熟车成功！");
		waitFor("one truck", () -> plates(mine).equals(Arrays.asList("京A10001")));
		assertEquals("京A10001", new JSONArray(api("favor/driver")).getJSONObject(0).getString("plateNumber"));
	}

	@Test
	public void addAnExistingPlatformDriver() throws Exception {
		loginAs("13800000003");
		FavoriteCarMainActivity fleet = openFleet();
		click(fleet, R.id.favorite_car_btn_add);
		FavoriteCarAddActivity add = next(fleet, FavoriteCarAddActivity.class);
		type(add, R.id.favorite_car_add_num, "ABC");
		shadowOf(add).setCurrentFocus(add.findViewById(R.id.favorite_car_add_num));
		click(add, R.id.tv_cartype_gaolan);
		click(add, R.id.lay_car_meters);
		choose("6.8");
		type(add, R.id.favorite_car_add_driver_name, "王师傅");
		type(add, R.id.favorite_car_add_driver_mobile, "13900000001");
		click(add, R.id.btn_commit);
		// "ABC" fails the plate check before anything is sent.
		assertEquals("车牌号格式不正确", ShadowToast.getTextOfLatestToast());

		// The plate of an existing platform driver with another phone number gets the mismatch
		// toast; the matching number gets an offer to add the driver automatically.
		type(add, R.id.favorite_car_add_num, "京C30003");
		waitForToast("车牌号与司机手机号不匹配");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		type(add, R.id.favorite_car_add_driver_mobile, "13900000003");
		AlertDialog offer = dialogAfter(notice);
		assertEquals("此车主已是真好运用户，是否自动加入车队", shadowOf(offer).getMessage());
		press(offer, DialogInterface.BUTTON_NEGATIVE);

		// Declining the offer and committing asks again, and accepting adds the existing driver,
		// D3, to the fleet.
		click(add, R.id.btn_commit);
		AlertDialog commit = dialogAfter(offer);
		assertEquals("无法手动添加此车主，是否自动加入车队", shadowOf(commit).getMessage());
		press(commit, DialogInterface.BUTTON_POSITIVE);
		waitForToast("自动添加车辆成功！");
		resultTo(add, fleet);
		JSONObject added = new JSONArray(api("favor/driver")).getJSONObject(0);
		assertEquals("京C30003 D3", added.getString("plateNumber") + " " + added.getString("driverId"));
		View mine = page(backToFleet(), 0);
		waitFor("in the fleet", () -> plates(mine).equals(Arrays.asList("京C30003")));
	}

	@Test
	public void searchTheFleetThenLocateAndDelete() throws Exception {
		loginAs("13800000003");
		apiPost("favor/driver?driverId=D1", "");
		apiPost("favor/driver?driverId=D2", "");
		FavoriteCarMainActivity fleet = openFleet();
		page(fleet, 0).findViewById(R.id.car_search).performClick();
		FavoriteCarSearchActivity search = next(fleet, FavoriteCarSearchActivity.class);
		assertEquals("我的车队搜索", text(search, R.id.common_title_text));
		click(search, R.id.search_btn);
		// An empty keyword only toasts.
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

		// Matching ignores case: "京a" finds 京A10001 and colours the matched "京A" opaque red.
		type(search, R.id.favorite_car_et, "京a");
		click(search, R.id.search_btn);
		View screen = search.getWindow().getDecorView();
		waitFor("found", () -> plates(screen).equals(Arrays.asList("京A10001")));
		Spanned plate = (Spanned) ((TextView) row(screen, "京A10001").findViewById(R.id.favorite_car_item_num)).getText();
		ForegroundColorSpan red = plate.getSpans(0, plate.length(), ForegroundColorSpan.class)[0];
		assertEquals("京A", plate.subSequence(plate.getSpanStart(red), plate.getSpanEnd(red)).toString());
		assertEquals(0xffff0000, red.getForegroundColor());

		type(search, R.id.favorite_car_et, "粤Z");
		click(search, R.id.search_btn);
		waitFor("nothing found", () -> "搜索结果为空".equals(text(search, R.id.empty_data)));
		// An empty result also clears the rows of the previous search.
		assertEquals("no rows left from before", Arrays.asList(), plates(screen));
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty_data).getVisibility());

		type(search, R.id.favorite_car_et, "京a");
		click(search, R.id.search_btn);
		waitFor("found again", () -> plates(screen).equals(Arrays.asList("京A10001")));
		tap(screen, "京A10001").findViewById(R.id.btn_location).performClick();
		waitFor("location screen", () -> shadowOf(search).peekNextStartedActivity() != null);
		// The location button passes the plate in the carnum extra.
		assertEquals("京A10001", shadowOf(search).getNextStartedActivity().getStringExtra("carnum"));
		row(screen, "京A10001").findViewById(R.id.btn_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除熟车成功！");
		// After a delete the search runs again, so the screen shows its empty result and not the
		// rest of the fleet.
		waitFor("the search run again", () -> "搜索结果为空".equals(text(search, R.id.empty_data)));
		assertEquals("not the rest of the fleet", Arrays.asList(), plates(screen));
	}

	@Test
	public void oldFleetListAndItsFilter() throws Exception {
		loginAs("13800000003");
		for (String driver : new String[] { "D1", "D2", "D3" })
			apiPost("favor/driver?driverId=" + driver, "");
		waitFor("areas read", () -> ((MyApplication) context()).areaCodeBean != null);
		FavoriteCarActivity old = Robolectric.buildActivity(FavoriteCarActivity.class).setup().get();
		View screen = old.getWindow().getDecorView();
		waitFor("three trucks", () -> plates(screen).size() == 3);
		// The old list shows no pager.
		assertEquals(View.GONE, old.findViewById(R.id.pager).getVisibility());

		click(old, R.id.favorite_car_btn_filter);
		FavoriteCarFilterActivity filter = next(old, FavoriteCarFilterActivity.class);
		click(filter, R.id.lin_start_delivery_adress);
		choose("北京市");
		click(filter, R.id.btn_yes);
		// Choosing only the first place is refused; cancel then clears the choice, so the next
		// confirm filters by model alone and stores it.
		assertEquals("请选择关注地2", ShadowToast.getTextOfLatestToast());
		click(filter, R.id.btn_cancel);
		click(filter, R.id.tv_cartype_gaolan);
		click(filter, R.id.btn_yes);
		assertEquals("high_sided", Utility.getStringFromLightDB(filter, "SP_MAIN_MODAL"));
		TeamActivity result = next(filter, TeamActivity.class);
		assertEquals("筛选结果", text(result, R.id.common_title_text));
		waitFor("high-sided trucks", () -> plates(result.getWindow().getDecorView()).equals(Arrays.asList("京C30003")));

		// With both places chosen, only the truck whose driver follows both is listed.
		click(filter, R.id.btn_cancel);
		click(filter, R.id.lin_start_delivery_adress);
		choose("北京市");
		click(filter, R.id.lin_select_goods_adress);
		choose("上海市");
		click(filter, R.id.btn_yes);
		TeamActivity following = next(filter, TeamActivity.class);
		waitFor("the truck whose driver follows both places",
				() -> plates(following.getWindow().getDecorView()).equals(Arrays.asList("京A10001")));

		type(old, R.id.favorite_car_et, "京a");
		click(old, R.id.search_btn);
		waitFor("search results", () -> shadowOf(old).peekNextStartedActivity() != null);
		TeamActivity found = next(old, TeamActivity.class);
		assertEquals("搜索结果", text(found, R.id.common_title_text));
		View hits = found.getWindow().getDecorView();
		waitFor("the hit", () -> plates(hits).equals(Arrays.asList("京A10001")));
		tap(hits, "京A10001").findViewById(R.id.btn_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deleting the search's only hit toasts an empty result and closes that screen.
		waitForToast("筛选结果为空");
		assertTrue("the search has no hit left", found.isFinishing());
	}

	@Test
	public void oldFleetLoadsTheNextPageAfterAFailedOne() throws Exception {
		loginAs("13800000003");
		pageAndOneMore();
		waitFor("areas read", () -> ((MyApplication) context()).areaCodeBean != null);
		ActivityController<FavoriteCarActivity> controller = Robolectric.buildActivity(FavoriteCarActivity.class).setup();
		View screen = controller.get().getWindow().getDecorView();
		// A page holds 20 trucks, so the 21st needs a further load.
		waitFor("first page", () -> count(screen) == 20);
		online(false);
		// A failed next page adds nothing, and a resume while offline keeps the cached first page.
		scrollToEnd(screen);
		idle(0);
		assertEquals("no row twice", 20, count(screen));
		controller.pause().resume();
		idle(0);
		assertEquals("the cached first page", 20, count(screen));
		online(true);
		// Each check scrolls to the end again, since once back online the first page reloads
		// before the next page can be asked for.
		waitFor("first page again, then the next", () -> {
			scrollToEnd(screen);
			return count(screen) == 21;
		});
	}

	@Test
	public void fleetPagesLoadMoreAfterAFailedOne() throws Exception {
		loginAs("13800000003");
		pageAndOneMore();
		FavoriteCarMainActivity fleet = openFleet();
		List<View> pages = Arrays.asList(page(fleet, 0), page(fleet, 1));
		// Both pages hold 21 entries, the active trucks and the pending ones, so each shows 20 at
		// first.
		waitFor("first pages", () -> count(pages.get(0)) == 20 && count(pages.get(1)) == 20);
		online(false);
		for (View page : pages) {
			scrollToEnd(page);
			idle(0);
			assertEquals("no truck twice", 20, count(page));
			pullDown(page);
			idle(0);
			assertEquals("the cached first page", 20, count(page));
		}
		online(true);
		for (View page : pages)
			waitFor("first page again, then the next", () -> {
				scrollToEnd(page);
				return count(page) == 21;
			});
	}

	@Test
	public void pullingDownWhileTheNextPageLoads() throws Exception {
		loginAs("13800000003");
		pageAndOneMore();
		FavoriteCarMainActivity fleet = openFleet();
		List<View> pages = Arrays.asList(page(fleet, 0), page(fleet, 1));
		waitFor("first pages", () -> count(pages.get(0)) == 20 && count(pages.get(1)) == 20);
		for (View page : pages) {
			scrollToEnd(page);
			// The sleep lets the next page's reply arrive and wait on the main thread before the
			// pull down starts a fresh load.
			Thread.sleep(1000); // the next page's reply comes and waits on the main thread
			pullDown(page);
		}
		// That reply must be dropped, leaving each page with only its reloaded first 20.
		waitFor("the first pages alone", () -> count(pages.get(0)) == 20 && count(pages.get(1)) == 20);
	}

	@Test
	public void oldPendingListDeletesARejectedTruck() throws Exception {
		loginAs("13800000003");
		ActivityController<MyCarAuditingActivity> controller = Robolectric.buildActivity(MyCarAuditingActivity.class).setup();
		MyCarAuditingActivity auditing = controller.get();
		waitFor("nothing pending", () -> "没有审核中的车辆".equals(text(auditing, R.id.empty_data)));

		String id = invitation("津C1234挂", "13900139000");
		// A rejection with no reason shows the default tip about unclear licence photos.
		party("invitation", "id=" + id + "&approved=false");
		controller.pause().resume();
		View screen = auditing.getWindow().getDecorView();
		waitFor("rejected", () -> plates(screen).equals(Arrays.asList("津C1234挂")));
		assertEquals("提示：证件照片不清晰，请重新上传", text(row(screen, "津C1234挂"), R.id.favorite_car_reason));
		tap(screen, "津C1234挂").findViewById(R.id.btn_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除熟车成功！");
		// Deleting the only pending truck closes the screen and removes the invitation from the
		// server.
		assertTrue(auditing.isFinishing());
		assertEquals("[]", api("favor/driver/invitation"));
	}

	@Test
	public void teamPicksATruckForTheCaller() throws Exception {
		loginAs("13800000003");
		OrderTypeSelectActivity caller = Robolectric.buildActivity(OrderTypeSelectActivity.class).setup().get();
		click(caller, R.id.btn_select_dingxiang);
		// With an empty fleet the team screen toasts and closes at once.
		TeamActivity empty = next(caller, TeamActivity.class);
		waitForToast("未找到定向车主");
		assertTrue(empty.isFinishing());

		apiPost("favor/driver?driverId=D1", "");
		String favorite = new JSONObject(apiPost("favor/driver?driverId=D2", "")).getString("id");
		click(caller, R.id.btn_select_dingxiang);
		TeamActivity team = next(caller, TeamActivity.class);
		assertEquals("选择车主", text(team, R.id.common_title_text));
		View screen = team.getWindow().getDecorView();
		waitFor("the fleet", () -> plates(screen).size() == 2);
		// A tap on a row returns that favourite as JSON with an OK result, carrying the
		// favourite's id rather than the driver's.
		tap(screen, "京B20002");
		assertTrue(team.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(team).getResultCode());
		JSONObject picked = new JSONObject(shadowOf(team).getResultIntent().getStringExtra("KEY_OBJECT"));
		assertEquals("京B20002 " + favorite, picked.getString("plateNumber") + " " + picked.getString("id"));
	}

	// ---------------------------------------------------------------- helpers

	/** Opens, for the approved shipper logged in, the main screen and its fleet tab. */
	private FavoriteCarMainActivity openFleet() throws Exception {
		// The tab is clicked only once the profile says the shipper is approved.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("profile", () -> Utility.getAccountInfo(main.get()) != null
				&& Boolean.TRUE.equals(Utility.getAccountInfo(main.get()).getApproved()));
		click(main.get(), R.id.main_tab_team);
		// The tab's activity is looked up by its class name as its id in the local activity
		// manager.
		return (FavoriteCarMainActivity) main.get().getLocalActivityManager()
				.getActivity("com.lornera.wuliubao.view.activity.FavoriteCarMainActivity");
	}

	/** An invitation of the logged-in shipper for a new truck, sent with two uploaded licence photos: its id. */
	private String invitation(String plate, String phone) throws Exception {
		// The same three uploaded bytes serve as both licence photos.
		String licence = upload("licence.jpg", new byte[] { 1, 2, 3 });
		return new JSONObject(apiPost("favor/driver/invitation", new JSONObject().put("plateNumber", plate).put("model", "van")
				.put("length", "9.6").put("driverName", "李四").put("driverPhone", phone).put("drivingLicense", licence)
				.put("vehicleLicense", licence).toString())).getString("id");
	}

	/** One more than a page of trucks (20) in the logged-in shipper's fleet, and as many pending. */
	private void pageAndOneMore() throws Exception {
		// For i = 7 this gives 津D00007 with phone 13700000007, approved and activated into the
		// fleet, and 津E00007 with 13600000007 left pending; 21 of each is one more than a page.
		for (int i = 1; i <= 21; i++) {
			String id = invitation(String.format("津D%05d", i), String.format("137%08d", i));
			party("invitation", "id=" + id + "&approved=true");
			party("activate", "id=" + id);
			invitation(String.format("津E%05d", i), String.format("136%08d", i));
		}
	}

	/** Back on the main screen from a screen the fleet tab opened: the tab reloads as it resumes. */
	private FavoriteCarMainActivity backToFleet() {
		// Pausing and resuming the main screen makes the tab reload, and the tab activity is
		// looked up again.
		main.pause().resume();
		return (FavoriteCarMainActivity) main.get().getLocalActivityManager()
				.getActivity("com.lornera.wuliubao.view.activity.FavoriteCarMainActivity");
	}

	/** The fleet's page: 0 my trucks, 1 the pending ones. */
	private static View page(FavoriteCarMainActivity fleet, int index) {
		// Fragment 0 is my trucks and fragment 1 the pending ones.
		return fleet.getSupportFragmentManager().getFragments().get(index).getView();
	}

	private static ListView list(View page) {
		// The fleet pages wrap their list in pull_refresh_list, while the older screens use a
		// plain favorite_car_lv.
		View v = page.findViewById(R.id.pull_refresh_list);
		if (v == null)
			v = page.findViewById(R.id.favorite_car_lv);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The user pulls the list down; the pull-to-refresh stand-in's setRefreshing calls the refresh listener. */
	private void pullDown(View page) {
		((PullToRefreshListView) page.findViewById(R.id.pull_refresh_list)).setRefreshing(true);
	}

	/** The rows the list shows (a footer has no plate). */
	private static List<View> rows(View page) {
		// Only laid-out children are read, so rows scrolled out of view are not included.
		ListView list = list(page);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.favorite_car_item_num) != null)
				rows.add(list.getChildAt(i));
		return rows;
	}

	/** The cars the list holds, on screen or not. */
	private static int count(View page) {
		ListView list = list(page);
		// Headers and footers are subtracted: 20 trucks with a loading footer give an adapter
		// count of 21 and a result of 20.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The user scrolls the list to its end and lets go. */
	private void scrollToEnd(View page) {
		ListView list = list(page);
		// Selecting the last position moves the list; the scroll listener is then called with the
		// idle state, as a lifted finger would report.
		list.setSelection(list.getCount() - 1);
		idle(1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static List<String> plates(View page) {
		List<String> plates = new ArrayList<>();
		for (View row : rows(page))
			plates.add(text(row, R.id.favorite_car_item_num));
		return plates;
	}

	private static View row(View page, String plate) {
		for (View row : rows(page))
			if (plate.equals(text(row, R.id.favorite_car_item_num)))
				return row;
		// A missing plate fails the test with that plate in the message.
		throw new AssertionError("no row " + plate);
	}

	/** The drawable resource of the row's truck icon. */
	private static int icon(View row) {
		// The resource id comes from the shadow of the row icon's drawable.
		return shadowOf(((ImageView) row.findViewById(R.id.favorite_cartype_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the row, which opens its action panel. */
	private static View tap(View page, String plate) {
		ListView list = list(page);
		View row = row(page, plate);
		// The position comes from the row view, so any header is counted in it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return row;
	}

	/** The dialog shown after the given one, once the reply that opens it has come. */
	private AlertDialog dialogAfter(AlertDialog previous) {
		// Identity is compared, so the wait ends only when a new dialog object has been shown.
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// idle(0) runs the work the click posted before the test reads anything.
		idle(0);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
