/*
 * Covers three feedback screens: holding the record button on the voice feedback screen, the older
 * complaint form with text, two gallery photos and a recording, and the followed addresses table.
 * Each flow is driven through the views and then checked on the server through partyList and api,
 * including that stored voice files start with the AMR header. hold presses a view, moves the
 * device clock with idle and lifts, which sets how long a recording lasts; image writes a JPEG
 * into the cache directory and fromGallery hands it back as the result of the photo dialog's
 * gallery item.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.view.activity.ContactCustomerActivity;
import com.lornera.wuliubao.view.activity.ContactCustomerActivity2;
import com.lornera.wuliubao.view.activity.FocusOnCityActivity;
import com.lornera.wuliubao.view.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Voice feedback from the drawer, the older complaint form, and the followed addresses screen. The
 * record button's package is instrumented so that it reads the device's clock, which idle() moves.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.lornera.wuliubao.view.custom")
public class FeedbackTest extends AppTestCase {

	@Test
	public void heldRecordingIsUploadedAndSentAsFeedback() throws Exception {
		loginAs("13800000003");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.lin_contactcustomer);
		ContactCustomerActivity2 voice = next(main, ContactCustomerActivity2.class);
		View button = voice.findViewById(R.id.complaint_record_up);

		// A 0 s hold is refused as too short and nothing is sent; the 3 s hold uploads the
		// recording and stores exactly one feedback entry for the logged-in shipper.
		hold(button, 0);
		waitForToast("录音时间太短！");
		hold(button, 3);
		waitForToast("谢谢您的建议！");

		JSONArray kept = partyList("feedback", "");
		assertEquals(1, kept.length());
		JSONObject fb = kept.getJSONObject(0);
		assertEquals("13800000003", fb.getString("shipper"));
		// "#!AMR" is how an AMR file begins, so the attachment is the recording itself.
		assertTrue(api("file/" + fb.getString("attachmentFile1")).startsWith("#!AMR"));
	}

	@Test
	public void olderComplaintSendsTextPhotosAndVoice() throws Exception {
		loginAs("13800000003");
		ContactCustomerActivity form = Robolectric.buildActivity(ContactCustomerActivity.class).setup().get();
		// An empty form is refused before anything is sent.
		click(form, R.id.complaint_sub);
		waitForToast("至少要填一项");

		// The spaces around the text check that the stored remark is trimmed.
		type(form, R.id.complaint_content, "  司机迟到两小时 ");
		click(form, R.id.check_complaint_photo_1);
		fromGallery(form, image("a.jpg"));
		waitForToast("上传图片成功！");
		// Clearing the toasts means the next wait can only match the second photo's message, not
		// the one already shown.
		ShadowToast.reset();
		click(form, R.id.check_complaint_photo_2);
		fromGallery(form, image("b.jpg"));
		waitForToast("上传图片成功！");
		// On this form even a 0 s hold is uploaded, unlike on the voice feedback screen.
		hold(form.findViewById(R.id.complaint_record), 0);
		waitForToast("上传语音成功！");
		click(form, R.id.complaint_sub);
		waitForToast("投诉资料上传成功！");

		// Attachments 1 and 2 hold the two photos in the order they were picked, and 3 holds the
		// recording.
		JSONObject fb = partyList("feedback", "").getJSONObject(0);
		assertEquals("司机迟到两小时", fb.getString("remark"));
		assertTrue(fb.getString("attachmentFile1").endsWith(".jpg"));
		assertTrue(fb.getString("attachmentFile2").endsWith(".jpg"));
		assertTrue(api("file/" + fb.getString("attachmentFile3")).startsWith("#!AMR"));
	}

	@Test
	public void followedAddressesAreAddedListedAndDeleted() throws Exception {
		loginAs("13800000003");
		MyApplication app = (MyApplication) context();
		// The address screen is built only once the application has loaded its area codes.
		waitFor("area codes read", () -> app.areaCodeBean != null);
		FocusOnCityActivity focus = Robolectric.buildActivity(FocusOnCityActivity.class).setup().get();
		TableLayout table = (TableLayout) focus.findViewById(R.id.tableLayout);
		// An empty list still shows one row holding the add cell.
		waitFor("add cell", () -> table.getChildCount() == 1);

		addButton(table).performClick();
		// A municipality is chosen in one step, while a province needs a city after it; the third
		// add repeats an address and is refused, so the server still holds two.
		choose("北京市");
		waitForToast("添加地址成功！");
		waitFor("two cells", () -> cities(table).equals("北京市"));
		addButton(table).performClick();
		choose("广东省", "深圳市");
		waitForToast("添加地址成功！");
		waitFor("three cells", () -> cities(table).equals("北京市,深圳市"));
		addButton(table).performClick();
		choose("北京市");
		waitForToast("不能重复添加地址");
		assertEquals(2, new JSONArray(api("shipper/address")).length());

		// findViewById returns the first delete button in the table, which belongs to the first
		// address, so it is the first address that goes and the 440300 area code that stays.
		table.findViewById(R.id.new_city_delete).performClick();
		waitForToast("删除地址成功！");
		waitFor("one cell", () -> cities(table).equals("深圳市"));
		JSONArray kept = new JSONArray(api("shipper/address"));
		assertEquals(1, kept.length());
		assertEquals("440300", kept.getJSONObject(0).getString("areaCode"));
	}

	/** The shown address cells' names, in order. */
	private static String cities(TableLayout table) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < table.getChildCount(); r++) {
			android.view.ViewGroup row = (android.view.ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				android.view.ViewGroup cell = (android.view.ViewGroup) row.getChildAt(c);
				// A cell counts only when its first child is visible, so only address cells join,
				// comma separated, as in "北京市,深圳市".
				if (cell.getChildAt(0).getVisibility() == View.VISIBLE)
					b.append(b.length() == 0 ? "" : ",").append(((android.widget.TextView) cell.findViewById(R.id.tv_city)).getText());
			}
		}
		return b.toString();
	}

	private static View addButton(TableLayout table) {
		// Only the last row is searched, as the add cell follows the last address; no visible
		// second child in any of its cells fails the test.
		android.view.ViewGroup row = (android.view.ViewGroup) table.getChildAt(table.getChildCount() - 1);
		for (int c = 0; c < row.getChildCount(); c++) {
			View add = ((android.view.ViewGroup) row.getChildAt(c)).getChildAt(1);
			if (add.getVisibility() == View.VISIBLE)
				return add;
		}
		throw new AssertionError("no add cell");
	}

	/** Presses the view, keeps it held for the given seconds of the device's clock, and lifts. */
	private void hold(View view, long seconds) {
		// The up event keeps the down time and takes the clock after idle, so a 3 s hold gives an
		// event gap of about 3000 ms.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(seconds);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private File image(String name) throws Exception {
		// A 600x400 solid-colour bitmap compressed at quality 90 gives a real JPEG file for the
		// upload.
		Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		File f = new File(context().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Picks "从相册选择" in the photo dialog and hands back the image as the gallery would. */
	private void fromGallery(Activity host, File image) {
		assertNotNull("no photo dialog", ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 of the photo dialog is the gallery choice; its intent must be ACTION_GET_CONTENT
		// before the file's Uri is handed back as an OK result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}
}
