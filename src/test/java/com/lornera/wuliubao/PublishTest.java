/*
 * Drives the shipper's publishing screens end to end under Robolectric, then checks the waybill
 * the server stored for each run. Each test starts from publisher(), steps through the screens
 * with the shared click, type, choose and next helpers, and waits for the toasts that mark each
 * outcome. Results travel back between screens through resultTo. The private helpers fill the
 * goods form, pick a day in the date dialog, hold the record button for a set time on the looper's
 * clock, take the first fleet driver, and fetch the stored waybill through kept(). midnight()
 * gives the delivery time the tests expect the server to keep.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.view.activity.ComfirElseInfoActivity;
import com.lornera.wuliubao.view.activity.ComfirmDirectionalActivity;
import com.lornera.wuliubao.view.activity.ConfirmAddressActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarMainActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.OrderDetailActivity;
import com.lornera.wuliubao.view.activity.OrderDetailNewActivity;
import com.lornera.wuliubao.view.activity.OrderPreviewActivity;
import com.lornera.wuliubao.view.activity.OrderTypeSelectActivity;
import com.lornera.wuliubao.view.activity.ProductInfoActivity;
import com.lornera.wuliubao.view.activity.TeamActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Publishing waybills: the normal form, a voice note, a waybill for one fleet driver, the older
 * screens (type choice, other info with a driver picked from the fleet, preview).
 */
public class PublishTest extends AppTestCase {
	/**
	 * JSON prefix of a goods waybill that stops right after the deliveryTime key, so callers
	 * append a timestamp and close the object. For example, GOODS + midnight(1) + "}" is a
	 * complete object with tomorrow's midnight as its deliveryTime. Callers may also add more
	 * fields before the closing brace.
	 */
	private static final String GOODS = "{\"type\":\"heavy\",\"weight\":\"10\",\"vehicleModel\":\"van\",\"vehicleLength\":\"9.6\","
			+ "\"from\":{\"areaCode\":\"110105\"},\"to\":{\"areaCode\":\"310115\"},\"deliveryTime\":";

	/** Main of the approved seeded shipper, once the app has read its area data. */
	private MainActivity publisher() throws Exception {
		MainActivity main = openMain("13800000003");
		waitFor("area data", () -> ((MyApplication) context()).areaCodeBean != null);
		return main;
	}

	/** Main's publish button, then the goods form filled with the given cargo and vehicle; its next step. */
	private ConfirmAddressActivity goods(MainActivity main, int cargo, int field, String amount, String length, int model) {
		click(main, R.id.publish_btn);
		ProductInfoActivity product = next(main, ProductInfoActivity.class);
		click(product, cargo);
		type(product, field, amount);
		// The length row opens a chooser, so choose() gets the length's label, such as "9.6" or
		// "13.0".
		click(product, R.id.lay_car_meters);
		choose(length);
		click(product, model);
		click(product, R.id.btn_next);
		// Returns the address form the goods form started; nothing has been published at this
		// point.
		return next(product, ConfirmAddressActivity.class);
	}

