/*
 * Shows the phone's contacts as a checkable list. initData shows a progress dialog and starts a
 * thread that reads every contact with a phone number into list, one entry per number. The thread
 * then messages handler, which resets the selection flags, sorts list and installs the adapter on
 * the UI thread. Selection lives in map and is updated by row taps, checkbox clicks and the
 * select-all and unselect-all buttons; getView reads it to restore each recycled row's checkbox.
 */
package com.lornera.wuliubao.view.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lornera.wuliubao.R;
import com.lornera.wuliubao.domain.UserAddressBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 短信分享
 */
public class SMSShareActivity extends BaseActivity {
	/**
	 * Selection flags, keyed by row position as a string with a Boolean value. getView casts the
	 * value directly, so every position below the list size needs an entry before rows are drawn.
	 */
	private Map<String, Object> map;
	private ListView listView;
	private Button allSelect;
	private Button allUnselect;
	private Button backupButton;
	private List<UserAddressBook> list;

	@Override
	protected void initView() {
		setContentView(R.layout.user_address_book_backup);
		list = new ArrayList<UserAddressBook>();
		map = new HashMap<String, Object>();
		listView = (ListView) findViewById(R.id.user_address_book_list_backup);
		allSelect = (Button) findViewById(R.id.user_address_book_all_select);
		allUnselect = (Button) findViewById(R.id.user_address_book_all_unselect);
		backupButton = (Button) findViewById(R.id.user_address_book_selected_backup);
		allSelect.setOnClickListener(this);
		allUnselect.setOnClickListener(this);
		backupButton.setOnClickListener(this);
		listView.setOnItemClickListener(itemListener);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("短信分享");
		showProgressDialog();
		Thread thread = new Thread(new loadAddressBookFromlocal());
		thread.start();
	}

	@Override
	protected void onDestroy() {
		// Dropping list and map tells the handler to skip building the adapter if the contact scan
		// finishes after the screen is gone.
		map = null;
		list = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int i = 0;
		switch (v.getId()) {
		case R.id.user_address_book_all_select:
			// The map is rebuilt for every row, but only rows currently on screen exist as child
			// views, so only their checkboxes are set here; rows scrolled in later take their
			// state from map in getView.
			map = new HashMap<String, Object>();
			for (i = 0; i < listView.getCount(); i++) {
				map.put(i + "", true);
			}
			for (i = 0; i < listView.getChildCount(); i++) {
				LinearLayout layout = (LinearLayout) listView.getChildAt(i);
				CheckBox checkBox = (CheckBox) layout
						.findViewById(R.id.user_address_book_phone_checkbox);
				checkBox.setChecked(true);
			}
			break;
		case R.id.user_address_book_all_unselect:
			// Same as select-all, with every flag and visible checkbox set to false.
			map = new HashMap<String, Object>();
			for (i = 0; i < listView.getCount(); i++) {
				map.put(i + "", false);
			}
			for (i = 0; i < listView.getChildCount(); i++) {
				LinearLayout layout = (LinearLayout) listView.getChildAt(i);
				CheckBox checkBox = (CheckBox) layout
						.findViewById(R.id.user_address_book_phone_checkbox);
				checkBox.setChecked(false);
			}
			break;
		}
	}

	private class loadAddressBookFromlocal implements Runnable {
		@Override
		public void run() {
			getColumnData();
		}
	}

	private void getColumnData() {
		// The scan fills the list it started with: onDestroy drops the field if the user leaves.
		List<UserAddressBook> list = this.list;

		ContentResolver resolver = getContentResolver();
		// 根据contacts表与phone表的关系
		Cursor rawContactIdCursor = resolver.query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// One pass per contact; contacts whose HAS_PHONE_NUMBER is 0 are skipped without a second
		// query.
		while (rawContactIdCursor.moveToNext()) {

			String contactId = rawContactIdCursor
					.getString(rawContactIdCursor
							.getColumnIndex(ContactsContract.Contacts._ID));// 获取联系人id
			String name = rawContactIdCursor
					.getString(rawContactIdCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));// 获取联系人姓名

			int phoneColunmn = Integer
					.parseInt(rawContactIdCursor.getString(rawContactIdCursor
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
			if (phoneColunmn > 0) {
				// Phones are fetched per contact id, and each number becomes its own entry, so a
				// contact with two numbers gives two rows with the same name.
				Cursor phoneCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + contactId, null, null);
				while (phoneCursor.moveToNext()) {
					UserAddressBook result = new UserAddressBook();
					result.setCn(name);
					String phoneNumber = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					result.setNo(phoneNumber);

					list.add(result);
				}
				phoneCursor.close();
			}
		}
		// The message is posted before the outer cursor is closed; the handler then uses the
		// filled list on the UI thread.
		handler.sendEmptyMessage(1);
		rawContactIdCursor.close();
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.user_address_book_phone_checkbox);
			// Tapping anywhere on the row flips its checkbox and stores the new state under that
			// position.
			checkBox.setChecked(!checkBox.isChecked());
			map.put(position + "", checkBox.isChecked());
		}
	};

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen was closed during the scan (onDestroy dropped list and map).
			if (list == null) {
				return;
			}
			// The Madapter constructor rebuilds map the same way, so after this message every row
			// starts unselected.
			for (int i = 0; i < list.size(); i++) {
				map.put("" + i, false);
			}
			// Sorted by UserAddressBook's natural ordering before the adapter sees the list, so
			// row positions and map keys follow that order.
			Collections.sort(list);
			listView.setAdapter(new Madapter());
			dismissProgressDialog();
			super.handleMessage(msg);
		}
	};

	// 适配器
	class Madapter extends BaseAdapter {
		class ViewHolder {
			private CheckBox checkBox;
			private TextView nameText;
			private TextView phoneText;
		}

		public Madapter() {
			map = new HashMap<String, Object>();
			for (int i = 0; i < list.size(); i++) {
				map.put("" + i, false);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// p captures this row's position for the checkbox listener; a new listener is set on
			// every bind, so a recycled view writes to its current position.
			final int p = position;
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SMSShareActivity.this)
						.inflate(R.layout.user_address_book_backup_item, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.user_address_book_phone_checkbox);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.user_address_book_name_text);
				holder.phoneText = (TextView) convertView
						.findViewById(R.id.user_address_book_phone_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			UserAddressBook addressBook = list.get(position);
			holder.nameText.setText(addressBook.getCn());
			holder.phoneText.setText(addressBook.getNo());
			// Reads the stored flag so a recycled view shows this row's state rather than the
			// previous row's.
			holder.checkBox.setChecked((Boolean) map.get(position + ""));
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					map.put(p + "", cb.isChecked());
				}
			});
			return convertView;
		}
	}
}
