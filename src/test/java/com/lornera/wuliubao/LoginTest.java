/*
 * Walks LoginActivity through validation and login. An empty submit is refused with a toast before
 * any request, a wrong password ends in the network-failure toast, and the right one starts
 * MainActivity and stores the mobile, the password and an approved profile.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;

import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.LoginActivity;
import com.lornera.wuliubao.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Logging in with a seeded account; the checks before the request and a refused password. */
public class LoginTest extends AppTestCase {

	@Test
	public void seededAccountLogsInAndOpensMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_commit);
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_mobile, "13800000003");
		type(login, R.id.login_password, "654321");
		click(login, R.id.login_commit);
		// A refused password shows the same toast as a connection failure, so the test waits for
		// that text.
		waitForToast("网络连接失败");

		type(login, R.id.login_password, "123456");
		click(login, R.id.login_commit);
		waitFor("main opened", () -> shadowOf(login).peekNextStartedActivity() != null);
		next(login, MainActivity.class);
		assertEquals("13800000003", Utility.getStringFromLightDB(login, "SP_MAIN_MOBILE"));
		assertEquals("123456", Utility.getStringFromLightDB(login, "SP_MAIN_PASSWORD"));
		assertEquals(true, Utility.getAccountInfo(login).isApproved());
	}
}
