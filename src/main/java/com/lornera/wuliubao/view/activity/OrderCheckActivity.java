/*
 * Tells a shipper that an order they published has been taken, and lets them open the driver's
 * details or accept or reject the taking. initData builds the greeting from intent extras: the
 * name, the publish time and the current time. confirm sends the choice to the server; on status
 * 200 it shows a toast, sets RESULT_OK and leaves through back(), so the caller can react to the
 * result.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.BaseParserBean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 确认订单
 */
public class OrderCheckActivity extends BaseActivity {

	// 提示消息
	private TextView infoTV;
	// 司机信息
	private LinearLayout driverInfoLayout;
	// 左btn
	private Button leftBtn;
	// 右btn
	private Button rightBtn;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_order_check);
		infoTV = (TextView) findViewById(R.id.order_check_info);
		driverInfoLayout = (LinearLayout) findViewById(R.id.order_check_driver_info);
		leftBtn = (Button) findViewById(R.id.order_check_btn_left);
		rightBtn = (Button) findViewById(R.id.order_check_btn_right);

		driverInfoLayout.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("订单确认");
		showMoreBtn();

		// A missing KEY_VALUE gives 0, which formats as the epoch start date. A KEY_NAME that
		// Utility.isNotNull rejects is replaced by a fixed default name. The second date always
		// uses the device's current time, not a time sent by the server.
		long publichTime = getIntent().getLongExtra("KEY_VALUE", 0);
		// 拼装提示语
		String info = "尊敬的"
				+ (Utility.isNotNull(getIntent().getStringExtra("KEY_NAME")) ? getIntent()
						.getStringExtra("KEY_NAME") : "王先生") + "："
				+ "\n　　您好！\n　　您于"
				+ new SimpleDateFormat("yyyy年MM月dd日").format(new Date(publichTime))
				+ "发布的订单已于"
				+ new SimpleDateFormat("yyyy年MM月dd日HH:mm分").format(new Date())
				+ "被成功接取，下附司机信息，请尽快与其联系并确认订单。";

		infoTV.setText(info);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The driver row forwards the KEY_OBJECT string exactly as this screen received it, so
		// DriverInfoActivity gets the same serialized driver data.
		case R.id.order_check_driver_info:
			// 跳转司机信息
			startActivity(new Intent(this, DriverInfoActivity.class)
					.putExtra("KEY_OBJECT", getIntent().getStringExtra("KEY_OBJECT")));
			break;
		case R.id.order_check_btn_left:
			// 拒绝抢单
			confirm(1);
			break;
		case R.id.order_check_btn_right:
			// 确认抢单
			confirm(0);
			break;
		}
	}

	/**
	 * 确认/拒绝抢单
	 * 
	 * @param type			0：确认抢单；1：拒绝抢单
	 */
	private void confirm(final int type){
		try {
			RequestBean rb = new RequestBean();
			rb.setContext(this);
			
			// The action path is chosen from type: 0 gives "deal" and 1 gives "reject". With
			// KEY_ID "12" and KEY_ORDER_ID "34", type 0 builds
			// "shipper/waybill/12/deal?orderId=34". Any other type leaves the segment empty, which
			// gives "shipper/waybill/12/?orderId=34".
			String url = "";
			switch (type) {
			case 0:
				url = "deal";
				break;
			case 1:
				url = "reject";
				break;
			default:
				break;
			}
			
			rb.setRequestUrl("shipper/waybill/"+getIntent().getStringExtra("KEY_ID")+"/" + url + "?orderId="+getIntent().getStringExtra("KEY_ORDER_ID"));
			rb.setParseClass(BaseParserBean.class);
			rb.setNeedEncrypting(false);
			rb.setHttpType(3);
			serverDataManager.getDataFromServer(rb,
					new DataCallback<BaseParserBean>() {
						@Override
						public void processData(int statusCode,BaseParserBean parserObject,String json) {
							// Only status 200 counts as success. The toast follows the same type
							// that chose the URL, and RESULT_OK is set before back() so the caller
							// sees it.
							if (statusCode == 200) {
								switch (type) {
								case 0:
									showToastShort("确认抢单成功！");
									break;
								case 1:
									showToastShort("拒绝抢单成功！");
									break;
								case 2:
									showToastShort("确认收货成功！");
									break;
								case 3:
									showToastShort("关闭订单成功！");
									break;
								default:
									break;
								}
								setResult(RESULT_OK);
								back();
							} else {
								// The failure toast appears only when judgeStatusCode returns
								// false for this status and body.
								if (!Utility.judgeStatusCode(OrderCheckActivity.this,statusCode, json)) {
									switch (type) {
									case 0:
										showToastShort("确认抢单失败！");
										break;
									case 1:
										showToastShort("拒绝抢单失败！");
										break;
									case 2:
										showToastShort("确认收货失败！");
										break;
									case 3:
										showToastShort("关闭订单失败！");
										break;
									default:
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
}
