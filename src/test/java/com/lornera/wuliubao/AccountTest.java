/*
 * JUnit tests that drive the account screens under Robolectric, starting from the login screen, by
 * typing into fields, clicking, and then checking toasts, button labels and which activity was
 * started next. Server replies arrive on other threads, so they are awaited with waitFor and
 * waitForToast, while countdowns are advanced with tick. Verification codes the app requested are
 * read back through party("code", ...), and stored data is checked through api(...). The helpers
 * at the end build an incoming SMS broadcast, click dialog buttons and read RegisterActivity's
 * private areaCode by reflection.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.EditPasswordActivity;
import com.lornera.wuliubao.view.activity.ForgetPasswordActivity;
import com.lornera.wuliubao.view.activity.LoginActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.MoreActivity;
import com.lornera.wuliubao.view.activity.PersonalInformationActivity;
import com.lornera.wuliubao.view.activity.RegisterActivity;
import com.lornera.wuliubao.view.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: register, voice code, reset and change the password, log out, the More page. */
public class AccountTest extends AppTestCase {
	/**
	 * An unregistered number used for sign-up; refusedPhonesAndCodes also relies on it being
	 * unknown to the password-reset request.
	 */
	private static final String NEW_PHONE = "13900000009";

	/**
	 * setup() takes the activity through create, start and resume, so it is ready for clicks.
	 */
	private LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** The screen that the given button of a new login screen opens. */
	private <T extends Activity> T fromLogin(int button, Class<T> screen) {
		LoginActivity login = login();
		click(login, button);
		return next(login, screen);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Logs in on the login screen and returns the main screen it opens. */
	private MainActivity logIn(LoginActivity login, String phone, String password) {
		type(login, R.id.login_mobile, phone);
		type(login, R.id.login_password, password);
		click(login, R.id.login_commit);
		// Login answers from a network thread, so the looper is idled until an activity start is
		// queued; next then checks that it is Main.
		waitFor("main opened", () -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, MainActivity.class);
	}

	@Test
	public void registerWithTheSentCodeThenLogIn() throws Exception {
		// the area data and the location the screen reads its area code from
		waitFor("area data and location", () -> ((MyApplication) context()).areaCodeBean != null
				&& Utility.getCurrentLocation(context()) != null);
		LoginActivity login = login();
		click(login, R.id.login_register);
		RegisterActivity register = next(login, RegisterActivity.class);

		// Ten digits fail the local format check, so the toast is already there without waiting
		// for the server.
		type(register, R.id.register_mobile, "1390000000");
		click(register, R.id.register_get_code);
		assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());

		type(register, R.id.register_mobile, NEW_PHONE);
		click(register, R.id.register_get_code);
		waitForToast("获取验证码成功！");
		// Once a code has been sent, the button becomes a 120-second countdown.
		assertEquals("120秒后重试", text(register, R.id.register_get_code));
		// The code the server issued for this phone, read as the SMS side sees it.
		String code = party("code", "phone=" + NEW_PHONE).getString("code");

		type(register, R.id.register_password, "abc123");
		type(register, R.id.register_repeat, "abc1234");
		// The screen is expected to take the code out of incoming SMS: a message without one
		// leaves the field empty, and the next one, which holds the code, fills it in.
		receiveSms("您的货单已有3位司机报价");
		assertEquals("", text(register, R.id.register_code));
		receiveSms("您的验证码是" + code + "，2分钟内有效");
		assertEquals(code, text(register, R.id.register_code));
		// abc123 and abc1234 differ; that is checked before any request, so the toast is
		// immediate.
		click(register, R.id.register_commit);
		assertEquals("重复密码与原密码不符", ShadowToast.getTextOfLatestToast());

		type(register, R.id.register_repeat, "abc123");
		// Commit waits until the register screen has filled its private areaCode, which the server
		// then stores with the profile.
		waitFor("area code looked up", () -> areaCodeLookedUp(register));
		click(register, R.id.register_commit);
		waitForToast("注册成功！");
		assertTrue(register.isFinishing());

		// The same login screen is reused; registering finished only the register screen.
		logIn(login, NEW_PHONE, "abc123");
		JSONObject profile = new JSONObject(api("shipper/profile"));
		assertEquals("110101", profile.getString("areaCode")); // 东城区, where the location stand-in is
		// A newly registered shipper has no approval state yet.
		assertTrue(profile.isNull("approved"));
	}