	/** Opens the form's date dialog and confirms the day `days` from today. */
	private void pickDay(Activity form, int days) {
		click(form, R.id.lin_select_delivery_time);
		// The date dialog is taken as the newest AlertDialog Robolectric has recorded, which holds
		// only if no other alert opened after the click.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, so the form shows the chosen day before the
		// caller goes on.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Local midnight of the day `days` from today, in milliseconds. Called at 15:40 with days = 1,
	 * it returns tomorrow at 00:00:00.000, the deliveryTime the tests expect for a day picked with
	 * pickDay.
	 */
	private static long midnight(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		// Setting year, month and day again with zero hours, minutes and seconds drops the time of
		// day; milliseconds need their own set below.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/** Presses the record button, keeps it down for the given time, and lifts (the upload's answer waits for the next idle). */
	private void hold(Activity form, long millis) {
		View button = form.findViewById(R.id.tv_recording);
		// Both events share the down time t, and the up event is stamped t + millis, so their
		// timestamps span the whole hold.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The press must show the recording dialog before any time has passed.
		assertEquals("正在录音，抬起停止", text(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_progress_msg)));
		// Advances the main looper's clock by the hold length and runs the delayed tasks due in
		// that span. The instrumented RecordButton reads this moved clock, so a 600 ms hold gives
		// a recording that is too short and a 3000 ms hold gives one that is kept.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Taps the first row of the fleet picker and hands the choice back to the screen that asked. */
	private void pickDriver(Activity asking) {
		TeamActivity team = next(asking, TeamActivity.class);
		ListView list = (ListView) team.findViewById(R.id.favorite_car_lv);
		// The fleet rows load asynchronously, so the helper waits for a first child before
		// clicking position 0.
		waitFor("fleet rows", () -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Passes the picker's result back to the asking screen, which then shows the chosen
		// driver's plate.
		resultTo(team, asking);
	}

	private static String text(View view) {
		// Casts to TextView, so an id that names another kind of view throws ClassCastException.
		return ((TextView) view).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/** The waybill the detail screen was opened with, as the server keeps it. */
	private JSONObject kept(Activity detail) throws Exception {
		// Reads KEY_ID from the intent that started the detail screen, asks the API for that
		// waybill, and returns the inner waybill object.
		return new JSONObject(api("shipper/waybill?id=" + detail.getIntent().getStringExtra("KEY_ID"))).getJSONObject("waybill");
	}

	@Test
	public void normalWaybillIsKeptWithWhatWasTyped() throws Exception {
		MainActivity main = publisher();
		click(main, R.id.publish_btn);
		ProductInfoActivity product = next(main, ProductInfoActivity.class);
		// Next with no cargo type chosen must be refused with a toast and must leave the goods
		// form open.
		click(product, R.id.btn_next);
		waitForToast("请选择货物类型");
		click(product, R.id.tv_product_zhonghuo);
		type(product, R.id.edt_weight, "10");
		click(product, R.id.lay_car_meters);
		choose("9.6");
		click(product, R.id.tv_cartype_boxes);
		click(product, R.id.btn_next);
		ConfirmAddressActivity confirm = next(product, ConfirmAddressActivity.class);

		click(confirm, R.id.lin_start_delivery_adress);
		choose("北京市", "市辖区", "朝阳区");
		pickDay(confirm, 1);
		type(confirm, R.id.edt_price, "3000");
		// Commit before a destination is chosen is refused. The start address, date and price stay
		// filled for the second attempt.
		click(confirm, R.id.btn_commit);
		waitForToast("请选择交货地的省市地区");
		click(confirm, R.id.lin_select_goods_adress);
		choose("上海市", "市辖区", "浦东新区");
		click(confirm, R.id.btn_commit);
		waitForToast("发布订单成功！");
		OrderDetailNewActivity detail = next(confirm, OrderDetailNewActivity.class);
		// The address form's result, handed back to the goods form, must make that form finish as
		// well.
		resultTo(confirm, product);
		assertTrue("the goods form closes too", product.isFinishing());

		// Each stored field traces back to a step above: the heavy button gives type heavy and the
		// box button gives van. The Beijing Chaoyang pick gives 110105 and the Shanghai Pudong
		// pick gives 310115. A typed price with no mode chosen gives the fix mode.
		JSONObject w = kept(detail);
		assertEquals("heavy", w.getString("type"));
		assertEquals(10, w.getDouble("weight"), 0);
		assertEquals("van", w.getString("vehicleModel"));
		assertEquals("9.6", w.getString("vehicleLength"));
		assertEquals("110105", w.getJSONObject("from").getString("areaCode"));
		assertEquals("310115", w.getJSONObject("to").getString("areaCode"));
		assertEquals(midnight(1), w.getLong("deliveryTime"));
		assertEquals("fix", w.getString("pricingMode"));
		assertEquals(3000, w.getInt("bid"));
		assertEquals("publishing", w.getString("state"));
		// The detail screen fills in asynchronously; once the price shows, the address texts are
		// ready to read.
		waitFor("detail", () -> text(detail, R.id.tv_product_offer).equals("3000元"));
		assertEquals("北京市朝阳区", text(detail, R.id.tv_product_startLocation));
		assertEquals("上海市浦东新区", text(detail, R.id.tv_product_endlocation));
	}

	@Test
	public void heavyCargoSendsOnlyAWeightAndBulkyOnlyASize() throws Exception {
		MainActivity main = publisher();
		click(main, R.id.publish_btn);
		ProductInfoActivity product = next(main, ProductInfoActivity.class);
		click(product, R.id.tv_proudct_else);
		type(product, R.id.edt_weight, "10");
		// Weight and size are both typed while the other cargo type is selected. Switching to
		// heavy must then disable the size field and leave the size out of what is sent.
		type(product, R.id.edt_chicun, "30");
		click(product, R.id.tv_product_zhonghuo);
		assertFalse(product.findViewById(R.id.edt_chicun).isEnabled());
		click(product, R.id.lay_car_meters);
		choose("9.6");
		click(product, R.id.tv_cartype_boxes);
		click(product, R.id.btn_next);
		// getNextStartedActivity removes the intent it returns, so the second call below sees the
		// start from the second next press and not this one.
		JSONObject heavy = new JSONObject(shadowOf(product).getNextStartedActivity().getStringExtra("KEY_INFO"));
		assertEquals("10", heavy.getString("weight"));
		assertFalse(heavy.has("volume"));

		// Switching to bulky disables the weight field. The size is typed again, and the sent
		// KEY_INFO must carry only the volume.
		click(product, R.id.tv_product_paohuo);
		assertFalse(product.findViewById(R.id.edt_weight).isEnabled());
		type(product, R.id.edt_chicun, "30");
		click(product, R.id.btn_next);
		JSONObject bulky = new JSONObject(shadowOf(product).getNextStartedActivity().getStringExtra("KEY_INFO"));
		assertEquals("30", bulky.getString("volume"));
		assertFalse(bulky.has("weight"));
	}

	/** RecordButton reads the wall clock: instrumented, it reads the host's clock that the test moves. */
	@Test
	@Config(instrumentedPackages = "com.lornera.wuliubao.view.custom.RecordButton")
	public void voiceNoteIsRecordedUploadedReplayedAndPublished() throws Exception {
		ConfirmAddressActivity confirm = goods(publisher(), R.id.tv_product_paohuo, R.id.edt_chicun, "30", "13.0", R.id.tv_cartype_pingban);
		ImageView play = (ImageView) confirm.findViewById(R.id.img_chat_voice);
		// The 600 ms hold is refused with a toast and leaves the play icon hidden; the 3000 ms
		// hold after it is kept and uploaded.
		hold(confirm, 600);
		waitForToast("录音时间太短！");
		assertEquals(View.GONE, play.getVisibility());
		hold(confirm, 3000);
		assertEquals(View.VISIBLE, play.getVisibility());
		waitForToast("上传语音成功！");
		assertEquals("已上传", text(confirm, R.id.tv_recording));

		File folder = new File(Environment.getExternalStorageDirectory(), "Wuliubao/upload");
		// Exactly one file is in the upload folder, so the refused short recording left nothing
		// behind.
		File[] recorded = folder.listFiles();
		assertEquals(1, recorded.length);
		AnimationDrawable playing = (AnimationDrawable) play.getDrawable();
		// No media info is registered for the file yet, so the shadow player cannot open it and
		// the play animation must stop at once.
		play.performClick();
		assertFalse("a recording the player cannot open stops at once", playing.isRunning());
		// Registering a 3000 ms duration with no preparation delay lets the second click play.
		// Idling past that duration must stop the animation when playback completes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded[0].getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		play.performClick();
		assertTrue("plays", playing.isRunning());
		idle(4);
		assertTrue("the recording played to its end", !playing.isRunning());

		click(confirm, R.id.lin_select_goods_adress);
		choose("广东省", "深圳市", "南山区");
		// The picker accepts a day in the past; only the commit refuses it.
		pickDay(confirm, -1);
		click(confirm, R.id.btn_commit);
		waitForToast("不能选择过去时间");
		pickDay(confirm, 2);
		hold(confirm, 2000);
		// The button is pressed directly, without idling, so the upload started by the new hold
		// has not answered yet. The commit must be refused while it is in flight.
		confirm.findViewById(R.id.btn_commit).performClick();
		assertEquals("the new recording is still uploading", "录音正在上传中，请稍候", ShadowToast.getTextOfLatestToast());
		waitForToast("上传语音成功！");
		click(confirm, R.id.btn_commit);
		waitForToast("发布订单成功！");
		OrderDetailNewActivity detail = next(confirm, OrderDetailNewActivity.class);
		// Publishing must leave the upload folder empty.
		assertEquals("the upload folder is cleaned", 0, folder.listFiles().length);

		// No price was typed, so the mode is negotiable. The stored audio starts with the header
		// ShadowRecordedMediaRecorder writes, which shows the recorded file reached the server.
		JSONObject w = kept(detail);
		assertEquals("bulky", w.getString("type"));
		assertEquals("30", w.getString("volume"));
		assertEquals("negotiable", w.getString("pricingMode"));
		assertEquals("440305", w.getJSONObject("to").getString("areaCode"));
		assertTrue(api("file/" + w.getString("audioRecordFileName")).startsWith("#!AMR"));
		waitFor("detail", () -> text(detail, R.id.tv_product_offer).equals("面议"));
		assertEquals("录音", text(detail, R.id.tv_is_recording));
		assertEquals("深圳市南山区", text(detail, R.id.tv_product_endlocation));
	}

	@Test
	@Config(instrumentedPackages = "com.lornera.wuliubao.view.custom.RecordButton")
	public void waybillForOneFleetDriverWithAVoiceNote() throws Exception {
		MainActivity main = publisher();
		// Adds driver D1 to the shipper's fleet on the server before the fleet tab loads its list.
		apiPost("favor/driver", "{\"driverId\":\"D1\"}");
		click(main, R.id.main_tab_team);
		// MainActivity hosts its tabs through LocalActivityManager, and the fleet tab's activity
		// is kept under its class name as the id.
		FavoriteCarMainActivity fleet = (FavoriteCarMainActivity) main.getLocalActivityManager().getActivity(FavoriteCarMainActivity.class.getName());
		// The rows sit in the first fragment's pull-to-refresh list, whose inner ListView has the
		// id android.R.id.list.
		ListView list = (ListView) fleet.getSupportFragmentManager().getFragments().get(0).getView()
				.findViewById(R.id.pull_refresh_list).findViewById(android.R.id.list);
		waitFor("fleet row", () -> list.findViewById(R.id.btn_ding) != null);
		// Header views take the first positions, so the first driver row is at index
		// getHeaderViewsCount(). Clicking it must open the row's action area, which holds the
		// directional button.
		View row = list.getChildAt(list.getHeaderViewsCount());
		list.performItemClick(row, list.getHeaderViewsCount(), 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.do_lay).getVisibility());
		row.findViewById(R.id.btn_ding).performClick();
		ShadowLooper.idleMainLooper();
		ComfirmDirectionalActivity form = next(fleet, ComfirmDirectionalActivity.class);
		assertEquals("您已选择定向车主：京A10001", text(form, R.id.select_car_info));

		// Weight is typed under the other cargo type, then bulky is chosen. The stored waybill
		// must keep the volume and a null weight.
		click(form, R.id.tv_proudct_else);
		type(form, R.id.edt_weight, "10");
		click(form, R.id.tv_product_paohuo);
		type(form, R.id.edt_chicun, "30");
		click(form, R.id.lin_select_goods_adress);
		choose("上海市", "市辖区", "徐汇区");
		pickDay(form, 1);
		click(form, R.id.btn_commit);
		// Commit is refused while no price has been typed on this form.
		waitForToast("请输入价格");
		type(form, R.id.edt_price, "2500");
		hold(form, 2000);
		form.findViewById(R.id.btn_commit).performClick();
		assertEquals("the recording is still uploading", "录音正在上传中，请稍候", ShadowToast.getTextOfLatestToast());
		waitForToast("上传语音成功！");
		click(form, R.id.btn_commit);
		waitForToast("发布订单成功！");
		OrderDetailNewActivity detail = next(form, OrderDetailNewActivity.class);

		JSONObject w = kept(detail);
		// isSpecific marks the waybill as directional. The detail screen shows the chosen driver's
		// plate once it has loaded.
		assertTrue(w.getBoolean("isSpecific"));
		assertEquals("van", w.getString("vehicleModel"));
		assertEquals("30", w.getString("volume"));
		assertTrue("no weight for bulky goods", w.isNull("weight"));
		assertEquals(2500, w.getInt("bid"));
		assertEquals("310104", w.getJSONObject("to").getString("areaCode"));
		assertTrue(api("file/" + w.getString("audioRecordFileName")).startsWith("#!AMR"));
		waitFor("detail", () -> text(detail, R.id.tv_license_plate_number).equals("京A10001"));
		assertEquals("2500元", text(detail, R.id.tv_product_offer));
		assertEquals("上海市徐汇区", text(detail, R.id.tv_product_endlocation));
	}

	@Test
	public void olderPublishScreensWithABiddingPrice() throws Exception {
		publisher();
		// Adds D2 to the fleet so the driver picker has a row to choose.
		apiPost("favor/driver", "{\"driverId\":\"D2\"}");
		// These screens are built directly rather than reached from the main screen.
		OrderTypeSelectActivity select = Robolectric.buildActivity(OrderTypeSelectActivity.class).setup().get();
		click(select, R.id.btn_select_dingxiang);
		pickDriver(select);
		assertEquals("您已选择定向车主：京B20002", text(next(select, ComfirmDirectionalActivity.class), R.id.select_car_info));

		// The goods arrive as KEY_INFO, built from GOODS with tomorrow's midnight as the delivery
		// time.
		Intent info = new Intent(context(), ComfirElseInfoActivity.class).putExtra("KEY_INFO", GOODS + midnight(1) + "}");
		ComfirElseInfoActivity form = Robolectric.buildActivity(ComfirElseInfoActivity.class, info).setup().get();
		click(form, R.id.btn_sel_car);
		pickDriver(form);
		assertEquals("您已选择定向车主：京B20002", text(form, R.id.label_sel_car));
		// This screen records on a tap instead of a hold. Its dialog asks for back to stop, and
		// pressing back ends the recording and uploads it.
		click(form, R.id.tv_recording);
		Dialog recording = ShadowDialog.getLatestDialog();
		assertEquals("正在录音，按返回停止...", text(recording.findViewById(R.id.common_dialog_progress_msg)));
		recording.onBackPressed();
		waitForToast("上传语音成功！");
		assertEquals("已上传", text(form, R.id.tv_recording));
		click(form, R.id.btn_commit);
		// Commit is refused until a pricing mode is chosen.
		waitForToast("请选择价格模式");
		click(form, R.id.tv_bidding);
		// With bidding chosen, typing 100 fills the low price with 50, and both values reach the
		// server as bid and minBid.
		type(form, R.id.edt_price, "100");
		assertEquals("50", text(form, R.id.edt_price_low));
		click(form, R.id.btn_commit);
		waitForToast("发布订单成功！");

		JSONObject w = kept(next(form, OrderDetailNewActivity.class));
		assertEquals("bidding", w.getString("pricingMode"));
		assertEquals(100, w.getInt("bid"));
		assertEquals(50, w.getInt("minBid"));
		assertTrue(w.getBoolean("isSpecific"));
		assertTrue(w.has("audioRecordFileName"));
		// The consignor name must match the seeded shipper's.
		assertEquals("王货主", w.getJSONObject("consignor").getString("name"));
	}

	@Test
	public void previewThenPublish() throws Exception {
		publisher();
		// A complete fix-price waybill for 1500, with the shipper's details appended to GOODS.
		String waybill = GOODS + midnight(1) + ",\"pricingMode\":\"fix\",\"bid\":1500,\"shipper\":{\"nickName\":\"王货主\",\"phone\":\"13800000003\"}}";
		Intent info = new Intent(context(), OrderPreviewActivity.class).putExtra("KEY_INFO", waybill);
		OrderPreviewActivity preview = Robolectric.buildActivity(OrderPreviewActivity.class, info).setup().get();
		// Type, weight, start place, vehicle model, price mode and price are joined with spaces
		// and compared as one string, so a single mismatch shows the whole line. The weight string
		// "10" is expected to show as 10.0.
		assertEquals("重货 10.0吨 北京市朝阳区 箱式 常规 1500元", text(preview, R.id.tv_product_type) + " " + text(preview, R.id.tv_product_weight)
				+ " " + text(preview, R.id.tv_product_startLocation) + " " + text(preview, R.id.tv_request_car_type)
				+ " " + text(preview, R.id.tv_price_mode) + " " + text(preview, R.id.tv_product_offer));
		// The bottom button publishes and opens OrderDetailActivity, not the
		// OrderDetailNewActivity the other flows reach.
		click(preview, R.id.btn_bottom);
		waitForToast("发布订单成功！");
		JSONObject w = kept(next(preview, OrderDetailActivity.class));
		assertEquals(1500, w.getInt("bid"));
		assertEquals("310115", w.getJSONObject("to").getString("areaCode"));
		assertEquals("publishing", w.getString("state"));
	}
}
