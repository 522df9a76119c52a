/*
 * Robolectric tests of the order tab inside MainActivity. The tab has two ViewPager pages, live
 * and history, and each page is a ListView that shows ten waybills at a time and asks for the next
 * page when scrolled to its end. Each test logs in and publishes waybills through the API,
 * cancelling some so they land in the history. It then builds MainActivity, waits for the account
 * to be approved and opens the tab. The private helpers find a page's list by its fragment tag,
 * count rows without the footer and fake the end of a scroll. Going offline checks that paging
 * adds nothing and that the first live page still shows from a cache.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.OrderListParserBean;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.OrderActivity;
import com.lornera.wuliubao.view.activity.OrderDetailNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order tab inside the main screen: the live and history lists, paging, the cached first page. */
public class WaybillTest extends AppTestCase {

	@Test
	public void liveListPagesAndACanceledWaybillMovesToTheHistory() throws Exception {
		loginAs("13800000003");
		// Twelve waybills are published and the first is canceled below, leaving eleven live: a
		// full first page of ten and a second page of one.
		String first = publishedWaybill("");
		for (int i = 0; i < 11; i++)
			publishedWaybill("");
		apiPost("shipper/waybill/" + first + "/cancel", "");
		ActivityController<MainActivity> main = mainScreen();
		OrderActivity order = openOrderTab(main.get());

		ListView live = list(order, 0);
		waitFor("first page", () -> rows(live) == 10);
		assertEquals("北京市", ((TextView) live.getChildAt(0).findViewById(R.id.tv_order_details)).getText().toString());
		assertEquals("上海市", ((TextView) live.getChildAt(0).findViewById(R.id.tv_order_details2)).getText().toString());
		scrollToEnd(live);
		waitFor("second page", () -> rows(live) == 11);
		scrollToEnd(live);
		idle(1);
		assertEquals("a short page ends the paging", 11, rows(live));

		click(order, R.id.order_list_tag_right);
		assertEquals(1, ((ViewPager) order.findViewById(R.id.pager)).getCurrentItem());
		waitFor("history", () -> rows(list(order, 1)) == 1);
		assertEquals(first, id(list(order, 1), 0));

		String newest = id(live, 0);
		// Opens the detail of the first live row, then cancels that waybill through the title's
		// right button and the confirm dialog.
		live.performItemClick(live.getChildAt(0), 0, 0);
		OrderDetailNewActivity detail = next(order, OrderDetailNewActivity.class);
		assertEquals(newest, detail.getIntent().getStringExtra("KEY_ID"));
		waitFor("detail", () -> detail.findViewById(R.id.common_title_tv_right).getVisibility() == View.VISIBLE);
		click(detail, R.id.common_title_tv_right);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("canceled", () -> detail.findViewById(R.id.btn_closed).getVisibility() == View.VISIBLE);
		detail.finish();
		// Pausing and resuming MainActivity reloads both lists: 11 - 1 = 10 live rows and 2 in the
		// history, with the waybill just canceled first.
		main.pause().resume();
		waitFor("lists again", () -> rows(list(order, 1)) == 2 && rows(list(order, 0)) == 10);
		assertEquals(newest, id(list(order, 1), 0));
	}

	@Test
	public void emptyHistorySaysSoAndTheCachedPageShowsOffline() throws Exception {
		loginAs("13800000003");
		publishedWaybill("");
		MainActivity main = mainScreen().get();
		OrderActivity order = openOrderTab(main);
		waitFor("live row", () -> rows(list(order, 0)) == 1);
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// position 1 is the history page.
		TextView empty = (TextView) order.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
				.getView().findViewById(R.id.empty_data);
		waitFor("empty history", () -> "您还没有历史订单".equals(empty.getText().toString()));

		online(false);
		// Switching to another tab and back while offline reopens the order tab, so its one live
		// row can only come from the cached first page.
		click(main, R.id.main_tab_publish1);
		OrderActivity again = openOrderTab(main);
		waitFor("cached row", () -> rows(list(again, 0)) == 1);
	}

	@Test
	public void offlineTheNextPageAddsNoCachedRows() throws Exception {
		loginAs("13800000003");
		// There are 22 waybills and the first 11 are canceled, giving 11 live and 11 in the
		// history: each list has a full first page of 10 plus one row on page 2.
		for (int i = 0; i < 22; i++) {
			String id = publishedWaybill("");
			if (i < 11)
				apiPost("shipper/waybill/" + id + "/cancel", "");
		}
		ActivityController<MainActivity> main = mainScreen();
		OrderActivity order = openOrderTab(main.get());
		waitFor("first pages", () -> rows(list(order, 0)) == 10 && rows(list(order, 1)) == 10);
		online(false);
		scrollToEnd(list(order, 0));
		idle(1);
		// Offline, the request for page 2 fails and neither list grows.
		assertEquals(10, rows(list(order, 0)));
		click(order, R.id.order_list_tag_right);
		scrollToEnd(list(order, 1));
		idle(1);
		assertEquals(10, rows(list(order, 1)));

		online(true);
		// Back online, scrolling again asks for the same page 2, which now adds its one row.
		scrollToEnd(list(order, 1));
		waitFor("the failed page asked for again", () -> rows(list(order, 1)) == 11);

		online(false);
		main.pause().resume();
		waitFor("the cached first page", () -> rows(list(order, 0)) == 10);
		scrollToEnd(list(order, 0));
		idle(1);
		assertEquals("page 1 failing again adds no cached rows", 10, rows(list(order, 0)));
		online(true);
		// Scrolling inside the condition repeats the request on each check until the network
		// answers; page 1 then takes the place of the cached rows, and page 2 adds the eleventh.
		waitFor("page 1 in place of the cached rows, then the next", () -> {
			scrollToEnd(list(order, 0));
			return rows(list(order, 0)) == 11;
		});
	}

	/** Main as the app opens it after login (its controller, to leave and come back to it). */
	private ActivityController<MainActivity> mainScreen() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the account info has been stored and marked approved, since the tests below
		// expect an approved account.
		waitFor("profile", () -> Utility.getAccountInfo(main.get()) != null
				&& Boolean.TRUE.equals(Utility.getAccountInfo(main.get()).getApproved()));
		return main;
	}

	private OrderActivity openOrderTab(MainActivity main) {
		click(main, R.id.main_tab_order);
		idle(1);
		// The tabs are hosted through a LocalActivityManager, so the order tab is the activity it
		// reports as current.
		return (OrderActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static ListView list(OrderActivity order, int page) {
		return (ListView) order.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
				.getView().findViewById(R.id.list_order);
	}

	/** Waybill rows, without the footer. */
	private static int rows(ListView list) {
		// getCount includes footer views such as the paging footer, so they are subtracted; a list
		// with no adapter yet counts as 0 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String id(ListView list, int row) {
		// The row index goes straight to the adapter, so it counts from the first waybill only
		// while the list has no header views.
		return ((OrderListParserBean) list.getAdapter().getItem(row)).getId();
	}

	private void scrollToEnd(ListView list) {
		// Robolectric neither scrolls nor reports scroll states, so the selection moves to the
		// last position (the footer when there is one) and the list's own scroll listener is then
		// told that scrolling stopped.
		list.setSelection(list.getCount() - 1);
		idle(1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
