/*
 * Shows one shipper waybill, chosen by the launching intent's "KEY_ID" extra, and turns its state
 * string into a set of action buttons. getData fetches "shipper/waybill" and stores the result in
 * detailBean, then setContent fills the waybill and driver sections and sets button labels,
 * visibility and listeners by state. onClick branches on the same state strings to open confirm
 * dialogs, dial the driver, open the location screen or send server actions, and most successful
 * actions call getData again so the screen redraws from the new state. A receiver registered in
 * initData and unregistered in onDestroy refetches on a matching push and may show a share dialog.
 * detailBean stays null until the first successful fetch, and every click branch except the assess
 * one reads it.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.RealtimePlayHelper;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.NoticeInfoParserBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;
import com.lornera.wuliubao.domain.OrderParserBean;
import com.lornera.wuliubao.domain.VoiceBean;
import com.lornera.wuliubao.domain.WaybillParserBean;
import com.lornera.wuliubao.view.custom.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class OrderDetailActivity extends BaseActivity {
	/**
	 * Latest parsed server response; replaced whole on each successful getData and read by
	 * setContent, onClick, confirm and the review listeners.
	 */
	private OrderDetailParserBean detailBean;
	private LinearLayout ordernumLayout, driverLayout,
			contentLayout, leftRightBtnLayout,tv_is_recording_do;
	private TextView tv_productmen_ordernum, tv_productmen_name, tv_is_recording,
			tv_product_delivery_time, tv_product_offer, tv_product_endlocation,
			tv_product_weight, tv_product_type, tv_product_startLocation,
			tv_request_car_type, tv_request_car_long, tv_price_mode,
			tv_the_carrier, tv_license_plate_number, tv_models, tv_conductor,
			tv_productMan_phonenum;
	private Button leftBtn, rightBtn, bottomBtn, assessBtn;
	/**
	 * Last dialog returned by showShareDialog; kept so a second share dialog is not opened while
	 * this one is showing.
	 */
	private Dialog shareDialog;
	private ImageView ordernumLine, order_people_bei,order_people_jia,order_people_company,
			order_people_xing,order_people_personal;
	/**
	 * Built in initData with the "up" and "down" review handlers; also used by showShareDialog to
	 * build the share dialog.
	 */
	private CustomDialog customDialog;
	
	@Override
	protected void initView() {
		// Reuses the release-order layout for the detail screen; onNewIntent calls initView again,
		// which sets the content view anew and rebinds every field below to fresh views.
		setContentView(R.layout.activity_release_order);
		contentLayout = (LinearLayout) findViewById(R.id.release_order_content_layout);
		ordernumLayout = (LinearLayout) findViewById(R.id.lin_productmen_ordernum);
		tv_productmen_ordernum = (TextView) findViewById(R.id.tv_productmen_ordernum);
		ordernumLine = (ImageView) findViewById(R.id.line_productmen_ordernum);
		tv_productmen_name = (TextView) findViewById(R.id.tv_productmen_name);
		tv_productMan_phonenum = (TextView) findViewById(R.id.tv_productMan_phonenum);
		tv_product_type = (TextView) findViewById(R.id.tv_product_type);
		tv_product_weight = (TextView) findViewById(R.id.tv_product_weight);
		tv_product_startLocation = (TextView) findViewById(R.id.tv_product_startLocation);
		tv_product_endlocation = (TextView) findViewById(R.id.tv_product_endlocation);
		tv_product_delivery_time = (TextView) findViewById(R.id.tv_product_delivery_time);
		tv_request_car_type = (TextView) findViewById(R.id.tv_request_car_type);
		tv_request_car_long = (TextView) findViewById(R.id.tv_request_car_long);
		tv_price_mode = (TextView) findViewById(R.id.tv_price_mode);
		tv_product_offer = (TextView) findViewById(R.id.tv_product_offer);
		tv_is_recording = (TextView) findViewById(R.id.tv_is_recording);
		tv_is_recording_do = (LinearLayout) findViewById(R.id.tv_is_recording_do);
		driverLayout = (LinearLayout) findViewById(R.id.lin_driver);
		tv_the_carrier = (TextView) findViewById(R.id.tv_the_carrier);
		tv_license_plate_number = (TextView) findViewById(R.id.tv_license_plate_number);
		tv_models = (TextView) findViewById(R.id.tv_models);
		tv_conductor = (TextView) findViewById(R.id.tv_conductor);
		leftRightBtnLayout = (LinearLayout) findViewById(R.id.btn_left_right_layout);
		leftBtn = (Button) findViewById(R.id.btn_left);
		rightBtn = (Button) findViewById(R.id.btn_right);
		bottomBtn = (Button) findViewById(R.id.btn_bottom);
		assessBtn = (Button) findViewById(R.id.btn_assess);
		order_people_jia = (ImageView) findViewById(R.id.order_people_jia);
		order_people_xing = (ImageView) findViewById(R.id.order_people_xing);
		order_people_bei = (ImageView) findViewById(R.id.order_people_bei);
		order_people_company = (ImageView) findViewById(R.id.order_people_company);
		order_people_personal = (ImageView) findViewById(R.id.order_people_personal);
		// assessBtn gets its listener later, in setContent, only when the order is completed and
		// not yet reviewed; leftBtn's listener is set again per state there.
		tv_is_recording_do.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		bottomBtn.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		// The receiver is registered before the fetch starts, so a push that arrives while the
		// detail is loading can already trigger a refetch.
		try {
			registerBroadcastReceiver();
			showBackBtn();
			// Both review listeners read detailBean only at click time, so they need a completed
			// fetch; the dialog that uses them is opened from btn_assess, which is shown only
			// after setContent.
			customDialog = new CustomDialog(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadAssess(detailBean.getWaybill().getId(), "up");
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadAssess(detailBean.getWaybill().getId(), "down");
				}
			});
			setTitle("订单详情");
			// Initial button layout before any data; setContent overwrites all of this once the
			// response arrives.
			leftRightBtnLayout.setVisibility(View.VISIBLE);
			bottomBtn.setVisibility(View.GONE);
			assessBtn.setVisibility(View.GONE);
			// Asynchronous; the content stays as laid out until the callback runs setContent.
			getData();
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes every later getIntent().getStringExtra("KEY_ID") in
		// getData, confirm, getSuggest, doInvite and the receiver use the new order id.
		setIntent(intent);
		initView();
		// initData registers the push receiver again.
		unregisterReceiver(mBroadcastReceiver);
		initData();
	}

	@Override
	public void onClick(View v) {
		// Meaning of each button depends on the same state strings setContent uses for labels, so
		// a new or renamed state has to be handled in both methods.
		switch (v.getId()) {
		case R.id.btn_assess:
			// 评价
			customDialog.showAssessDialog();
			break;
		case R.id.tv_is_recording_do:
			// Plays only when the waybill has a recording file name; the request is queued on the
			// shared RealtimePlayHelper instance with false as the VoiceBean flag.
			if(Utility.isNotNull(detailBean.getWaybill().getAudioRecordFileName())){
				RealtimePlayHelper.getInstance(this).addRequest(new VoiceBean(false, detailBean.getWaybill().getAudioRecordFileName()));
			}
			break;
		case R.id.btn_left:
			// Before a driver is bound, the left button cancels the publishing (confirm(3)); while
			// confirming it unbinds the driver (confirm(1)). Completed and closed states remove
			// its listener, so the final branch runs for in_process, signing and any state
			// setContent does not handle.
			if (detailBean.getState().equals("auditing")
					|| detailBean.getState().equals("publishing")
					|| detailBean.getState().equals("inviting")) {
				// Stored in currentDialog so each button handler can dismiss the same dialog
				// before acting.
				currentDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定取消发布？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										currentDialog.dismiss();
										// Type 3 builds the URL suffix "cancel".
										confirm(3);// 取消发布
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										currentDialog.dismiss();
									}
								}).show();
			} else if (detailBean.getState().equals("confirming")) {
				currentDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定取消绑定？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										currentDialog.dismiss();
										// Type 1 builds "reject?orderId=" plus the order id, so it
										// needs detailBean.getOrder() to be non-null.
										confirm(1);// 取消绑定
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										currentDialog.dismiss();
									}
								}).show();
			} else {
				Utility.callPhone(this,
						detailBean.getOrder().getVehicleOwner().getPhone());
			}
			break;
		case R.id.btn_right:
			// Right button: recommend-and-invite while publishing, request monitoring while
			// confirming, open the location map while in process, confirm receipt while signing.
			if (detailBean.getState().equals("publishing")) {
				// 推荐车主
				getSuggest();
			} else if (detailBean.getState().equals("confirming")) {
				currentDialog = new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("确定申请监控？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								currentDialog.dismiss();
								// Type 0 builds "deal?orderId=" plus the order id.
								confirm(0);// 申请监控
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								currentDialog.dismiss();
							}
						}).show();
			} else if (detailBean.getState().equals("in_process")) {
				// 位置查询
				if ((null == detailBean.getLocation())
						|| (null == detailBean.getLocation().getLatlng())
						|| (detailBean.getLocation().getLatlng().getLat() <= 0.0)
						|| (detailBean.getLocation().getLatlng().getLng() <= 0.0)) {
					showToastShort("获取司机位置中，请稍后再试");
					getData();
				} else {
					// The whole detail is passed as Gson JSON together with the order id, so the
					// location screen starts from this snapshot of detailBean.
					startActivity(new Intent(OrderDetailActivity.this,
							CarLocationActivity.class)
							.putExtra("KEY_ID",
									getIntent().getStringExtra("KEY_ID"))
							.putExtra("KEY_OBJECT",
									new Gson().toJson(detailBean)));
				}
			} else if (detailBean.getState().equals("signing")) {
				// 确认签收
				confirm(2);
			}
			break;
		case R.id.btn_bottom:
			// Bottom button is only made visible for signing, where it is labelled location query,
			// and confirming, where it is labelled contact driver; the location check repeats the
			// one used by btn_right.
			if (detailBean.getState().equals("signing")) {
				if ((null == detailBean.getLocation())
						|| (null == detailBean.getLocation().getLatlng())
						|| (detailBean.getLocation().getLatlng().getLat() <= 0.0)
						|| (detailBean.getLocation().getLatlng().getLng() <= 0.0)) {
					showToastShort("获取司机位置中，请稍后再试");
					getData();
				} else {
					startActivity(new Intent(OrderDetailActivity.this,
							CarLocationActivity.class)
							.putExtra("KEY_ID",
									getIntent().getStringExtra("KEY_ID"))
							.putExtra("KEY_OBJECT",
									new Gson().toJson(detailBean)));
				}
			} else if (detailBean.getState().equals("confirming")) {
				// 联系司机
				Utility.callPhone(this,
						detailBean.getOrder().getVehicleOwner().getPhone());
			}
			break;
		}
	}

	/**
	 * Fills the waybill section; any exception, such as a null nested object, stops at that field,
	 * leaves the rest unfilled and is only printed, after which setContent carries on with the
	 * driver section.
	 */
	private void setWaybill(WaybillParserBean bean) {
		try {
			// 如果单号存在
			if (Utility.isNotNull(bean.getId())) {
				tv_productmen_ordernum.setText(bean.getId());
				ordernumLayout.setVisibility(View.VISIBLE);
				ordernumLine.setVisibility(View.VISIBLE);
			} else {
				ordernumLayout.setVisibility(View.GONE);
				ordernumLine.setVisibility(View.GONE);
			}
			// 货主
			tv_productmen_name.setText(getName(bean));
			// 联系电话
			tv_productMan_phonenum.setText(getPhone(bean));
			
			//实名或者个人
			if(bean.getShipper().isApproved() == null || !bean.getShipper().isApproved()){
				order_people_personal.setVisibility(View.GONE);
			}
			//公司
			if(bean.getShipper().getCompany() == null
					|| bean.getShipper().getCompany().isApproved() == null
					|| !bean.getShipper().getCompany().isApproved()){
				order_people_company.setVisibility(View.GONE);
			}
			
			// 货品类型
			if (bean.getType().equals("heavy")) {
				tv_product_type.setText("重货");
			} else if (bean.getType().equals("bulky")) {
				tv_product_type.setText("泡货");
			} else {
				tv_product_type.setText("其他");
			}

			// Joins volume and weight with a slash only when both are present: volume "12" with
			// weight 3.5 gives "12方/3.5吨", weight alone gives "3.5吨", and neither leaves the field
			// empty.
			String s = "";
			if(Utility.isNotNull(bean.getVolume())){
				s = bean.getVolume()+"方";
			}
			if(bean.getWeight() > 0.0d){
				if(Utility.isNotNull(s)){
					s += "/";
				}
				s += bean.getWeight()+"吨";
			}
			// 货品重量
			tv_product_weight.setText(s);
			// 出发地
			tv_product_startLocation.setText(Utility.getAreaStr(this, bean
					.getFrom().getAreaCode()));
			// 目的地
			tv_product_endlocation.setText(Utility.getAreaStr(this, bean.getTo()
					.getAreaCode()));
			// 发货日期
			tv_product_delivery_time.setText(new SimpleDateFormat("yyyy年MM月dd日")
					.format(new Date(bean.getDeliveryTime())));
			// 车辆类型
			if (bean.getVehicleModel().equals("high_sided")) {
				tv_request_car_type.setText("高栏");
			} else if (bean.getVehicleModel().equals("flatbed")) {
				tv_request_car_type.setText("平板");
			} else if (bean.getVehicleModel().equals("van")) {
				tv_request_car_type.setText("箱式");
			} else {
				tv_request_car_type.setText("其他");
			}
			// 车辆尺寸
			tv_request_car_long.setText((Utility.isNotNull(bean
					.getVehicleLength()) ? bean.getVehicleLength() : "-")
					+ "米");
			// 价格模式
			if (bean.getPricingMode().equals("negotiable")) {
				tv_price_mode.setText("面议");
				tv_product_offer
						.setText(bean.getBid() > 0 ? bean.getBid() + "元" : "无");
			} else if (bean.getPricingMode().equals("fix")) {
				tv_price_mode.setText("常规");
				tv_product_offer
						.setText(bean.getBid() > 0 ? bean.getBid() + "元" : "无");
			} else {
				tv_price_mode.setText("竞价");
				tv_product_offer.setText(bean.getMinBid() + "~" + bean.getBid()
						+ "元");
			}
			// 是否录音
			if (Utility.isNotNull(bean.getAudioRecordFileName())) {
				tv_is_recording.setVisibility(View.GONE);
				tv_is_recording_do.setVisibility(View.VISIBLE);
			} else {
				tv_is_recording.setVisibility(View.VISIBLE);
				tv_is_recording_do.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getName(WaybillParserBean bean) {
		// Uses the consignor's name only when a consignor exists and its name is non-empty;
		// otherwise falls back to the shipper's real name.
		return (bean.getConsignor() != null && Utility.isNotNull(bean
				.getConsignor().getName())) ? bean.getConsignor().getName()
				: bean.getShipper().getRealName();
	}

	private String getPhone(WaybillParserBean bean) {
		// Same fallback as getName, applied to the phone number.
		return (bean.getConsignor() != null && Utility.isNotNull(bean
				.getConsignor().getPhone())) ? bean.getConsignor().getPhone()
				: bean.getShipper().getPhone();
	}

	private void setContent() {
		try {
			// Runs first and catches its own exceptions, so a broken waybill field never stops the
			// buttons below from being set.
			setWaybill(detailBean.getWaybill());
			// The driver section stays hidden until the order has a vehicle owner. The vehicle's
			// plate, model and length are filled only when that owner has a vehicle.
			if ((null != detailBean.getOrder())
					&& (null != detailBean.getOrder().getVehicleOwner())) {
				// 车主
				// 车主认证
				if (null == detailBean.getOrder().getVehicleOwner() 
						|| !detailBean.getOrder().getVehicleOwner().isApproved()) {
					order_people_jia.setVisibility(View.GONE);
				}

				// 车辆认证
				if (null == detailBean.getOrder().getVehicleOwner()
						.getVehicle() || !detailBean.getOrder().getVehicleOwner().getVehicle().isApproved()) {
					order_people_xing.setVisibility(View.GONE);
				}
				// 北斗
				if (null == detailBean.getOrder().getVehicleOwner()
						.getVehicle() || !detailBean.getOrder().getVehicleOwner().getVehicle().isDipperPowered()) {
					order_people_bei.setVisibility(View.GONE);
				}
				// 车主姓名
				tv_the_carrier.setText(Utility.isNotNull(detailBean.getOrder()
						.getVehicleOwner().getRealName())? detailBean
						.getOrder().getVehicleOwner().getRealName() : "匿名");
				// An empty real name is shown as "匿名".
				if (null != detailBean.getOrder().getVehicleOwner().getVehicle()) {
					// 车牌号
					tv_license_plate_number.setText(detailBean.getOrder()
							.getVehicleOwner().getVehicle().getPlateNumber());
					// 车辆型号
					String model = detailBean.getOrder().getVehicleOwner()
							.getVehicle().getModel();
					// Same model-to-label mapping as the required vehicle type in setWaybill; any
					// unknown model shows as other.
					if (model.equals("high_sided")) {
						tv_models.setText("高栏");
					} else if (model.equals("flatbed")) {
						tv_models.setText("平板");
					} else if (model.equals("van")) {
						tv_models.setText("箱式");
					} else {
						tv_models.setText("其他");
					}
					// 车辆尺寸
					tv_conductor.setText(detailBean.getOrder().getVehicleOwner()
							.getVehicle().getLength() + "米");
				}

				driverLayout.setVisibility(View.VISIBLE);
			}

			// Shared button styling is reset before the state branch because completed and closed
			// states grey leftBtn; without this reset a refresh into another state would keep the
			// grey style.
			bottomBtn.setVisibility(View.GONE);
			leftBtn.setBackgroundResource(R.drawable.btn_empty_red_bg_selector);
			leftBtn.setTextColor(getResources().getColorStateList(
					R.drawable.red_white_color_selector));

			// Each branch sets label, visibility and listener for the state; a state not listed
			// here keeps whatever buttons the previous pass left.
			if (detailBean.getState().equals("auditing")) {
				// 待审核
				leftBtn.setText("取消发布");
				leftBtn.setOnClickListener(this);
				leftBtn.setVisibility(View.VISIBLE);
				rightBtn.setVisibility(View.GONE);
				// Auditing, publishing and inviting may also pop the share dialog for this order
				// from the stored notice list.
				showShareDialog();
			} else if (detailBean.getState().equals("publishing")) {
				// 发布中
				leftBtn.setText("取消发布");
				leftBtn.setOnClickListener(this);
				leftBtn.setVisibility(View.VISIBLE);
				rightBtn.setText("推荐车主");
				rightBtn.setVisibility(View.GONE);
				showShareDialog();
			} else if (detailBean.getState().equals("inviting")) {
				// 邀请中
				leftBtn.setText("取消发布");
				leftBtn.setOnClickListener(this);
				leftBtn.setVisibility(View.VISIBLE);
				rightBtn.setVisibility(View.GONE);
				showShareDialog();
			} else if (detailBean.getState().equals("confirming")) {
				// 待确认
				leftBtn.setText("取消绑定");
				leftBtn.setOnClickListener(this);
				leftBtn.setVisibility(View.VISIBLE);
				// Monitoring can be requested only while the shipper confirmation time is empty;
				// once it is set the right button is hidden.
				if (Utility.isNull(detailBean.getWaybill()
						.getShipperConfirmTime())) {
					rightBtn.setText("申请监控");
					rightBtn.setVisibility(View.VISIBLE);
				} else {
					rightBtn.setVisibility(View.GONE);
				}
				bottomBtn.setText("联系司机");
				bottomBtn.setVisibility(View.VISIBLE);
			} else if (detailBean.getState().equals("in_process")) {
				// 运送中
				leftBtn.setText("联系司机");
				leftBtn.setOnClickListener(this);
				leftBtn.setVisibility(View.VISIBLE);
				rightBtn.setText("位置查询");
				rightBtn.setVisibility(View.VISIBLE);
			} else if (detailBean.getState().equals("signing")) {
				// 待签收
				leftBtn.setText("联系司机");
				leftBtn.setOnClickListener(this);
				leftBtn.setVisibility(View.VISIBLE);
				rightBtn.setText("确认签收");
				rightBtn.setVisibility(View.VISIBLE);
				bottomBtn.setText("位置查询");
				bottomBtn.setVisibility(View.VISIBLE);
			} else if (detailBean.getState().equals("completed")) {
				// 已完成
				leftBtn.setText("订单已完成");
				leftBtn.setVisibility(View.VISIBLE);
				leftBtn.setOnClickListener(null);
				leftBtn.setBackgroundResource(R.drawable.btn_gray_bg);
				leftBtn.setTextColor(getResources().getColor(R.color.white));
				rightBtn.setVisibility(View.GONE);
				assessBtn.setVisibility(View.VISIBLE);
				// A non-empty review turns the assess button into a grey "已评价" label with no
				// listener; otherwise tapping it opens the review dialog through onClick.
				if (Utility.isNotNull(detailBean.getOrder().getReview())) {
					assessBtn.setText("已评价");
					assessBtn.setOnClickListener(null);
					assessBtn.setBackgroundResource(R.drawable.btn_gray_bg);
					assessBtn.setTextColor(getResources().getColor(
							R.color.white));
				} else {
					assessBtn.setOnClickListener(this);
				}
			} else if (detailBean.getState().equals("closed")) {
				// 已关闭
				if (Utility.isNotNull(detailBean.getWaybill().getClosed())) {
					if (detailBean.getWaybill().getClosed()
							.equals("audit_not_pass")) {
						leftBtn.setText("审核未通过");
						leftBtn.setVisibility(View.VISIBLE);
						leftBtn.setOnClickListener(null);
						leftBtn.setBackgroundResource(R.drawable.btn_gray_bg);
						leftBtn.setTextColor(getResources().getColor(
								R.color.white));
						rightBtn.setVisibility(View.GONE);
					} else if (detailBean.getWaybill().getClosed()
							.equals("out_of_date")) {
						leftBtn.setText("超过发布期限");
						leftBtn.setVisibility(View.VISIBLE);
						leftBtn.setOnClickListener(null);
						leftBtn.setBackgroundResource(R.drawable.btn_gray_bg);
						leftBtn.setTextColor(getResources().getColor(
								R.color.white));
						rightBtn.setVisibility(View.GONE);
					} else if (detailBean.getWaybill().getClosed()
							.equals("canceled")) {
						leftBtn.setText("已取消");
						leftBtn.setVisibility(View.VISIBLE);
						leftBtn.setOnClickListener(null);
						leftBtn.setBackgroundResource(R.drawable.btn_gray_bg);
						leftBtn.setTextColor(getResources().getColor(
								R.color.white));
						rightBtn.setVisibility(View.GONE);
					} else {
						leftBtn.setText("已关闭");
						leftBtn.setVisibility(View.VISIBLE);
						leftBtn.setOnClickListener(null);
						leftBtn.setBackgroundResource(R.drawable.btn_gray_bg);
						leftBtn.setTextColor(getResources().getColor(
								R.color.white));
						rightBtn.setVisibility(View.GONE);
					}
				} else {
					leftBtn.setText("已关闭");
					leftBtn.setVisibility(View.VISIBLE);
					leftBtn.setOnClickListener(null);
					leftBtn.setBackgroundResource(R.drawable.btn_gray_bg);
					leftBtn.setTextColor(getResources()
							.getColor(R.color.white));
					rightBtn.setVisibility(View.GONE);
				}
			}

			// Reached only if nothing above threw; on an exception the catch just logs and the
			// content layout keeps its earlier visibility.
			contentLayout.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	private void showShareDialog() {
		// Skips the lookup while a share dialog is showing, so repeated notice broadcasts do not
		// stack dialogs.
		if (shareDialog == null || !shareDialog.isShowing()) {
			String json = Utility.getStringFromLightDB(this,
					"SP_MAIN_NOTICE_INFO");
			if (Utility.isNotNull(json)) {
				NoticeInfoParserBean bean = new Gson().fromJson(json,
						NoticeInfoParserBean.class);
				String id = getIntent().getStringExtra("KEY_ID");
				// Finds the stored notice whose id equals this order's id, shows its number in the
				// share dialog, then removes it and writes the list back, so each notice pops up
				// once. The break keeps the loop from running on an index shifted by the removal.
				for (int i = 0; i < bean.getData().size(); i++) {
					if (bean.getData().get(i).getId().equals(id)) {
						shareDialog = customDialog
								.showShareDialog(String.valueOf(bean.getData()
										.get(i).getNum()));
						bean.getData().remove(i);
						Utility.saveStringToLightDB(this,
								"SP_MAIN_NOTICE_INFO",
								new Gson().toJson(bean));
						break;
					}
				}
			}
		}
	}

	/**
	 * Fetches the detail by order id; every refresh path in this class (initData, location
	 * retries, action successes, matching pushes, result code 0) comes through here.
	 */
	private void getData() {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", getIntent().getStringExtra("KEY_ID"));
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill");
			bean.setParseClass(OrderDetailParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<OrderDetailParserBean>() {

						@Override
						public void processData(int statusCode,
								OrderDetailParserBean parserObject,
								String errorMsg) {
							// A 200 with no parsed object counts as a failure; for other codes
							// Utility.judgeStatusCode gets the first chance and the generic toast
							// shows only when it returns false.
							if (statusCode == 200) {
								if (parserObject != null) {
									detailBean = parserObject;
									setContent();
								} else {
									showToastShort("获取订单详情失败");
								}
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailActivity.this, statusCode,
										errorMsg))
									showToastShort("获取订单详情失败");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Sends one waybill action chosen by type (0 monitor, 1 unbind, 2 sign, 3 cancel); for example
	 * type 1 with order id 42 builds "shipper/waybill/" plus KEY_ID plus "/reject?orderId=42".
	 */
	private void confirm(final int type) {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			String key = "";
			switch (type) {
			case 0:
				// 申请监控
				key = "deal?orderId=" + detailBean.getOrder().getId();
				break;
			case 1:
				// 取消绑定
				key = "reject?orderId=" + detailBean.getOrder().getId();
				break;
			case 2:
				// 确认收货
				key = "signReceived";
				break;
			case 3:
				// 取消发布
				key = "cancel";
				break;
			}
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/" + key);
			bean.setParseClass(BaseParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);

			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errorMsg) {
							if (statusCode == 200) {
								switch (type) {
								case 0:
									showToastShort("申请监控成功！");
									break;
								case 1:
									showToastShort("取消绑定成功！");
									break;
								case 2:
									showToastShort("确认收货成功！");
									break;
								case 3:
									// The cancel message reuses leftBtn's current label, which is
									// "取消发布" in every state that reaches type 3.
									showToastShort(leftBtn.getText().toString()
											+ "成功！");
									break;
								}
								// Refetches so the buttons follow the state the server now
								// reports.
								getData();
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailActivity.this, statusCode,
										errorMsg)) {
									switch (type) {
									case 0:
										showToastShort("申请监控失败！");
										break;
									case 1:
										showToastShort("取消绑定失败！");
										break;
									case 2:
										showToastShort("确认收货失败！");
										break;
									case 3:
										showToastShort(leftBtn.getText()
												.toString() + "失败！");
										break;
									}
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for request code 0 refetches; other codes and results are ignored.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 0:
				getData();
				break;
			}

		}
	}

	/**
	 * Asks the server for recommended vehicle owners and invites the first one straight away, with
	 * no choice shown to the user.
	 */
	private void getSuggest() {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/recommends");
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);

			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errorMsg) {
							try {
								if (statusCode == 200) {
									// On 200 the third callback argument is parsed here as a JSON
									// array of vehicle owners; an empty string gives the failure
									// toast.
									if (Utility.isNotNull(errorMsg)) {
										JSONArray ja = new JSONArray(errorMsg);
										List<OrderParserBean.VehicleOwnerParserBean> list = new ArrayList<OrderParserBean.VehicleOwnerParserBean>();
										for (int i = 0; i < ja.length(); i++) {
											list.add(new Gson().fromJson(ja
													.getJSONObject(i)
													.toString(),
													OrderParserBean.VehicleOwnerParserBean.class));
										}
										// An empty array invites nobody and shows no message.
										if (list != null && list.size() > 0) {
											doInvite(list.get(0).getId());
										}
									} else {
										showToastShort("获取推荐车主失败");
									}
								} else {
									if (!Utility.judgeStatusCode(
											OrderDetailActivity.this,
											statusCode, errorMsg))
										showToastShort("获取推荐车主失败");
								}
							} catch (Exception e) {
								// Parse errors are logged with the response text as the tag.
								LogTool.e(errorMsg, e);
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Invites one vehicle owner to this waybill; unlike the other actions this request sets the
	 * cookie flag. Success refetches the detail.
	 */
	private void doInvite(String vehicleOwnerId) {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/invite/"
					+ vehicleOwnerId);
			bean.setNeedEncrypting(false);
			bean.setNeedSetCookie(true);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errorMsg) {
							if (statusCode == 200) {
								showToastShort("邀请车主成功！");
								getData();
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailActivity.this, statusCode,
										errorMsg))
									showToastShort("邀请车主失败");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * A failing unregister, for example if the receiver is not registered, is caught and printed
	 * instead of crashing teardown.
	 */
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			Log.i(TAG, "onDestroy ===> unregisterReceiver");
			if (mBroadcastReceiver != null)
				unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void registerBroadcastReceiver() {
		Log.i(TAG, "registerBroadcastReceiver");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.lornera.wuliubao.view.activity.main.getpush");
		myIntentFilter.addAction("com.lornera.wuliubao.view.activity.main.getnotice");
		// Two actions, one for pushes and one for notices; both are dispatched in
		// mBroadcastReceiver below.
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Assigned at construction, before initData runs, so registerBroadcastReceiver always
	 * registers this instance.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(
						"com.lornera.wuliubao.view.activity.main.getpush")) {
					// 信息推送中的订单
					Log.i(TAG, "receive push get action");
					// A push refetches only when it names the order shown here; a push whose extra
					// is missing throws and is caught and logged below.
					if (Utility.isNotNull(getIntent().getStringExtra("KEY_ID"))) {
						if (intent.getStringExtra("KEY_ID").equals(
								getIntent().getStringExtra("KEY_ID"))) {
							getData();
						}
					}
				} else if (intent.getAction().equals(
						"com.lornera.wuliubao.view.activity.main.getnotice")) {
					// A notice broadcast only tries the share dialog; the detail is not refetched.
					showShareDialog();
				}
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}
	};

	/**
	 * 提交 评价
	 */
	private void uploadAssess(String pram, String tag) {
		// Builds "shipper/waybill/{id}/review?type=" plus "up" or "down" from the review dialog;
		// this method has no try block, so an exception thrown while building or sending the
		// request is not caught here.
		RequestBean bean = new RequestBean();
		String RequestUrl = "shipper/waybill/" + pram + "/review?type="
				+ tag;
		bean.setContext(this);
		bean.setRequestUrl(RequestUrl);
		bean.setNeedEncrypting(false);
		bean.setHttpType(5);
		serverDataManager.getDataFromServer(bean,
				new DataCallback<RequestBean>() {

					@Override
					public void processData(int statusCode,
							RequestBean paramObject, String errorMsg) {
						// Success greys the assess button in place instead of refetching, leaving
						// detailBean's review value unchanged until the next fetch.
						if (statusCode == 200) {
							// 评价成功
							showToastShort("评价成功！");
							assessBtn.setText("已评价");
							assessBtn.setOnClickListener(null);
							assessBtn
									.setBackgroundResource(R.drawable.btn_gray_bg);
							assessBtn.setTextColor(getResources().getColor(
									R.color.white));

						} else {
							if (!Utility.judgeStatusCode(
									OrderDetailActivity.this, statusCode,
									errorMsg))
								// 评价失败
								showToastShort("评价失败");
						}
					}
				}, false);
	}
}
