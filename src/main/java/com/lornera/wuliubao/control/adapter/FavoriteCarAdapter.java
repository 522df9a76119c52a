/*
 * Binds each saved car in the list to a row showing its plate number, driver name, vehicle model
 * and length, with location, btn_ding, delete and call actions. The row buttons do no work
 * themselves: each sends a Message to the Handler given at construction, with what codes 12, 13
 * and 11, and the code that owns the list acts on it. When a search string is supplied, each
 * space-separated token found in a row's text is colored red. The list is replaced through setList
 * or setData, and only setData tells the attached view to rebind.
 */
package com.lornera.wuliubao.control.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;

import java.util.List;
import java.util.Map;

public class FavoriteCarAdapter extends BaseAdapter {
	private Context context;
	private List<FavoriteCarParserBean> list;
	/**
	 * Receives every row-button message, because the location, btn_ding and delete buttons all
	 * call obtainMessage on it. It must therefore be supplied through a constructor that takes one
	 * before those buttons are tapped.
	 */
	private Handler handler;
	/**
	 * Defaults to true; when false, getView attaches no click listener to the call area.
	 */
	private boolean canCall = true;
	/**
	 * Holds the space-separated search tokens used for highlighting, and null or empty turns
	 * highlighting off. Only the five-argument constructor sets it.
	 */
	private String searchStr;
	/**
	 * getView reassigns these fields to the views of the row being bound on every call, so they
	 * carry nothing from one row to the next.
	 */
	TextView numTV, nameTV, typeTV, lengthTV, cityTV;
	LinearLayout pre_lay;
	private Map<String, String> map;
	private ImageView favorite_cartype_icon;
	private ImageView cartype_flag_img;

	private Button btn_location, btn_ding, btn_del;

	/**
	 * Every constructor casts the application context to MyApplication to read areaCodeNameMap.
	 * That cast throws ClassCastException if the application is any other class.
	 */
	public FavoriteCarAdapter(Context context, List<FavoriteCarParserBean> list) {
		this.context = context;
		this.list = list;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarAdapter(Context context,
			List<FavoriteCarParserBean> list, Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarAdapter(Context context,
			List<FavoriteCarParserBean> list, boolean canCall) {
		this.context = context;
		this.list = list;
		this.canCall = canCall;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarAdapter(Context context,
			List<FavoriteCarParserBean> list, boolean canCall, Handler handler) {
		this.context = context;
		this.list = list;
		this.canCall = canCall;
		this.handler = handler;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarAdapter(Context context,
			List<FavoriteCarParserBean> list, boolean canCall, Handler handler,
			String keyStr) {
		this.context = context;
		this.list = list;
		this.canCall = canCall;
		this.handler = handler;
		this.searchStr = keyStr;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	/**
	 * Swaps the backing list without notifying the view, so the caller must trigger a refresh
	 * itself, unlike setData.
	 */
	public void setList(List<FavoriteCarParserBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FavoriteCarParserBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed in; otherwise it inflates favorite_car_item
		// with no parent.
		if (convertView == null) {
			convertView = View
					.inflate(context, R.layout.favorite_car_item, null);
		}

		numTV = (TextView) convertView.findViewById(R.id.favorite_car_item_num);
		nameTV = (TextView) convertView
				.findViewById(R.id.favorite_car_item_name);
		typeTV = (TextView) convertView
				.findViewById(R.id.favorite_car_item_type);
		lengthTV = (TextView) convertView
				.findViewById(R.id.favorite_car_item_length);
		cityTV = (TextView) convertView
				.findViewById(R.id.favorite_car_item_cities);

		pre_lay = (LinearLayout) convertView.findViewById(R.id.do_lay);
		
		// isShown is false while the row is not attached to a window or an ancestor is hidden, and
		// in that case the action bar is set to GONE.
		if (!pre_lay.isShown()) {
			pre_lay.setVisibility(View.GONE);
		}

		btn_location = (Button) convertView.findViewById(R.id.btn_location);
		btn_ding = (Button) convertView.findViewById(R.id.btn_ding);
		btn_del = (Button) convertView.findViewById(R.id.btn_del);

		favorite_cartype_icon = (ImageView) convertView
				.findViewById(R.id.favorite_cartype_icon);
		cartype_flag_img = (ImageView) convertView
				.findViewById(R.id.cartype_flag_img);

		// The position is stored on the button, and the listener reads it back at click time.
		// Because each bind resets the tag, a recycled row reports the position it currently
		// shows.
		btn_location.setTag(position);

		btn_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int index = (Integer) v.getTag();
				// Message 12 carries the car id and its position in a Bundle under "id" and
				// "position".
				Message msg = handler.obtainMessage();
				msg.what = 12;
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(index).getId());
				bundle.putInt("position", index);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});

		btn_ding.setTag(position);

		btn_ding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int index = (Integer) v.getTag();
				Message msg = handler.obtainMessage();
				// Message 13 uses the same payload as the location button: id plus position.
				msg.what = 13;
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(index).getId());
				bundle.putInt("position", index);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});

