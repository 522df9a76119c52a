/*
 * Binds saved cars, whose state may be audit, reject or no_activated, to rows showing plate
 * number, driver name, a state icon, a hint line and a call area. The edit button opens
 * FavoriteCarAddActivity with the car serialized to JSON. The delete button, after confirmation,
 * sends message 11 with the car id to the Handler supplied at construction. A row ends up with a
 * call listener only when canCall is true and its state is neither audit nor reject.
 */
package com.lornera.wuliubao.control.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;
import com.lornera.wuliubao.view.activity.FavoriteCarAddActivity;

import java.util.List;
import java.util.Map;

public class FavoriteCarUnAdapter extends BaseAdapter {
	private Context context;
	private List<FavoriteCarParserBean> list;
	private Handler handler;
	/**
	 * Defaults to true; when false, getView removes the call listener it has just attached.
	 */
	private boolean canCall = true;
	/**
	 * When true, tapping edit also sends empty message 21 to the handler after starting the edit
	 * screen. Only the constructor that takes both a handler and isPush sets it.
	 */
	private boolean isPush = false;
	TextView numTV, nameTV, phone_tv, favorite_car_reason;
	LinearLayout pre_lay;
	private Map<String, String> map;
	private ImageView favorite_cartype_icon;
	private Button btn_edit, btn_del;

	/**
	 * Each constructor casts the application context to MyApplication, which throws
	 * ClassCastException for any other application class.
	 */
	public FavoriteCarUnAdapter(Context context,
			List<FavoriteCarParserBean> list) {
		this.context = context;
		this.list = list;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarUnAdapter(Context context,
			List<FavoriteCarParserBean> list, Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarUnAdapter(Context context,
			List<FavoriteCarParserBean> list, Handler handler, boolean isPush) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		this.isPush = isPush;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarUnAdapter(Context context,
			List<FavoriteCarParserBean> list, boolean canCall) {
		this.context = context;
		this.list = list;
		this.canCall = canCall;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	public FavoriteCarUnAdapter(Context context,
			List<FavoriteCarParserBean> list, boolean canCall, Handler handler) {
		this.context = context;
		this.list = list;
		this.canCall = canCall;
		this.handler = handler;
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		map = myApplication.areaCodeNameMap;

	}

	/**
	 * Replaces the list without notifying the view.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates favorite_car_un_item only when no recycled row is passed in.
			convertView = View.inflate(context, R.layout.favorite_car_un_item,
					null);
		}

		phone_tv = (TextView) convertView.findViewById(R.id.phone_tv);
		favorite_car_reason = (TextView) convertView
				.findViewById(R.id.favorite_car_reason);

		numTV = (TextView) convertView.findViewById(R.id.favorite_car_item_num);
		nameTV = (TextView) convertView
				.findViewById(R.id.favorite_car_item_name);
		pre_lay = (LinearLayout) convertView.findViewById(R.id.do_lay);

		// isShown is false while the row is detached or an ancestor is hidden, and then the action
		// bar is set to GONE.
		if (!pre_lay.isShown()) {
			pre_lay.setVisibility(View.GONE);
		}

		btn_del = (Button) convertView.findViewById(R.id.btn_del);
		btn_edit = (Button) convertView.findViewById(R.id.btn_edit);

		favorite_cartype_icon = (ImageView) convertView
				.findViewById(R.id.favorite_cartype_icon);
		// The tag carries the bound position so the listener can look up the right car at click
		// time, even in a recycled row.
		btn_edit.setTag(position);

		btn_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				// Gson turns the car at the tapped position into a JSON string, passed under
				// "KEY_OBJECT". The activity therefore receives a copy of the data as it was at
				// tap time.
				String carString = new Gson().toJson(list.get(index));

				Intent mIntent = new Intent(context,
						FavoriteCarAddActivity.class);
				mIntent.putExtra("KEY_OBJECT", carString);
				context.startActivity(mIntent);

				// The handler is needed here only when isPush is true.
				if (isPush) {
					handler.sendEmptyMessage(21);
				}

			}
		});

		btn_del.setTag(position);
		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The delete message is sent only after the user confirms; the cancel button just
				// closes the dialog.
				new AlertDialog.Builder(context)
						.setMessage("确定要删除吗？")
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Reading the final v's tag inside the dialog listener
										// gives the row position when the user confirms.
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
		numTV.setText(itemBean.getPlateNumber());
		nameTV.setText(itemBean.getDriverName());

		// The call listener is attached for every row before the state checks, so canCall false
		// and the audit and reject branches can remove it. The order matters, because setting it
		// after those branches would re-enable calling.
		callLayout.setTag(position);
		callLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				Utility.callPhone(context, getItem(index).getDriverPhone());
			}
		});
		if (!canCall)
			callLayout.setOnClickListener(null);

		// States are compared exactly. A null state or any value other than the three below leaves
		// the phone color, icon, hint and call icon as they are.
		if (itemBean.getState() != null
				&& "audit".equals(itemBean.getState())) {
			// An audit row greys the phone text and call icon and drops the call listener,
			// whatever canCall is.
			phone_tv.setTextColor(context.getResources().getColor(
					R.color.deak_grey));
			callLayout.setOnClickListener(null);
			favorite_cartype_icon.setImageResource(R.drawable.icon_car_shenhe);
			favorite_car_reason.setText("提示：车辆正在审核中，请耐心等待！");
			callIV.setImageResource(R.drawable.callphone_gray);
		} else if (itemBean.getState() != null
				&& "reject".equals(itemBean.getState())) {
			phone_tv.setTextColor(context.getResources().getColor(
					R.color.deak_grey));
			// A rejected row disables calling the same way as audit.
			callLayout.setOnClickListener(null);
			favorite_cartype_icon.setImageResource(R.drawable.icon_car_reject);

			callIV.setImageResource(R.drawable.callphone_gray);
			// A rejected car with a null reason shows no hint.
			if (itemBean.getReason() != null) {
				favorite_car_reason.setText("提示：" + itemBean.getReason());
			} else {
				favorite_car_reason.setText("");
			}
		} else if (itemBean.getState() != null
				&& "no_activated".equals(itemBean.getState())) {
			// no_activated is the only state that keeps the call listener set above, if canCall
			// allowed it, and shows the phone in the callable color.
			phone_tv.setTextColor(context.getResources().getColor(
					R.color.tv_phone_can));
			favorite_cartype_icon.setImageResource(R.drawable.icon_car_jihuo);
			favorite_car_reason.setText("提示：等待司机安装激活，请稍后！");
			callIV.setImageResource(R.drawable.callphone);
		}

		// Replaces the top and bottom padding with Utility.dip2px(context, 5) and keeps the
		// horizontal padding.
		convertView.setPadding(convertView.getPaddingLeft(),
				Utility.dip2px(context, 5), convertView.getPaddingRight(),
				Utility.dip2px(context, 5));
		return convertView;
	}

	/**
	 * Swaps the list and invalidates the adapter, so all rows are rebound from the new data.
	 */
	public void setData(List<FavoriteCarParserBean> searchList) {
		this.list = searchList;
		notifyDataSetInvalidated();
	}

}