	@Test
	public void voiceCodeWhenNoSmsArrives() throws Exception {
		RegisterActivity register = fromLogin(R.id.login_register, RegisterActivity.class);
		View voice = register.findViewById(R.id.register_get_phone);
		type(register, R.id.register_mobile, NEW_PHONE);
		click(register, R.id.register_get_code);
		waitForToast("获取验证码成功！");
		// With something typed in the code field, the 10-second mark must leave the voice-code
		// button hidden.
		type(register, R.id.register_code, "1");
		tick(10);
		assertEquals(View.GONE, voice.getVisibility());
		// 10 + 110 = 120 seconds, so the countdown has run out and the button shows its idle label
		// again.
		tick(110);
		assertEquals("获取验证码", text(register, R.id.register_get_code));

		// Second round with the code field empty: at the 10-second mark the screen toasts that no
		// code was entered and offers the voice call.
		type(register, R.id.register_code, "");
		click(register, R.id.register_get_code);
		waitFor("a new countdown", () -> text(register, R.id.register_get_code).equals("120秒后重试"));
		String code = party("code", "phone=" + NEW_PHONE).getString("code");
		tick(10);
		assertEquals("未输入验证码", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, voice.getVisibility());
		click(register, R.id.register_get_phone);
		waitForToast("验证码将以语音形式提供，请稍后！");
		assertEquals(View.GONE, voice.getVisibility());
		// the call reads out the code still in force
		assertEquals(code, party("code", "phone=" + NEW_PHONE).getString("code"));
	}

	@Test
	public void resetTheForgottenPasswordThenLogIn() throws Exception {
		LoginActivity login = login();
		click(login, R.id.login_forget);
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		type(forget, R.id.forget_mobile, "13800000003");
		click(forget, R.id.forget_get_code);
		waitForToast("获取验证码成功！");
		// Reset codes are kept under their own purpose, so the query names it.
		String code = party("code", "phone=13800000003&purpose=resetPassword").getString("code");

		type(forget, R.id.forget_password, "654321");
		type(forget, R.id.forget_repeat, "654321");
		click(forget, R.id.forget_commit);
		// Without a code, the form is refused locally before any request is sent.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		type(forget, R.id.forget_code, code);
		click(forget, R.id.forget_commit);
		waitForToast("重置密码成功！");
		assertTrue(forget.isFinishing());
		// Logging in with the new password shows the reset reached the server.
		logIn(login, "13800000003", "654321");
	}

	@Test
	public void changeThePassword() throws Exception {
		// Each test gets a freshly started server, so the reset in the previous test does not
		// carry over and the starting password 123456 still holds.
		MainActivity main = logIn(login(), "13800000003", "123456");
		click(main, R.id.lin_headimg);
		PersonalInformationActivity info = next(main, PersonalInformationActivity.class);
		click(info, R.id.lin_update_password);
		EditPasswordActivity edit = next(info, EditPasswordActivity.class);

		type(edit, R.id.edit_password_old, "000000");
		type(edit, R.id.edit_password_new, "654321");
		type(edit, R.id.edit_password_again, "654321");
		click(edit, R.id.edit_password_commit);
		// A wrong old password gets its own toast, and the change is not applied: 123456 still
		// works below.
		assertEquals("原密码输入错误", ShadowToast.getTextOfLatestToast());

		type(edit, R.id.edit_password_old, "123456");
		click(edit, R.id.edit_password_commit);
		waitForToast("修改密码成功！");
		// A successful change opens a new login screen with the phone kept and the password
		// cleared, and finishes both the edit and main screens.
		LoginActivity login = next(edit, LoginActivity.class);
		assertTrue(edit.isFinishing());
		assertTrue(main.isFinishing());
		assertEquals("13800000003", text(login, R.id.login_mobile));
		assertEquals("", text(login, R.id.login_password));

		type(login, R.id.login_mobile, "13800000003");
		type(login, R.id.login_password, "123456");
		click(login, R.id.login_commit);
		// The old password is now refused, which this screen reports with the network-failure
		// toast.
		waitForToast("网络连接失败");
		logIn(login, "13800000003", "654321");
	}

