/*
 * A single JUnit run that launches Splash, waits 3 seconds, and then keeps following whichever
 * activity the current screen started, screenshotting each one as it appears. On the screen with
 * an enter button, it moves the pager to page index 2 and presses enter. On the login screen, when
 * the phone property is set, it types the credentials and waits for the next activity to start.
 * The loop ends at the first screen that started nothing.
 */
package com.lornera.wuliubao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the replacement server, then the app from its launcher, following
 * the screens it opens. Each screen is printed and saved as target/screens/N-Name.png. With
 * -Dphone=... -Dpassword=... the login screen is filled in and sent.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestCase {
	/**
	 * Counts the screens shown so far, which numbers the screenshot files in order of appearance.
	 */
	private int shown;

	@Test
	public void start() throws Exception {
		Activity screen = show(Robolectric.buildActivity(com.lornera.wuliubao.view.activity.SplashActivity.class).setup().get());
		idle(3);
		while ((screen = follow(screen)) != null) {
			if (screen.findViewById(R.id.enter_btn) != null) {
				((ViewPager) screen.findViewById(R.id.vPager)).setCurrentItem(2);
				click(screen, R.id.enter_btn);
			} else if (screen.findViewById(R.id.login_commit) != null && System.getProperty("phone") != null) {
				type(screen, R.id.login_mobile, System.getProperty("phone"));
				type(screen, R.id.login_password, System.getProperty("password", ""));
				click(screen, R.id.login_commit);
				Activity login = screen;
				// Copied into a final local because screen is reassigned and the lambda cannot
				// capture it.
				waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
			}
		}
	}

	private Activity follow(Activity from) throws Exception {
		// getNextStartedActivity consumes the intent, so each start is followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			return null;
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity next = Robolectric.buildActivity(cls, intent).setup().get();
		// Two seconds of looper time let the new screen's posted work run before its screenshot is
		// taken.
		idle(2);
		return show(next);
	}

	private Activity show(Activity activity) throws Exception {
		String name = (++shown) + "-" + activity.getClass().getSimpleName();
		screenshot(activity, name);
		System.out.println("Showing " + activity.getClass().getSimpleName() + " (target/screens/" + name + ".png)");
		return activity;
	}
}