		btn_del.setTag(position);

		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Nothing is sent until the user confirms; the negative button only dismisses the
				// dialog. The delete message 11 carries only the id, not the position.
				new AlertDialog.Builder(context)
						.setMessage("确定要删除吗？")
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// v is final so this inner listener can read its tag when
										// the dialog is confirmed, rather than when it was opened.
										int index = (Integer) v.getTag();
										Message msg = handler.obtainMessage();
										msg.what = 11;
										Bundle bundle = new Bundle();
										bundle.putString("id",
												list.get(index).getId());
										msg.setData(bundle);
										handler.sendMessage(msg);
									}
								}).setNegativeButton("取消", null).show();

			}
		});

		LinearLayout callLayout = (LinearLayout) convertView
				.findViewById(R.id.favorite_car_item_call);

		ImageView callIV = (ImageView) convertView
				.findViewById(R.id.favorite_car_item_icon);

		FavoriteCarParserBean itemBean = getItem(position);

		// Only the source value "invitation" gets icon_car_you; null and every other source get
		// icon_car_guan.
		if (itemBean.getSource() != null
				&& "invitation".equals(itemBean.getSource())) {
			favorite_cartype_icon.setImageResource(R.drawable.icon_car_you);
		} else {
			favorite_cartype_icon.setImageResource(R.drawable.icon_car_guan);
		}
		numTV.setText(itemBean.getPlateNumber());
		nameTV.setText(itemBean.getDriverName());

		String modelStr = itemBean.getModel();

		// Maps the model codes high_sided, flatbed and van to their display labels. Both null and
		// any unknown code fall back to the same "其他" label.
		if (modelStr != null) {
			if (modelStr.equals("high_sided")) {
				modelStr = "高栏";
			} else if (modelStr.equals("flatbed")) {
				modelStr = "平板";
			} else if (modelStr.equals("van")) {
				modelStr = "箱式";
			} else {
				modelStr = "其他";
			}
		} else {
			modelStr = "其他";
		}
		typeTV.setText("车型：" + modelStr);
		// getLength() is concatenated as it is, so a null length would show as "null" before the
		// unit.
		lengthTV.setText("车长：" + itemBean.getLength() + "米");
		// Example: searchStr "ab 3" splits into "ab" and "3". Each token is tested against all
		// five texts in turn, and only its first occurrence in each text is colored.
		if (searchStr != null && !"".equals(searchStr)) {
			String[] strs = searchStr.split(" ");
			for (int i = 0; i < strs.length; i++) {
				String tmpStr = strs[i];
				// The plate is matched against the token in upper case, so "ab" finds "AB" in
				// "AB123" and colors characters 0 to 2.
				if (numTV.getText().toString().contains(tmpStr.toUpperCase())) {
					// Building from getText() keeps the spans added for earlier tokens, so
					// highlights from several tokens build up in the same text.
					SpannableStringBuilder style = new SpannableStringBuilder(
							numTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							numTV.getText()
									.toString()
									.indexOf(
											tmpStr.toUpperCase()),
							numTV.getText()
									.toString()
									.indexOf(
											tmpStr.toUpperCase())
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					numTV.setText(style);
				}
				// The name, type and length checks are case-sensitive. The type and length texts
				// include their label and unit, so a token can match those characters too.
				if (nameTV.getText().toString().contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							nameTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							nameTV.getText()
									.toString()
									.indexOf(tmpStr),
							nameTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					nameTV.setText(style);
				}

				if (typeTV.getText().toString().contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							typeTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							typeTV.getText()
									.toString()
									.indexOf(tmpStr),
							typeTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					typeTV.setText(style);
				}

				if (lengthTV.getText().toString().contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							lengthTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							lengthTV.getText()
									.toString()
									.indexOf(tmpStr),
							lengthTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					lengthTV.setText(style);
				}
				// This method never sets cityTV, so tokens are matched against whatever text that
				// view already holds.
				if (cityTV.getText().toString().contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							cityTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							cityTV.getText()
									.toString()
									.indexOf(tmpStr),
							cityTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					cityTV.setText(style);
				}
			}
		}
		// Only when canCall is true does the call area get a listener.
		if (canCall) {
			callLayout.setTag(position);
			callLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is looked up again at tap time, so the phone number comes from
					// whatever list is current at that moment.
					int index = (Integer) v.getTag();
					Utility.callPhone(context, getItem(index).getDriverPhone());
				}
			});
		}
		callIV.setImageResource(R.drawable.callphone);
		// Sets top and bottom padding from Utility.dip2px(context, 5) and keeps the existing left
		// and right padding.
		convertView.setPadding(convertView.getPaddingLeft(),
				Utility.dip2px(context, 5), convertView.getPaddingRight(),
				Utility.dip2px(context, 5));
		return convertView;
	}

	/**
	 * Replaces the list and invalidates the adapter, so the attached view rebinds every row from
	 * the new list.
	 */
	public void setData(List<FavoriteCarParserBean> searchList) {
		this.list = searchList;
		notifyDataSetInvalidated();
	}

}