	@Test
	public void logOutThenSplashRoutesToLogin() throws Exception {
		MainActivity main = logIn(login(), "13800000003", "123456");
		click(main, R.id.lin_headimg);
		// Kept so the logout result can be handed back to Main below, as the system would do when
		// info finishes.
		Intent opened = shadowOf(main).peekNextStartedActivity();
		PersonalInformationActivity info = next(main, PersonalInformationActivity.class);
		click(info, R.id.btn_cancellation_of_account);
		LoginActivity login = next(info, LoginActivity.class);
		assertTrue(info.isFinishing());
		assertEquals("13800000003", text(login, R.id.login_mobile));
		assertEquals("", text(login, R.id.login_password));
		// Delivers info's result code to main, which must then finish itself.
		shadowOf(main).receiveResult(opened, shadowOf(info).getResultCode(), null);
		assertTrue(main.isFinishing());

		// With this guide code stored and the password cleared by logout, Splash's 3-second wait
		// must end in the login screen.
		Utility.saveIntToLightDB(context(), "SP_MAIN_LAST_GUIDE_CODE", 1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(3);
		next(splash, LoginActivity.class);
	}

	@Test
	public void morePageLogsOutAfterAskingOrOpensLogin() throws Exception {
		loginAs("13800000003");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// The label holds a full-width space between the two characters, and the comparison must
		// match it exactly.
		assertEquals("注　销", text(more, R.id.more_cancel));
		click(more, R.id.more_cancel);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否要退出登录？？", shadowOf(ask).getMessage().toString());
		// The negative button keeps the account logged in, so the stored password is still there.
		clickDialog(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("123456", Utility.getStringFromLightDB(more, "SP_MAIN_PASSWORD"));

		click(more, R.id.more_cancel);
		clickDialog((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		next(more, LoginActivity.class);
		assertTrue(more.isFinishing());
		// The positive button clears the stored password and relabels the button as login, even
		// though this screen is finishing.
		assertEquals("", Utility.getStringFromLightDB(more, "SP_MAIN_PASSWORD"));
		assertEquals("登　录", text(more, R.id.more_cancel));

		// A fresh More page with no password opens login straight from the same button, without
		// asking.
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		click(more, R.id.more_cancel);
		next(more, LoginActivity.class);
	}

	@Test
	public void countdownStopsWithTheScreen() throws Exception {
		ActivityController<ForgetPasswordActivity> screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
		ForgetPasswordActivity forget = screen.get();
		type(forget, R.id.forget_mobile, "13800000003");
		click(forget, R.id.forget_get_code);
		waitForToast("获取验证码成功！");
		screen.pause().stop().destroy(); // closed by the system, not through back()
		// Had the countdown kept running after destroy, the label would show a lower number by
		// now.
		tick(3);
		assertEquals("120秒后重试", text(forget, R.id.forget_get_code));
	}

	@Test
	public void refusedPhonesAndCodes() throws Exception {
		RegisterActivity register = fromLogin(R.id.login_register, RegisterActivity.class);
		type(register, R.id.register_mobile, "13800000001"); // taken
		click(register, R.id.register_get_code);
		waitForToast("获取验证码失败，请稍后重试");
		assertEquals("获取验证码", text(register, R.id.register_get_code));

		type(register, R.id.register_mobile, NEW_PHONE);
		click(register, R.id.register_get_code);
		waitForToast("获取验证码成功！");
		String code = party("code", "phone=" + NEW_PHONE).getString("code");
		type(register, R.id.register_password, "123456");
		type(register, R.id.register_repeat, "123456");
		// A six-digit code that is sure to differ from the issued one.
		type(register, R.id.register_code, code.equals("000000") ? "111111" : "000000");
		click(register, R.id.register_commit);
		waitForToast("注册失败，请稍后重试");
		// A failed registration leaves the screen open for another try.
		assertFalse(register.isFinishing());

		ForgetPasswordActivity forget = fromLogin(R.id.login_forget, ForgetPasswordActivity.class);
		type(forget, R.id.forget_mobile, NEW_PHONE); // not registered
		click(forget, R.id.forget_get_code);
		waitForToast("获取验证码失败，请稍后重试");
	}

	/** The phone receives an SMS, as the telephony stack broadcasts it: one GSM SMS-DELIVER PDU in UCS-2 from 10690000. */
	private void receiveSms(String text) throws Exception {
		// The message body is the text as big-endian UTF-16 bytes.
		byte[] body = text.getBytes("UTF-16BE");
		// The fixed header's last byte is the body's length in bytes; the body follows the header
		// directly.
		byte[] head = { 0, 4, 8, (byte) 0x81, 0x01, (byte) 0x96, 0, 0, 0, 8, 0x51, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length };
		byte[] pdu = java.util.Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, pdu, head.length, body.length);
		// Sent as the platform's SMS-received broadcast carrying a single PDU in the pdus array
		// with the 3gpp format, so it reaches any receiver registered for incoming SMS.
		context().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new byte[][] { pdu }).putExtra("format", "3gpp"));
		// Receivers run on the main looper, so it is idled before the test reads their effects.
		ShadowLooper.idleMainLooper();
	}

	/** Lets the given seconds pass one by one, as the countdown's chained messages need. */
	private void tick(int seconds) {
		for (int i = 0; i < seconds; i++)
			idle(1);
	}

	/**
	 * Idling after the click lets the dialog's listener run before the caller checks its effects.
	 */
	private static void clickDialog(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * True once the private areaCode holds something other than an empty string; a renamed or
	 * missing field fails the test with a RuntimeException.
	 */
	private static boolean areaCodeLookedUp(RegisterActivity register) {
		try {
			java.lang.reflect.Field f = RegisterActivity.class.getDeclaredField("areaCode");
			f.setAccessible(true);
			return !"".equals(f.get(register));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
