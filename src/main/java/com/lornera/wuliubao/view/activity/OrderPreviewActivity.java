/*
 * Shows a read-only preview of a waybill passed in as JSON under KEY_INFO and lets the shipper
 * publish it. initData parses that JSON into currentBean, setWaybill turns its codes into display
 * text, and only the bottom button is left visible. The bottom button posts the same KEY_INFO
 * string to shipper/waybill. A 200 reply with content opens OrderDetailActivity with that content
 * as the order id and closes this screen with RESULT_OK. Tapping the recording label plays audio
 * described by the KEY_OBJECT extra when the waybill names a recording file.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.text.Html;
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
import com.lornera.wuliubao.domain.VoiceBean;
import com.lornera.wuliubao.domain.WaybillParserBean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 订单预览界面
 * 
 */
public class OrderPreviewActivity extends BaseActivity {

	private LinearLayout contentLayout;
	/** 货主订单编号 */
	private LinearLayout ordernumLayout;
	/**
	 * Divider shown and hidden together with the order number row.
	 */
	private ImageView ordernumLine;
	private TextView tv_productmen_ordernum;
	/** 货主姓名 */
	private TextView tv_productmen_name;
	/** 货主电话 */
	private TextView tv_productMan_phonenum;
	/** 货物类型 */
	private TextView tv_product_type;
	/** 货物重量 */
	private TextView tv_product_weight;
	/** 出发地 */
	private TextView tv_product_startLocation;
	/** 目的地 */
	private TextView tv_product_endlocation;
	/** 期望发货时间 */
	private TextView tv_product_delivery_time;
	/** 车型要求 */
	private TextView tv_request_car_type;
	/** 车长要求 */
	private TextView tv_request_car_long;
	/** 价格模式 */
	private TextView tv_price_mode;
	/** 当价格模式为竞价时，显示标签为价格上限，否则为运费 */
	private TextView tv_product_offer_label;
	/** 运费 */
	private TextView tv_product_offer;
	/** 竞价订单的竞价底价 */
	private TextView tv_product_offer_low;
	/**
	 * Divider and row of the bid floor; they are made visible only in the bidding price mode.
	 */
	private ImageView line_product_offer_low;
	private LinearLayout layout_product_offer_low;
	/** 是否带单录音，显示带单录音时，可以点击播放 */
	private TextView tv_is_recording;

	/** 承运人区域 */
	private LinearLayout driverLayout;
	/** 货运车 */
	private TextView tv_the_carrier;
	/** 车牌号 */
	private TextView tv_license_plate_number;
	/** 货车车型 */
	private TextView tv_models;
	/** 押运员姓名 */
	private TextView tv_conductor;

	/** 左右按钮布局 */
	private LinearLayout leftRightBtnLayout;
	/** 左按钮 */
	private Button leftBtn;
	/** 右按钮 */
	private Button rightBtn;
	/** 底部按钮 */
	private Button bottomBtn;

	/**
	 * Parsed from KEY_INFO in initData; read by setWaybill and by the recording click.
	 */
	private WaybillParserBean currentBean;

