/*
 * Drives the two waybill detail screens, OrderDetailNewActivity and the older OrderDetailActivity,
 * along with OrderCheckActivity, against the server reached through api, apiPost and party.
 * Waybills come from publishedWaybill or underwayWaybill, and bids come from party("bid", ...).
 * Each action is answered through answer(), which checks the confirmation text and presses one
 * button. The kept state is then read back with detailOf, so a negative answer must leave the
 * server untouched and a positive one must change it. Rows of the bid list are built through the
 * adapter by row(), while the waybill section is read through shown(), because the header reuses
 * the row ids.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornera.wuliubao.view.activity.DriverInfoActivity;
import com.lornera.wuliubao.view.activity.OrderCheckActivity;
import com.lornera.wuliubao.view.activity.OrderDetailActivity;
import com.lornera.wuliubao.view.activity.OrderDetailNewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The waybill detail: bids and 成交, pushes, recommended drivers, cancel, confirm receipt, rating, delete, voice note, calls. */
public class WaybillDetailTest extends AppTestCase {

	@Test
	public void publishingDetailListsTheBidsAndAcceptsOne() throws Exception {
		loginAs("13800000003");
		// publishedWaybill's argument is appended to the waybill JSON, as dealtWithVoice shows; an
		// empty string adds nothing.
		String id = publishedWaybill("");
		party("bid", "waybillId=" + id + "&driverId=D1&price=900");
		String chosen = party("bid", "waybillId=" + id + "&driverId=D2&price=950").getString("id");
		OrderDetailNewActivity detail = open(id);
		// The two bids fill rows 0 and 1 and a recommended driver fills row 2. That recommended
		// row has no price section, as the GONE check below asserts.
		waitFor("bids and recommended", () -> rows(detail) == 3);
		assertEquals("张师傅", text(row(detail, 0), R.id.tv_the_carrier));
		assertEquals("900元", text(row(detail, 0), R.id.my_price));
		assertEquals("京B20002", text(row(detail, 1), R.id.tv_license_plate_number));
		assertEquals("平板13.0米", text(row(detail, 1), R.id.tv_models));
		assertEquals("王师傅", text(row(detail, 2), R.id.tv_the_carrier));
		assertEquals(View.GONE, row(detail, 2).findViewById(R.id.price_lay).getVisibility());

		row(detail, 1).findViewById(R.id.btn_deal).performClick();
		// Declining the deal must leave the waybill in the publishing state.
		answer("确定要成交吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("publishing", detailOf(id).getString("state"));

		row(detail, 1).findViewById(R.id.btn_deal).performClick();
		answer("确定要成交吗？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("恭喜，成交已成功！");
		// After the deal the chosen driver and price appear in the detail section, and the server
		// moves to confirming with that bid as its order.
		View shown = shown(detail);
		waitFor("the chosen driver", () -> "李师傅".equals(text(shown, R.id.tv_the_carrier)));
		assertEquals("950元", text(shown, R.id.tv_product_offer));
		assertEquals(View.VISIBLE, shown.getVisibility());
		JSONObject kept = detailOf(id);
		assertEquals("confirming", kept.getString("state"));
		assertEquals(chosen, kept.getJSONObject("order").getString("id"));

		shown.findViewById(R.id.favorite_car_item_call).performClick();
		// The call button starts an intent with a tel: URI for the dealt driver's phone.
		assertEquals("tel:13900000002", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPushOfTheWaybillShowsANewBid() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		OrderDetailNewActivity detail = open(id);
		waitFor("recommended", () -> rows(detail) == 3);
		party("bid", "waybillId=" + id + "&driverId=D2&price=950");
		// The push names the waybill by id, and the open screen must reload it. Afterwards the row
		// count is still three, with the new bid at row 0.
		JPushInterface.deliver(context(), JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"waybill\",\"id\":\"" + id + "\"}");
		waitFor("the bid before two recommended", () -> rows(detail) == 3 && "950元".equals(text(row(detail, 0), R.id.my_price)));
		assertEquals("李师傅", text(row(detail, 0), R.id.tv_the_carrier));
	}

	@Test
	public void aPullWhileOfflineLeavesNoStaleBidRows() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		party("bid", "waybillId=" + id + "&driverId=D1&price=900");
		OrderDetailNewActivity detail = open(id);
		waitFor("bid and recommended", () -> rows(detail) == 3);
		online(false);
		((PullToRefreshListView) detail.findViewById(R.id.pull_refresh_list)).setRefreshing(false);
		idle(0);
		assertNull(bidList(detail).findViewById(R.id.btn_deal));
	}

	@Test
	public void aNewIntentLeavesOnePushReceiver() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		Intent push = new Intent("com.lornera.wuliubao.view.activity.main.getpush");
		ActivityController<OrderDetailNewActivity> detail = Robolectric.buildActivity(OrderDetailNewActivity.class,
				new Intent(context(), OrderDetailNewActivity.class).putExtra("KEY_ID", id)).setup();
		// Reusing the screen through newIntent must not register a second push receiver, so the
		// count for the push action stays at 1.
		detail.newIntent(new Intent(context(), OrderDetailNewActivity.class).putExtra("KEY_ID", publishedWaybill("")));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).size());
		// The newer screen is destroyed first, so the next count sees only the older screen's
		// receiver.
		detail.destroy();

