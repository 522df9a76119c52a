/*
 * Covers the personal information flows: avatar upload, ID and company verification, and editing
 * the personal info. Each test checks both the screens and the profile stored on the server, read
 * through api. Photo picks are simulated: image writes a one-colour bitmap to the cache, and pick
 * clicks an item in the latest photo AlertDialog and takes the started intent. fromGallery or
 * fromCamera then answers that intent through receiveResult. uploaded wraps a pick and waits for a
 * new toast with the expected text. NATIVE graphics mode gives bitmaps real pixels, so red can
 * read a colour back.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.CheckCompanyActivity;
import com.lornera.wuliubao.view.activity.CheckIdcardActivity;
import com.lornera.wuliubao.view.activity.EditInfoActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.PersonalInformationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The profile screen: the avatar, ID and company verification, editing the personal info. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {

	@Test
	public void avatarUploadedShowsInTheDrawer() throws Exception {
		MainActivity main = openMain("13800000003");
		ImageView drawerHead = (ImageView) main.findViewById(R.id.iv_head);
		// Before the upload the drawer head holds no red bitmap, so the later wait proves the new
		// avatar reached the drawer.
		assertFalse(red(drawerHead));

		click(main, R.id.lin_headimg);
		PersonalInformationActivity personal = next(main, PersonalInformationActivity.class);
		// Polled because the profile arrives later; the phone appearing shows that it was loaded.
		waitFor("phone shown", () -> "13800000003".equals(text(personal, R.id.tv_phone)));

		click(personal, R.id.lin_photo);
		// The lin_photo click must have opened the photo dialog that fromGallery answers.
		fromGallery(personal, image("avatar.png", Color.RED));
		waitForToast("上传头像成功！");
		// The server's profile must now hold an avatar value, whatever the screen shows.
		assertFalse(new JSONObject(api("shipper/profile")).isNull("avatar"));
		waitFor("profile reloaded", () -> Utility.getAccountInfo(personal).getAvatar() != null);

		click(personal, R.id.common_title_btn_back);
		resultTo(personal, main);
		// Only after the personal screen returns to main does the drawer head turn red, showing
		// that the avatar image was reloaded there.
		waitFor("avatar in the drawer", () -> red(drawerHead));
	}

	@Test
	public void idVerificationIsPendingThenApprovedAndOpensTheGatedTabs() throws Exception {
		MainActivity main = openMain("13800000001");
		click(main, R.id.lin_headimg);
		PersonalInformationActivity personal = next(main, PersonalInformationActivity.class);
		waitFor("profile shown", () -> "13800000001".equals(text(personal, R.id.tv_phone)));
		// The certification icon goes from norenzhengbgs to renzhenging once the ID is submitted,
		// and to renzhengbgs after approval.
		assertEquals(R.drawable.norenzhengbgs, icon(personal, R.id.iv_certified_img));

		click(personal, R.id.lin_id_card_certification);
		CheckIdcardActivity check = next(personal, CheckIdcardActivity.class);
		click(check, R.id.check_idcard_commit);
		// Each submit reports only the first missing item, in order: the name, then the ID
		// number's validity, then each photo.
		assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
		type(check, R.id.check_idcard_name, "张三");
		// Only the last character differs from the number accepted below, so this rejection comes
		// from the check character.
		type(check, R.id.check_idcard_num, "110105194912310021");
		click(check, R.id.check_idcard_commit);
		assertEquals("身份证校验码错误，不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
		type(check, R.id.check_idcard_num, "11010519491231002X");
		click(check, R.id.check_idcard_commit);
		assertEquals("请添加身份证正面照", ShadowToast.getTextOfLatestToast());

		click(check, R.id.check_idcard_photo_1);
		// The front photo comes from the camera and the other two from the gallery, so both paths
		// must lead to an upload. The third photo has its own success text.
		uploaded("上传图片成功！", () -> fromCamera(check, image("front.jpg", Color.BLUE)));
		click(check, R.id.check_idcard_photo_2);
		uploaded("上传图片成功！", () -> fromGallery(check, image("back.jpg", Color.GREEN)));
		click(check, R.id.check_idcard_photo_3);
		uploaded("上传名片图片成功！", () -> fromGallery(check, image("card.png", Color.YELLOW)));
		click(check, R.id.check_idcard_commit);
		waitForToast("认证信息提交成功！");
		// The submitted profile is stored but not approved, with the name and number as typed.
		JSONObject kept = new JSONObject(api("shipper/profile"));
		assertFalse(kept.getBoolean("approved"));
		assertEquals("张三", kept.getString("realName"));
		assertEquals("11010519491231002X", kept.getString("idCardNumber"));

		resultTo(check, personal);
		waitFor("pending shown", () -> icon(personal, R.id.iv_certified_img) == R.drawable.renzhenging);
		assertEquals("张三", text(personal, R.id.tv_nickname));
		click(personal, R.id.lin_id_card_certification);
		// While pending, the certification row starts nothing.
		assertNull("the row is closed while pending", shadowOf(personal).getNextStartedActivity());
		click(personal, R.id.common_title_btn_back);
		resultTo(personal, main);
		click(main, R.id.main_tab_order);
		assertEquals("您的信息正在审核中...", ShadowToast.getTextOfLatestToast());
		// The order tab stays unselected because the pending account is still gated.
		assertFalse(main.findViewById(R.id.main_tab_order).isSelected());

		// The approval is seen by opening the personal screen again, which shows the approved
		// icon, and returning to main. After that both gated tabs switch.
		party("audit", "phone=13800000001&approved=true");
		click(main, R.id.lin_headimg);
		PersonalInformationActivity again = next(main, PersonalInformationActivity.class);
		waitFor("approved shown", () -> icon(again, R.id.iv_certified_img) == R.drawable.renzhengbgs);
		click(again, R.id.common_title_btn_back);
		resultTo(again, main);
		click(main, R.id.main_tab_order);
		assertTrue(main.findViewById(R.id.main_tab_order).isSelected());
		click(main, R.id.main_tab_team);
		assertTrue(main.findViewById(R.id.main_tab_team).isSelected());
	}

	@Test
	public void companyVerificationIsSubmittedAndItsRowWaits() throws Exception {
		MainActivity main = openMain("13800000003");
		click(main, R.id.lin_headimg);
		PersonalInformationActivity personal = next(main, PersonalInformationActivity.class);
		waitFor("profile shown", () -> "13800000003".equals(text(personal, R.id.tv_phone)));

		click(personal, R.id.lin_business_certification);
		CheckCompanyActivity check = next(personal, CheckCompanyActivity.class);
		// With only the legal name typed, the submit reports the missing company name.
		type(check, R.id.check_company_legal_name, "张三");
		click(check, R.id.check_company_commit);
		assertEquals("请输入公司名称", ShadowToast.getTextOfLatestToast());
		type(check, R.id.check_company_name, "某某物流有限公司");
		click(check, R.id.check_company_photo_1);
		uploaded("上传图片成功！", () -> fromGallery(check, image("front.jpg", Color.BLUE)));
		click(check, R.id.check_company_photo_2);
		uploaded("上传图片成功！", () -> fromGallery(check, image("back.jpg", Color.GREEN)));
		click(check, R.id.check_company_commit);
		// Two photos are not enough: the licence, the third photo, is still required.
		assertEquals("请添加营业执照", ShadowToast.getTextOfLatestToast());
		click(check, R.id.check_company_photo_3);
		uploaded("上传图片成功！", () -> fromCamera(check, image("licence.jpg", Color.WHITE)));
		click(check, R.id.check_company_commit);
		waitForToast("营业执照认证信息提交成功！");
		// The company object holds the typed name and starts unapproved.
		JSONObject company = new JSONObject(api("shipper/profile")).getJSONObject("company");
		assertEquals("某某物流有限公司", company.getString("name"));
		assertFalse(company.getBoolean("approved"));

		resultTo(check, personal);
		waitFor("pending shown", () -> icon(personal, R.id.iv_no_certified_img) == R.drawable.renzhenging);
		click(personal, R.id.lin_business_certification);
		// Unlike the ID row, the pending business row toasts and starts no activity.
		assertEquals("正在审核中", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(personal).getNextStartedActivity());
	}

	@Test
	public void idPhotoPickedAgainWhoseUploadFailsIsAskedFor() throws Exception {
		CheckIdcardActivity check = Robolectric.buildActivity(CheckIdcardActivity.class).setup().get();
		type(check, R.id.check_idcard_name, "张三");
		type(check, R.id.check_idcard_num, "11010519491231002X");
		click(check, R.id.check_idcard_photo_1);
		uploaded("上传图片成功！", () -> fromGallery(check, image("front.jpg", Color.BLUE)));
		click(check, R.id.check_idcard_photo_2);
		uploaded("上传图片成功！", () -> fromGallery(check, image("back.jpg", Color.GREEN)));
		click(check, R.id.check_idcard_photo_3);
		uploaded("上传名片图片成功！", () -> fromGallery(check, image("card.png", Color.YELLOW)));
		// With the server stopped, re-picking the front photo fails to upload. The submit must
		// then ask for that photo again, so a failed re-pick clears the earlier upload.
		server.stop();
		click(check, R.id.check_idcard_photo_1);
		uploaded("上传图片失败，请稍后重试", () -> fromGallery(check, image("front2.jpg", Color.RED)));
		click(check, R.id.check_idcard_commit);
		assertEquals("not the earlier photo sent", "请添加身份证正面照", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licencePickedAgainWhoseUploadFailsIsAskedFor() throws Exception {
		CheckCompanyActivity check = Robolectric.buildActivity(CheckCompanyActivity.class).setup().get();
		type(check, R.id.check_company_name, "某某物流有限公司");
		type(check, R.id.check_company_legal_name, "张三");
		click(check, R.id.check_company_photo_1);
		uploaded("上传图片成功！", () -> fromGallery(check, image("front.jpg", Color.BLUE)));
		click(check, R.id.check_company_photo_2);
		uploaded("上传图片成功！", () -> fromGallery(check, image("back.jpg", Color.GREEN)));
		click(check, R.id.check_company_photo_3);
		uploaded("上传图片成功！", () -> fromGallery(check, image("licence.jpg", Color.WHITE)));
		// The same rule for the licence: after a failed re-pick there must be no licence left to
		// submit.
		server.stop();
		click(check, R.id.check_company_photo_3);
		uploaded("上传图片失败，请稍后重试", () -> fromGallery(check, image("licence2.jpg", Color.RED)));
		click(check, R.id.check_company_commit);
		assertEquals("not the earlier licence sent", "请添加营业执照", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editInfoSendsPhoneNicknameAndGender() throws Exception {
		loginAs("13800000002");
		// KEY_FROM 0 is passed explicitly. The phone is typed but the name is missing, so the
		// first submit asks for the name.
		EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class,
				new Intent(context(), EditInfoActivity.class).putExtra("KEY_FROM", 0)).setup().get();
		type(edit, R.id.edit_info_phone, "13800000002");
		click(edit, R.id.edit_info_commit);
		assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_info_name, "王五");
		click(edit, R.id.edit_info_sex_layout);
		// choose picks the option from the gender dialog; the field shows it, and the server
		// stores it as female.
		choose("女");
		assertEquals("女", text(edit, R.id.edit_info_sex));
		click(edit, R.id.edit_info_commit);
		waitForToast("修改个人信息成功！");
		// A successful save finishes the edit screen.
		assertTrue(edit.isFinishing());
		JSONObject kept = new JSONObject(api("shipper/profile"));
		assertEquals("王五", kept.getString("nickName"));
		assertEquals("female", kept.getString("gender"));
	}

	/** Runs a photo pick and waits for the upload's toast. */
	private void uploaded(String toast, ThrowingRunnable pick) throws Exception {
		// The count is taken before the pick so that an older toast with the same text cannot
		// satisfy the wait; the wait needs both a new toast and the expected text.
		int shown = ShadowToast.shownToastCount();
		pick.run();
		waitFor(toast, () -> ShadowToast.shownToastCount() > shown && toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Lets pick lambdas throw checked exceptions, which Runnable does not allow.
	 */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	private static int icon(Activity a, int id) {
		// Reads the resource id that the ImageView's drawable was created from, as recorded by
		// Robolectric, so icons can be compared by resource.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Whether the view shows a bitmap whose centre is red (the test images are one colour, saved as JPEG on the way). */
	private static boolean red(ImageView view) {
		// Any drawable that is not a BitmapDrawable counts as not red.
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// A null bitmap gives colour 0, which fails. The thresholds tolerate compression loss: a
		// centre pixel of (230, 20, 10) passes, while (180, 0, 0) or (255, 80, 0) fails.
		int c = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A small image of one colour, written where a gallery would hand it over. */
	private File image(String name, int color) throws Exception {
		// The 40×30 ARGB bitmap is filled with one colour, so every pixel, including the centre
		// that red samples, has that colour.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(context().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The format follows the name: .png gives PNG, anything else gives JPEG at quality 90,
			// which is why the colour checks allow some loss.
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Picks "从相册选择" in the helper's dialog and returns the image as the gallery would. */
	private void fromGallery(Activity host, File image) {
		// Item 1 of the photo dialog must start ACTION_GET_CONTENT; the answer is a file URI
		// pointing at the image.
		Intent picker = pick(host, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	/** Picks "拍照" and lets the camera write the image to the EXTRA_OUTPUT it was given. */
	private void fromCamera(Activity host, File image) {
		// Item 0 must start ACTION_IMAGE_CAPTURE.
		Intent camera = pick(host, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No camera writes the file here, so the content resolver serves the image's bytes
		// whenever the app opens the EXTRA_OUTPUT URI. FileNotFoundException is wrapped because
		// the supplier cannot throw checked exceptions.
		shadowOf(host.getContentResolver()).registerInputStreamSupplier(output, () -> {
			try {
				return new FileInputStream(image);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		// The camera result carries no data intent, so the app must read the image from the output
		// URI.
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private Intent pick(Activity host, int item) {
		// Uses the latest AlertDialog, so the photo dialog must be the most recent one shown. The
		// item click starts the chosen intent, which getNextStartedActivity then takes off the
		// queue.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no photo dialog", dialog != null && dialog.isShowing());
		shadowOf(dialog).clickOnItem(item);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}
}
