/*
 * Tests the share screen reached from the main screen's drawer after logging in as the seeded
 * shipper. The SMS and WeChat tests check the intent or request that each button produces. The
 * contact tests register AddressBook under the contacts authority and fill it through the content
 * resolver with addContact. They then read the rows and checkboxes of the SMS share list. A
 * separate test closes the contact screen while its scan is still reporting.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lornera.wuliubao.view.activity.FriendShareActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.SMSShareActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStub;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sharing the app from the drawer: an SMS to a typed number, WeChat Moments, contacts from the address book. */
public class ShareTest extends AppTestCase {

	private FriendShareActivity openShare() throws Exception {
		loginAs("13800000003");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.lin_friendshare);
		return next(main, FriendShareActivity.class);
	}

	@Test
	public void smsToATypedNumberCarriesTheDownloadLink() throws Exception {
		FriendShareActivity share = openShare();
		click(share, R.id.btn_share_phonenum);
		// An empty number field is refused with a toast, and no activity is started.
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());

		type(share, R.id.et_share_phonenum, "13800138000");
		click(share, R.id.btn_share_phonenum);
		Intent sms = shadowOf(share).getNextStartedActivity();
		// The typed number becomes an smsto: URI, and the message body carries the download link.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:13800138000"), sms.getData());
		assertTrue(sms.getStringExtra("sms_body").contains("安卓客户端：http://"));
	}

	@Test
	public void wechatGetsTheLinkForMoments() throws Exception {
		// lastRequest is static, so it is cleared first; otherwise a request left by an earlier
		// test could pass this check.
		WXApiStub.lastRequest = null;
		FriendShareActivity share = openShare();
		click(share, R.id.btn_share_weixin);
		// The cast fails if the share button sent any other request type.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStub.lastRequest;
		assertEquals(1, req.scene);
		assertTrue(((WXTextObject) req.message.mediaObject).text.contains("安卓客户端：http://"));
		assertEquals("物流宝分享", req.message.description);
	}

	@Test
	public void contactsFromTheAddressBookCanBeTicked() throws Exception {
		// Registers AddressBook for the contacts authority, so the app's contact queries reach the
		// in-memory SQLite provider below.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		addContact("张三", "13900000001", "13900000002");
		addContact("李四", "13900000003");
		// This contact has no number, so its has_phone_number stays 0.
		addContact("无号码");
		FriendShareActivity share = openShare();
		click(share, R.id.btn_share_sms);
		SMSShareActivity sms = next(share, SMSShareActivity.class);
		ListView list = (ListView) sms.findViewById(R.id.user_address_book_list_backup);
		waitFor("contacts listed", () -> list.getAdapter() != null);
		// The list has one row per phone number: two for the first contact, one for the second and
		// none for the third.
		assertEquals("one row a number, a contact without one left out", 3, list.getCount());
		idle(1);
		// Row 0 is the second contact and row 1 the first contact's first number, so the rows are
		// not in insertion order.
		assertEquals("李四", name(list, 0));
		assertEquals("13900000001", ((TextView) list.getChildAt(1).findViewById(R.id.user_address_book_phone_text)).getText().toString());

		click(sms, R.id.user_address_book_all_select);
		assertEquals("[true, true, true]", ticks(list));
		click(sms, R.id.user_address_book_all_unselect);
		// After all ticks are cleared, tapping rows 0 and 2 ticks just those two.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("[true, false, true]", ticks(list));

		click(sms, R.id.user_address_book_selected_backup);
		assertNull("the send button has no handler", shadowOf(sms).getNextStartedActivity());
	}

	@Test
	public void leavingWhileTheContactsLoad() throws Exception {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		addContact("张三", "13900000001");
		// Only create runs, so the screen is never started or resumed before it is destroyed.
		ActivityController<SMSShareActivity> sms = Robolectric.buildActivity(SMSShareActivity.class).create();
		Thread.sleep(500); // the scan, on its own thread, ends and reports while the screen closes
		sms.destroy();
		// Running the main looper after destroy delivers the scan's report to the closed screen.
		// The test has no assertion, so it passes as long as nothing throws.
		idle(1);
	}

	private static String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.user_address_book_name_text)).getText().toString();
	}

	private static String ticks(ListView list) {
		// Reads the checkbox of each laid-out child, so only rows the list has created are
		// reported.
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < list.getChildCount(); i++)
			b.append(i == 0 ? "" : ", ").append(((CheckBox) list.getChildAt(i).findViewById(R.id.user_address_book_phone_checkbox)).isChecked());
		return b.append("]").toString();
	}

	private void addContact(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// The contact's id comes from the URI that insert returns, which AddressBook builds by
		// appending the new row id.
		long id = ContentUris.parseId(context().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, number);
			// Each phone insert also sets the contact's has_phone_number to 1, inside
			// AddressBook.insert.
			context().getContentResolver().insert(Phone.CONTENT_URI, phone);
		}
	}

	/** Host stand-in for the phone's contacts provider: contacts and their numbers in SQLite, queried as the app asks. */
	public static class AddressBook extends ContentProvider {
		/**
		 * In-memory database created in onCreate; it lasts as long as the provider does.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names are the ContactsContract strings: display_name, has_phone_number,
			// contact_id, and data1 for Phone.NUMBER. The app's projections and selections
			// therefore run unchanged against these tables.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
			return true;
		}

		private static String table(Uri uri) {
			// Only an exact match with Phone.CONTENT_URI reaches phones. Every other URI, contact
			// URIs included, is served from contacts.
			return uri.equals(Phone.CONTENT_URI) ? "phones" : "contacts";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order pass straight to SQLite, so every column the app
			// asks for must exist in the tables above.
			return db.query(table(uri), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(table(uri), null, values);
			// A phone row flags its contact as having a number, so a contact without phone rows
			// keeps 0.
			if (uri.equals(Phone.CONTENT_URI))
				db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { values.getAsLong(Phone.CONTACT_ID) });
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete change nothing and report 0 rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
