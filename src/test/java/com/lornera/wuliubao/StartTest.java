/*
 * Drives the launch path through SplashActivity against values kept with Utility's light DB. With
 * no stored guide code, the splash starts GuideActivity after its delay, and the guide records
 * code 1 before its enter button on page 2 leads to LoginActivity. With the code stored, the
 * splash skips the guide and goes to LoginActivity, or to MainActivity once a password is also
 * stored.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.GuideActivity;
import com.lornera.wuliubao.view.activity.LoginActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: Splash routes by the stored values; the guide stores the version code and goes on. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartShowsTheGuideThenLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(1);
		// One second in, nothing has started yet; peek leaves any started intent queued, so the
		// later next() call can still take it.
		assertNull("Splash waits two seconds", shadowOf(splash).peekNextStartedActivity());
		idle(2);
		GuideActivity guide = next(splash, GuideActivity.class);
		assertEquals(1, Utility.getIntFromLightDB(guide, "SP_MAIN_LAST_GUIDE_CODE", 0));
		((ViewPager) guide.findViewById(R.id.vPager)).setCurrentItem(2);
		click(guide, R.id.enter_btn);
		next(guide, LoginActivity.class);
	}

	@Test
	public void guideSeenGoesToLoginOrWithAPasswordToMain() {
		Utility.saveIntToLightDB(context(), "SP_MAIN_LAST_GUIDE_CODE", 1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(3);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// The guide code from before stays stored, so only the added password changes the route
		// for the fresh splash.
		Utility.saveStringToLightDB(context(), "SP_MAIN_PASSWORD", "123456");
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(3);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