	@Override
	protected void initView() {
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
		tv_product_offer_label = (TextView) findViewById(R.id.tv_product_offer_label);
		line_product_offer_low = (ImageView) findViewById(R.id.line_product_offer_low);
		layout_product_offer_low = (LinearLayout) findViewById(R.id.layout_product_offer_low);
		tv_product_offer_low = (TextView) findViewById(R.id.tv_product_offer_low);
		tv_is_recording = (TextView) findViewById(R.id.tv_is_recording);

		driverLayout = (LinearLayout) findViewById(R.id.lin_driver);
		tv_the_carrier = (TextView) findViewById(R.id.tv_the_carrier);
		tv_license_plate_number = (TextView) findViewById(R.id.tv_license_plate_number);
		tv_models = (TextView) findViewById(R.id.tv_models);
		tv_conductor = (TextView) findViewById(R.id.tv_conductor);

		leftRightBtnLayout = (LinearLayout) findViewById(R.id.btn_left_right_layout);
		leftBtn = (Button) findViewById(R.id.btn_left);
		rightBtn = (Button) findViewById(R.id.btn_right);
		bottomBtn = (Button) findViewById(R.id.btn_bottom);

		tv_is_recording.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		bottomBtn.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		// A parse failure is logged here. setWaybill catches its own errors, so the button setup
		// below still runs after a bad bean.
		try {
			showBackBtn();
			setTitle("订单预览");
			Gson gson = new Gson();
			currentBean = gson.fromJson(getIntent().getStringExtra("KEY_INFO"),
					WaybillParserBean.class);
			setWaybill();

			// Preview mode: the left/right pair is hidden, and the single bottom button publishes.
			leftRightBtnLayout.setVisibility(View.GONE);
			bottomBtn.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom:
			commit();
			break;
		case R.id.tv_is_recording://播放录音
			// Plays only if the parsed bean names a recording; the VoiceBean itself is built from
			// the KEY_OBJECT extra, not from currentBean.
			if(Utility.isNotNull(currentBean.getAudioRecordFileName())){
				RealtimePlayHelper
						.getInstance(this)
						.addRequest(
								new VoiceBean(false,true,getIntent().getStringExtra(
										"KEY_OBJECT")));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 填装订单数据，类型
	 */
	private void setWaybill() {
		try {
			// 填装订单编号
			if (Utility.isNotNull(currentBean.getId())) {
				tv_productmen_ordernum.setText(currentBean.getId());
				ordernumLayout.setVisibility(View.VISIBLE);
				ordernumLine.setVisibility(View.VISIBLE);
			} else {
				ordernumLayout.setVisibility(View.GONE);
				ordernumLine.setVisibility(View.GONE);
			}
			tv_productmen_name.setText(currentBean.getShipper().getNickName());
			tv_productMan_phonenum.setText(currentBean.getShipper().getPhone());
			// heavy shows the weight with 吨, and bulky shows the volume with 方, using 0 when it is
			// missing. Any other type shows whichever values are present: a volume of 12 alone
			// gives 12方, a positive weight alone gives the weight plus 吨, and both give 12方/
			// followed by the weight and 吨.
			if (currentBean.getType().equals("heavy")) {
				tv_product_type.setText("重货");
				tv_product_weight.setText(currentBean.getWeight() + "吨");
			} else if (currentBean.getType().equals(
					"bulky")) {
				tv_product_type.setText("泡货");
				tv_product_weight.setText((Utility.isNotNull(currentBean
						.getVolume()) ? currentBean.getVolume() : "0")
						+ "方");
			} else {
				tv_product_type.setText("其他");
				String str = "";
				if (Utility.isNotNull(currentBean.getVolume())) {
					str += currentBean.getVolume() + "方";
				}
				if (currentBean.getWeight() > 0) {
					if (Utility.isNotNull(str)) {
						str += "/";
					}
					str += currentBean.getWeight() + "吨";
				}
				tv_product_weight.setText(str);
			}
			tv_product_startLocation.setText(Utility.getAreaStr(this,
					currentBean.getFrom().getAreaCode()));
			tv_product_endlocation.setText(Utility.getAreaStr(this,
					currentBean.getTo().getAreaCode()));
			// deliveryTime is read as milliseconds since the epoch and formatted in the device's
			// default time zone.
			tv_product_delivery_time.setText(new SimpleDateFormat("yyyy年MM月dd日")
					.format(new Date(currentBean.getDeliveryTime())));
			if (currentBean.getVehicleModel().equals(
					"high_sided")) {
				tv_request_car_type.setText("高栏");
			} else if (currentBean.getVehicleModel().equals(
					"flatbed")) {
				tv_request_car_type.setText("平板");
			} else if (currentBean.getVehicleModel().equals(
					"van")) {
				tv_request_car_type.setText("箱式");
			} else {
				tv_request_car_type.setText("其他");
			}
			// A missing length shows as -米.
			tv_request_car_long
					.setText((Utility.isNotNull(currentBean.getVehicleLength()) ? currentBean
							.getVehicleLength() : "-") + "米");
			// negotiable and fix change only the mode text. Any other value is treated as bidding,
			// which relabels the price as an upper limit and shows the floor row, with 无 when the
			// floor is not positive.
			if (currentBean.getPricingMode().equals("negotiable")) {
				tv_price_mode.setText("面议");
			} else if (currentBean.getPricingMode().equals("fix")) {
				tv_price_mode.setText("常规");
			} else {
				tv_price_mode.setText("竞价");
				tv_product_offer_label.setText("价格上限:");
				line_product_offer_low.setVisibility(View.VISIBLE);
				layout_product_offer_low.setVisibility(View.VISIBLE);
				tv_product_offer_low
						.setText((currentBean.getPriceLow() > 0) ? currentBean
								.getPriceLow() + "元" : "无");
			}

			// The bid is shown in every mode; 0 or less shows 无.
			tv_product_offer
					.setText((currentBean.getBid() > 0) ? currentBean.getBid()
							+ "元" : "无");
			// With a recording, the label becomes an underlined blue link handled in onClick;
			// otherwise it reads 无, and onClick ignores taps.
			if (Utility.isNotNull(currentBean.getAudioRecordFileName())) {
				tv_is_recording.setText(Html.fromHtml("<u>点击播放</u>"));
				tv_is_recording.setTextColor(getResources().getColor(
						R.color.blue));
			} else {
				tv_is_recording.setText("无");
			}
		} catch (Exception e) {
			// An exception, such as a null shipper, location or code string, stops filling at that
			// point; fields not yet set keep their layout text.
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Posts the KEY_INFO string exactly as received, not currentBean, so the server gets the same
	 * JSON the preview was built from.
	 */
	private void commit() {
		try {
			RequestBean bean = new RequestBean();
			bean.setRequestJson(getIntent().getStringExtra("KEY_INFO"));
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill");
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String content) {
							// A 200 reply must also carry content, which is used as the new order
							// id for OrderDetailActivity; an empty body counts as failure.
							if (statusCode == 200) {
								if (Utility.isNotNull(content)) {
									showToastShort("发布订单成功！");
									startActivity(new Intent(
											OrderPreviewActivity.this,
											OrderDetailActivity.class)
											.putExtra("KEY_ID", content));
									setResult(RESULT_OK);
									back();
								} else {
									showToastShort("发布订单失败");
								}
							} else {
								// judgeStatusCode gets the first chance at other statuses; the
								// generic failure toast shows only when it returns false.
								if (!Utility.judgeStatusCode(
										OrderPreviewActivity.this, statusCode,
										content)) {
									showToastShort("发布订单失败");
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

}
