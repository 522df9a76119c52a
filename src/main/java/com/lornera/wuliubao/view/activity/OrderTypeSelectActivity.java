/*
 * Lets the user choose between a plain order and a directed order. The plain choice opens
 * ProductInfoActivity with request code 0. The directed choice opens TeamActivity with request
 * code 1 to pick a vehicle. That pick comes back as JSON and leads on to
 * ComfirmDirectionalActivity, again with request code 0. A RESULT_OK for request code 0 then ends
 * this screen through back().
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;

/**
 * 订单类型选择
 */
public class OrderTypeSelectActivity extends BaseActivity {
	private LinearLayout btn_select_dingxiang;// 定向订单
	private LinearLayout btn_select_common;// 普通订单
	private FavoriteCarParserBean selCarBean;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_common:
			// 普通订单
			startActivityForResult(new Intent(this, ProductInfoActivity.class),0);
			back();
			break;
		case R.id.btn_select_dingxiang:
			// 定向订单
			startActivityForResult(new Intent(this, TeamActivity.class),1);
			break;
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_order_select);

		btn_select_dingxiang = (LinearLayout) findViewById(R.id.btn_select_dingxiang);
		btn_select_common = (LinearLayout) findViewById(R.id.btn_select_common);

		btn_select_dingxiang.setOnClickListener(this);
		btn_select_common.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("请选择订单类型");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a user cancel, are ignored, and the screen stays
		// open.
		if(resultCode == RESULT_OK){
			try {
				switch (requestCode) {
				case 0:
					back();
					break;
				case 1:
					if (data != null && data.hasExtra("KEY_OBJECT")) {
						String object = data.getStringExtra("KEY_OBJECT");
						if (Utility.isNotNull(object)) {
							// If Gson throws here, the catch below logs the error and the back()
							// after this block is skipped, so the screen stays open.
							selCarBean = new Gson().fromJson(object,FavoriteCarParserBean.class);
							if (selCarBean != null) {
								// The confirm screen gets a ready-made message with the plate
								// number, plus the vehicle id under "id". Its result returns as
								// request code 0, which is handled by the case above.
								startActivityForResult(new Intent(this,ComfirmDirectionalActivity.class).putExtra("KEY_INFO", "您已选择定向车主："+selCarBean.getPlateNumber()).putExtra("id", selCarBean.getId()), 0);
							}
						}
					}
					// This runs for every RESULT_OK from TeamActivity, even when no KEY_OBJECT
					// came back or it did not parse.
					back();
					break;
				}
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}
	}
	
	
}
