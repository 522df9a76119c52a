/*
 * Exercises MainActivity's tabs, drawer, key handling and drawer entries with three accounts whose
 * approval is null, false and true. Tabs are embedded activities of the LocalActivityManager.
 * shownTab checks that the current tab's decor view is the first child of the content layout,
 * which is GONE while the publish tab is selected. The drawer is animated by hand in slide. The
 * update check is driven by registering a newer version through party and following its dialog to
 * the installer intent.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornera.wuliubao.view.activity.AboutOrServiseActivity;
import com.lornera.wuliubao.view.activity.CarAllLocationActivity;
import com.lornera.wuliubao.view.activity.CheckIdcardActivity;
import com.lornera.wuliubao.view.activity.CheckUpdateActivity;
import com.lornera.wuliubao.view.activity.FavoriteCarMainActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.OrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The main screen: the verification gate, the tabs, drawer, back and exit, the drawer's pages and the update check. */
public class MainScreenTest extends AppTestCase {

	/**
	 * main_content_layout holds the embedded tab's window; the publish tab leaves it GONE.
	 */
	private static View content(MainActivity main) {
		return main.findViewById(R.id.main_content_layout);
	}

	/** The tab's embedded activity, checked to be the one whose window the content area shows. */
	private static Activity shownTab(MainActivity main) {
		// Both asserts must pass before returning, so a caller gets the tab only when it is
		// current and actually attached as the content's first child.
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, content(main).getVisibility());
		assertSame(tab.getWindow().getDecorView(), ((ViewGroup) content(main)).getChildAt(0));
		return tab;
	}

	@Test
	public void verificationGateInItsThreeStates() throws Exception {
		// approved null: the dialog; cancel closes it, "go" opens the ID check (tabs and the home map's buttons)
		MainActivity main = openMain("13800000001");
		// Without approval the drawer shows the placeholder name rather than a real name.
		assertEquals("新货主", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		click(main, R.id.main_tab_order);
		// A gated tab shows the verification dialog instead of switching; getLatestDialog returns
		// the one shown most recently.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("您还没有认证身份信息\n是否立即去认证", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		click(main, R.id.main_tab_team);
		dialog = ShadowDialog.getLatestDialog();
		// The go button both dismisses the dialog and starts CheckIdcardActivity. The content
		// stays GONE because the tab never switched.
		dialog.findViewById(R.id.btn_go).performClick();
		assertFalse(dialog.isShowing());
		next(main, CheckIdcardActivity.class);
		assertEquals(View.GONE, content(main).getVisibility());
		// The home map's publish button is gated the same way as the tabs.
		click(main, R.id.publish_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_go).performClick();
		next(main, CheckIdcardActivity.class);

		// approved false: under review, the tab stays
		main = openMain("13800000002");
		click(main, R.id.main_tab_team);
		// For a pending account the gate only toasts. The publish tab stays selected and the
		// content stays hidden.
		assertEquals("您的信息正在审核中...", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, content(main).getVisibility());
		assertTrue(main.findViewById(R.id.main_tab_publish1).isSelected());
		// The toast is reset so the next assertion proves the handler button toasts by itself,
		// rather than matching the earlier toast.
		ShadowToast.reset();
		click(main, R.id.handler_btn);
		assertEquals("您的信息正在审核中...", ShadowToast.getTextOfLatestToast());
		// The panel stays GONE, so the handler button is gated too.
		assertEquals(View.GONE, main.findViewById(R.id.right_data).getVisibility());

		// approved true: the real name, and the order tab shows the embedded waybill list
		main = openMain("13800000003");
		assertEquals("王五", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		click(main, R.id.main_tab_order);
		// Finding order_list_tag_left among the shown tab's views shows that the waybill list is
		// the embedded activity.
		assertNotNull(shownTab(main).findViewById(R.id.order_list_tag_left));
		assertTrue(main.findViewById(R.id.main_tab_order).isSelected());
	}

	@Test
	public void gatedTabsAndButtonsWaitForTheProfile() throws Exception {
		// started offline after login: no profile, so the gated tabs and the home map's buttons stay put
		loginAs("13800000003");
		// Offline before MainActivity is built, so no profile arrives. After all four clicks the
		// publish tab is still selected and the content still hidden.
		online(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.main_tab_order);
		click(main, R.id.main_tab_team);
		click(main, R.id.publish_btn);
		click(main, R.id.handler_btn);
		assertTrue(main.findViewById(R.id.main_tab_publish1).isSelected());
		assertEquals(View.GONE, content(main).getVisibility());
	}

	/** Lets the drawer slide to its end: it moves a step each time a frame is drawn. */
	private void slide(DrawerLayout drawer) {
		// Twenty steps of 50 ms advance the looper by one second in total. computeScroll is called
		// after each step because no frames are drawn here to move the drawer.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	@Test
	public void tabsDrawerBackAndExit() throws Exception {
		MainActivity main = openMain("13800000003");
		DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
		// The title's back button opens the left drawer, and the menu key closes it again.
		click(main, R.id.common_title_btn_back);
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		// the fleet tab, with the map button to all trucks
		View mapButton = main.findViewById(R.id.common_title_btn_right);
		// The right title button is hidden on the publish tab, appears with the fleet tab and
		// hides again for the order tab.
		assertEquals(View.GONE, mapButton.getVisibility());
		click(main, R.id.main_tab_team);
		assertTrue(shownTab(main) instanceof FavoriteCarMainActivity);
		assertEquals(View.VISIBLE, mapButton.getVisibility());
		click(main, R.id.common_title_btn_right);
		next(main, CarAllLocationActivity.class);

		// the order tab; a push reloads it in place, under the id the tab was started with
		click(main, R.id.main_tab_order);
		assertEquals(View.GONE, mapButton.getVisibility());
		Activity orders = shownTab(main);
		assertTrue(orders instanceof OrderActivity);
		// The action and KEY_ID extra form the push. After idle(1) the old instance must be
		// finishing, so the tab is replaced rather than stacked.
		main.sendBroadcast(new Intent("com.lornera.wuliubao.view.activity.main.getpush").putExtra("KEY_ID", "x"));
		idle(1);
		Activity reloaded = shownTab(main);
		assertTrue(reloaded instanceof OrderActivity);
		assertTrue("the shown instance is replaced, not doubled", orders.isFinishing());

		// back: to the publish tab, then the exit toast, then out
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// From another tab, back returns to the publish tab and hides the content instead of
		// warning.
		assertTrue(main.findViewById(R.id.main_tab_publish1).isSelected());
		assertEquals(View.GONE, content(main).getVisibility());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// No clock advance happens between the warning back and the finishing back that follows
		// it.
		assertEquals(main.getString(R.string.main_exit_toast), ShadowToast.getTextOfLatestToast());
		assertFalse("a single back only warns", main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutAndDisclaimerByTagJump() throws Exception {
		MainActivity main = openMain("13800000003");
		click(main, R.id.lin_aboutus);
		// Both drawer rows open the same activity; what it shows depends on the TAG_JUMP extra
		// each row puts in its intent.
		AboutOrServiseActivity about = next(main, AboutOrServiseActivity.class);
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.common_title_text)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.tvAboutUsDescription)).getText().toString().contains("真好运"));
		click(main, R.id.lin_serviceagree);
		about = next(main, AboutOrServiseActivity.class);
		assertEquals("免责说明", ((TextView) about.findViewById(R.id.common_title_text)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.tvAboutUsDescription)).getText().toString().contains("友情提醒"));

		// started without TAG_JUMP: the layout's empty title and text stay
		about = Robolectric.buildActivity(AboutOrServiseActivity.class).setup().get();
		assertEquals("", ((TextView) about.findViewById(R.id.common_title_text)).getText().toString());
		assertEquals("", ((TextView) about.findViewById(R.id.tvAboutUsDescription)).getText().toString());
	}

	@Test
	public void hotlineOpensTheDialer() throws Exception {
		MainActivity main = openMain("13800000001");
		click(main, R.id.lin_intrucefunction);
		// ACTION_DIAL only prefills the dialer, so no call is placed.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void updateCheckAtStartAndFromTheDrawer() throws Exception {
		openMain("13800000003");
		// idle(1) lets the start-up check finish before the test asserts that nothing was shown.
		idle(1);
		assertNull("the start check is silent while version 1 is current", ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
		// A CheckUpdateActivity built on its own reports the up-to-date toast when asked directly.
		CheckUpdateActivity current = Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
		click(current, R.id.check_update);
		waitForToast("当前已经是最新版本");

		// a newer shipper app is offered at the start
		String apk = "new package";
		// The returned name goes into the version record, so the later download must fetch exactly
		// these bytes back.
		String file = upload("wuliubao.apk", apk.getBytes("UTF-8"));
		// Registering version 2 for shipperApp makes the next MainActivity start offer the update.
		party("version", "app=shipperApp&version=2&fileName=" + file);
		MainActivity main = openMain("13800000003");
		waitFor("update offered at start", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog atStart = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 2", shadowOf(atStart).getTitle().toString());
		// The negative button dismisses the offer; idle(0) runs the queued work before isShowing
		// is checked.
		atStart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(atStart.isShowing());

		// the drawer's check asks for the same record: offered, downloaded from the server, handed to the installer
		click(main, R.id.lin_update);
		CheckUpdateActivity check = next(main, CheckUpdateActivity.class);
		assertEquals("当前版本  V 1.0", ((TextView) check.findViewById(R.id.tv_version)).getText().toString());
		click(check, R.id.check_update);
		// The wait excludes the start-up dialog, so it succeeds only once a fresh offer appears.
		waitFor("update offered", () -> ShadowDialog.getLatestDialog() != atStart
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// Accepting must download the file and then start the installer with the package-archive
		// MIME type.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("installer opened", () -> shadowOf(check).peekNextStartedActivity() != null);
		Intent install = shadowOf(check).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's data URI points at the downloaded file, whose bytes must equal the
		// uploaded text exactly.
		assertEquals(apk, new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}
}