		ActivityController<OrderDetailActivity> old = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(context(), OrderDetailActivity.class).putExtra("KEY_ID", id)).setup();
		old.newIntent(new Intent(context(), OrderDetailActivity.class).putExtra("KEY_ID", publishedWaybill("")));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).size());
	}

	@Test
	public void aPushedNoticeOffersToShareTheWaybill() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		OrderDetailActivity old = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(context(), OrderDetailActivity.class).putExtra("KEY_ID", id)).setup().get();
		waitFor("publishing", () -> "取消发布".equals(text(old, R.id.btn_left)));
		// A message push of type notice with num 5 must open a dialog that shows 5 in
		// tv_drivernum.
		JPushInterface.deliver(context(), JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"notice\",\"id\":\"" + id + "\",\"num\":5}");
		idle(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_drivernum)).getText().toString());
	}

	@Test
	public void recommendedDriverJoinsTheFleet() throws Exception {
		loginAs("13800000003");
		OrderDetailNewActivity detail = open(publishedWaybill(""));
		waitFor("recommended", () -> rows(detail) == 3);
		assertEquals("张师傅", text(row(detail, 0), R.id.tv_the_carrier));
		row(detail, 0).findViewById(R.id.btn_recommend).performClick();
		answer("确定要添加车辆？", DialogInterface.BUTTON_NEGATIVE);
		// After declining, the favourite-driver list fetched from the server is still empty.
		assertEquals("[]", api("favor/driver?page=1&size=10"));

		row(detail, 0).findViewById(R.id.btn_recommend).performClick();
		answer("确定要添加车辆？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("加入车队成功！");
		assertTrue(api("favor/driver?page=1&size=10").contains("京A10001"));

		row(detail, 0).findViewById(R.id.favorite_car_item_call).performClick();
		assertEquals("tel:13900000001", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelingAPublishedWaybillClosesIt() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		OrderDetailNewActivity detail = open(id);
		assertEquals("取消发布", text(detail, R.id.right_btn));
		click(detail, R.id.common_title_tv_right);
		answer("确定要取消货单吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("publishing", detailOf(id).getString("state"));

		click(detail, R.id.common_title_tv_right);
		answer("确定要取消货单吗？", DialogInterface.BUTTON_POSITIVE);
		waitFor("closed", () -> "订单被取消".equals(text(detail, R.id.btn_closed)));
		// Once closed, the text cancel button hides and the image button on the right (delete, see
		// aClosedWaybillIsDeleted) shows.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.common_title_btn_right).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.common_title_tv_right).getVisibility());
		assertEquals("canceled", detailOf(id).getJSONObject("waybill").getString("closed"));
	}

	@Test
	public void confirmingReceiptOfAnUnderwayWaybillClosesIt() throws Exception {
		loginAs("13800000003");
		String id = underwayWaybill("D1");
		OrderDetailNewActivity detail = open(id);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_commit).getVisibility());
		click(detail, R.id.btn_commit);
		answer("确定要确认收货吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("underway", detailOf(id).getString("state"));

		click(detail, R.id.btn_commit);
		answer("确定要确认收货吗？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("确认收货成功！");
		// After receipt the location button switches to track lookup, confirm hides, rate shows,
		// and the server records sign_received.
		waitFor("received", () -> "轨迹查询".equals(text(detail, R.id.btn_location)));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_commit).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_assess).getVisibility());
		assertEquals("sign_received", detailOf(id).getJSONObject("waybill").getString("closed"));
	}

	@Test
	public void aReceivedWaybillIsRatedOnce() throws Exception {
		loginAs("13800000003");
		String id = underwayWaybill("D1");
		apiPost("shipper/waybill/" + id + "/signReceived", "");
		OrderDetailNewActivity detail = open(id);
		click(detail, R.id.btn_assess);
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_ding).performClick();
		waitForToast("评价成功！");
		assertEquals("已评价", text(detail, R.id.btn_assess));
		JSONObject order = detailOf(id).getJSONObject("order");
		assertEquals("up", order.getString("review"));
		// The rating is stored as up and the owner's favourable count read back is 13.
		assertEquals(13, order.getJSONObject("vehicleOwner").getInt("favorableCount"));

		// Resetting the toasts lets the null check below prove that reopening shows no toast. The
		// button must also read 已评价 with no click listener, so a second rating cannot be sent.
		ShadowToast.reset();
		OrderDetailNewActivity again = open(id);
		assertEquals("已评价", text(again, R.id.btn_assess));
		assertFalse(again.findViewById(R.id.btn_assess).hasOnClickListeners());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedWaybillIsDeleted() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		apiPost("shipper/waybill/" + id + "/cancel", "");
		OrderDetailNewActivity detail = open(id);
		click(detail, R.id.common_title_btn_right);
		answer("确定要删除本订单吗？", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(api("shipper/waybill?page=1&size=10&state=closed").contains(id));

		click(detail, R.id.common_title_btn_right);
		answer("确定要删除本订单吗？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除成功");
		// After a confirmed delete the screen finishes and the closed list is empty. A fresh
		// screen with the same intent then gets the details-failed toast.
		assertTrue(detail.isFinishing());
		assertEquals("[]", api("shipper/waybill?page=1&size=10&state=closed"));

		Robolectric.buildActivity(OrderDetailNewActivity.class, detail.getIntent()).setup();
		waitForToast("获取订单详情失败");
	}

	@Test
	public void actionsOnAWaybillClosedMeanwhileAreRefused() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		party("bid", "waybillId=" + id + "&driverId=D1");
		OrderDetailNewActivity detail = open(id);
		waitFor("bid", () -> rows(detail) == 3);
		// The waybill is canceled on the server behind the open screen's back. Both the deal and
		// the cancel from the stale screen must then end in failure toasts, and no order may be
		// stored.
		apiPost("shipper/waybill/" + id + "/cancel", "");

		row(detail, 0).findViewById(R.id.btn_deal).performClick();
		answer("确定要成交吗？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("成交失败");
		click(detail, R.id.common_title_tv_right);
		answer("确定要取消货单吗？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消货单失败！");
		JSONObject kept = detailOf(id);
		assertEquals("canceled", kept.getJSONObject("waybill").getString("closed"));
		assertFalse(kept.has("order"));
	}

	@Test
	public void theVoiceNotePlaysFromTheServer() throws Exception {
		loginAs("13800000003");
		// Exceptions thrown on other threads are caught into crash[0] instead of going unseen, so
		// a player thread that fails on the broken note can be checked after the second note
		// plays.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		String broken = upload("broken.amr", "#!AMR\n".getBytes("UTF-8"));
		// ShadowMediaPlayer throws an IOException when asked to play this file's server URL, which
		// is host + "file/" + the uploaded name.
		ShadowMediaPlayer.addException(DataSource.toDataSource(host + "file/" + broken), new IOException("no audio"));
		shown(open(dealtWithVoice(broken))).findViewById(R.id.tv_is_recording_do).performClick();

		String voice = upload("upload.amr", "#!AMR\n".getBytes("UTF-8"));
		View shown = shown(open(dealtWithVoice(voice)));
		assertEquals("录音", text(shown, R.id.tv_is_recording));
		// The playable note is given a duration of 3000 ms, which the timing checks below depend
		// on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "file/" + voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
		shown.findViewById(R.id.tv_is_recording_do).performClick();
		ImageView wave = (ImageView) shown.findViewById(R.id.img_chat_voice);
		waitFor("playing", () -> ((AnimationDrawable) wave.getDrawable()).isRunning());
		assertEquals(View.GONE, shown.findViewById(R.id.progress).getVisibility());
		// The earlier handler is restored before the assert, so a failing check does not leave the
		// handler replaced.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull("the unplayable note crashed the player thread", crash[0]);

		// The first play lasts 3000 ms and the replay starts about 2 s in, so the first player's
		// end falls within the next idle(2). The wave must still run then and stop only after the
		// replay's own 3000 ms.
		idle(2);
		shown.findViewById(R.id.tv_is_recording_do).performClick();
		waitFor("playing again", () -> shown.findViewById(R.id.progress).getVisibility() == View.GONE);
		idle(2);
		assertTrue("the earlier player ended the replay", ((AnimationDrawable) wave.getDrawable()).isRunning());
		idle(2);
		assertFalse(((AnimationDrawable) wave.getDrawable()).isRunning());

		// A waybill without a voice note shows 无录音, and its play control has no click listener.
		View silent = shown(open(underwayWaybill("D2")));
		assertEquals("无录音", text(silent, R.id.tv_is_recording));
		assertFalse(silent.findViewById(R.id.tv_is_recording_do).hasOnClickListeners());
	}

	@Test
	public void olderDetailUnbindsTheDriverThenCancels() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		// Dealing through the API puts the waybill in the confirming state, where the older
		// screen's left button unbinds the driver.
		apiPost("shipper/waybill/" + id + "/deal?orderId=" + party("bid", "waybillId=" + id + "&driverId=D1").getString("id"), "");
		OrderDetailActivity old = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(context(), OrderDetailActivity.class).putExtra("KEY_ID", id)).setup().get();
		waitFor("confirming", () -> "取消绑定".equals(text(old, R.id.btn_left)));
		assertEquals("张师傅", text(old, R.id.tv_the_carrier));
		assertEquals("王五", text(old, R.id.tv_productmen_name));
		click(old, R.id.btn_left);
		answer("确定取消绑定？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("confirming", detailOf(id).getString("state"));

		click(old, R.id.btn_left);
		answer("确定取消绑定？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消绑定成功！");
		// The left button changes its role with the state: it unbinds while confirming, cancels
		// the publication while publishing, and shows 已取消 once closed.
		waitFor("publishing", () -> "取消发布".equals(text(old, R.id.btn_left)));
		click(old, R.id.btn_left);
		answer("确定取消发布？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消发布成功！");
		waitFor("closed", () -> "已取消".equals(text(old, R.id.btn_left)));
		assertEquals("canceled", detailOf(id).getJSONObject("waybill").getString("closed"));
	}

	@Test
	public void olderCheckScreenShowsTheDriverAndConfirmsOrRejects() throws Exception {
		loginAs("13800000003");
		String id = publishedWaybill("");
		JSONObject grab = party("bid", "waybillId=" + id + "&driverId=D1");
		OrderCheckActivity check = check(id, grab);
		assertTrue(text(check, R.id.order_check_info).startsWith("尊敬的王五："));
		click(check, R.id.order_check_driver_info);
		DriverInfoActivity driver = next(check, DriverInfoActivity.class);
		assertEquals("张师傅", text(driver, R.id.driver_info_name));
		assertEquals("京A10001", text(driver, R.id.driver_info_num));
		assertEquals("箱式", text(driver, R.id.driver_info_type));
		assertEquals("9.6米", text(driver, R.id.driver_info_length));
		click(check, R.id.order_check_btn_right);
		waitForToast("确认抢单成功！");
		assertTrue(check.isFinishing());
		// Confirming the grab finishes the screen and stores that bid as the waybill's order.
		assertEquals(grab.getString("id"), detailOf(id).getJSONObject("order").getString("id"));

		String other = publishedWaybill("");
		OrderCheckActivity second = check(other, party("bid", "waybillId=" + other + "&driverId=D2"));
		click(second, R.id.order_check_btn_left);
		waitForToast("拒绝抢单成功！");
		// Rejecting leaves the second waybill with no order.
		assertEquals("[]", api("shipper/waybill/" + other + "/order"));
	}

	/** The older confirm screen for a driver's grab, started with its extras. */
	private OrderCheckActivity check(String id, JSONObject grab) throws Exception {
		Intent intent = new Intent(context(), OrderCheckActivity.class).putExtra("KEY_ID", id)
				.putExtra("KEY_ORDER_ID", grab.getString("id")).putExtra("KEY_NAME", "王五")
				.putExtra("KEY_VALUE", detailOf(id).getJSONObject("waybill").getLong("publishTime"))
				.putExtra("KEY_OBJECT", grab.toString());
		return Robolectric.buildActivity(OrderCheckActivity.class, intent).setup().get();
	}

	/** A waybill with the voice note of that name, dealt with driver D1: its id. */
	private String dealtWithVoice(String voice) throws Exception {
		String id = publishedWaybill(",\"audioRecordFileName\":\"" + voice + "\"");
		apiPost("shipper/waybill/" + id + "/deal?orderId=" + party("bid", "waybillId=" + id + "&driverId=D1").getString("id"), "");
		return id;
	}

	/**
	 * Fetches the server's current JSON for the waybill, which the tests use as the ground truth
	 * after each action.
	 */
	private JSONObject detailOf(String id) throws Exception {
		return new JSONObject(api("shipper/waybill?id=" + id));
	}

	/** The detail as a list row opens it, once its content shows. */
	private OrderDetailNewActivity open(String id) {
		Intent intent = new Intent(context(), OrderDetailNewActivity.class).putExtra("KEY_ID", id);
		OrderDetailNewActivity detail = Robolectric.buildActivity(OrderDetailNewActivity.class, intent).setup().get();
		waitFor("detail " + id, () -> detail.findViewById(R.id.release_order_content_layout).getVisibility() == View.VISIBLE);
		return detail;
	}

	/**
	 * The ListView is the android.R.id.list inside the pull-to-refresh view.
	 */
	private static ListView bidList(OrderDetailNewActivity detail) {
		return (ListView) detail.findViewById(R.id.pull_refresh_list).findViewById(android.R.id.list);
	}

	/** Rows of the bid list, without its header (the waybill). */
	private static int rows(OrderDetailNewActivity detail) {
		ListView list = bidList(detail);
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The row view the list builds for entry i. */
	private static View row(OrderDetailNewActivity detail, int i) {
		ListView list = bidList(detail);
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The detail section (the bid list and its waybill header use the same ids). */
	private static View shown(OrderDetailNewActivity detail) {
		return detail.findViewById(R.id.order_detail_lay);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Answers the confirmation dialog showing the message. */
	private void answer(String message, int button) {
		// Asserts that the latest dialog is showing with the expected message, presses the given
		// button, then lets posted work run with idle(0).
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle(0);
	}
}
