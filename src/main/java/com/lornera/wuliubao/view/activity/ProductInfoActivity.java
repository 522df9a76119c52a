/*
 * Collects a shipment's cargo details on one form and passes them on as a JSON string. The form
 * has a cargo kind chosen from three exclusive text views, weight and size inputs, a vehicle
 * length picked from a fixed list, and a vehicle model chosen from four exclusive text views.
 * Choosing a cargo kind enables only the inputs that kind needs. The next button runs validate()
 * and then getJson(), and starts ConfirmAddressActivity with the result as extra "KEY_INFO" and
 * request code 0. A RESULT_OK reply from that activity is passed back and this one finishes. All
 * choices are kept in the views' selected flags, not in separate fields.
 */
package com.lornera.wuliubao.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;

import org.json.JSONObject;

public class ProductInfoActivity extends BaseActivity {
	private TextView tvProductZhonghuo, tvProductPaohuo, tvProudctElse,
			tvCartypeGaolan, tvCartypePingban, tvCartypeBoxes, tvCartypeElse;
	private EditText edt_weight, edt_chicun;
	/**
	 * Shown as a plain TextView, so the length can only be set by picking from the lengthArray
	 * popup.
	 */
	private TextView edt_car_meters;
	private RelativeLayout lay_car_meters;
	private Button btn_exit, btn_next;

	/**
	 * The popup lists these strings in this order, so a clicked position indexes straight into the
	 * array and the chosen string is sent unchanged as vehicleLength.
	 */
	private String[] lengthArray = new String[] { "4.2", "5.2", "5.8", "6.2",
			"6.5", "6.8", "7.2", "8.0", "9.6", "12.0", "13.0", "13.5", "15.0",
			"16.5", "17.5", "18.5", "20.0", "22.0", "24.0" };

	@Override
	protected void initView() {
		setContentView(R.layout.activity_product_info);

		tvProductZhonghuo = (TextView) findViewById(R.id.tv_product_zhonghuo);
		tvProductPaohuo = (TextView) findViewById(R.id.tv_product_paohuo);
		tvProudctElse = (TextView) findViewById(R.id.tv_proudct_else);

		tvCartypeGaolan = (TextView) findViewById(R.id.tv_cartype_gaolan);
		tvCartypePingban = (TextView) findViewById(R.id.tv_cartype_pingban);
		tvCartypeBoxes = (TextView) findViewById(R.id.tv_cartype_boxes);
		tvCartypeElse = (TextView) findViewById(R.id.tv_cartype_else);

		edt_weight = (EditText) findViewById(R.id.edt_weight);
		edt_chicun = (EditText) findViewById(R.id.edt_chicun);
		edt_car_meters = (TextView) findViewById(R.id.edt_car_meters);

		lay_car_meters = (RelativeLayout) findViewById(R.id.lay_car_meters);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_next = (Button) findViewById(R.id.btn_next);

		tvProductZhonghuo.setOnClickListener(this);
		tvProductPaohuo.setOnClickListener(this);
		tvProudctElse.setOnClickListener(this);

		tvCartypeGaolan.setOnClickListener(this);
		tvCartypePingban.setOnClickListener(this);
		tvCartypeBoxes.setOnClickListener(this);
		tvCartypeElse.setOnClickListener(this);

		lay_car_meters.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		setTitle("请输入货物信息");
		showBackBtn();

		// Both inputs start disabled and empty until a cargo kind is picked, so nothing can be
		// typed before the per-kind rules apply.
		disableET(edt_weight);
		disableET(edt_chicun);
	}

	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.tv_product_zhonghuo:
				setSelectZhongHuo();
				break;
			case R.id.tv_product_paohuo:
				setSelectPaoHuo();
				break;
			case R.id.tv_proudct_else:
				setSelectElse();
				break;

			case R.id.tv_cartype_pingban:
				// A weight or size input may still hold focus with the keyboard open, so the
				// keyboard is hidden before the vehicle model changes.
				if (getCurrentFocus() != null)
					ViewUtil.hideSoftInput(ProductInfoActivity.this,
							getCurrentFocus().getWindowToken());
				setSelectPingBan();
				break;
			case R.id.tv_cartype_boxes:
				if (getCurrentFocus() != null)
					ViewUtil.hideSoftInput(ProductInfoActivity.this,
							getCurrentFocus().getWindowToken());
				setSelectBoxes();
				break;
			case R.id.tv_cartype_gaolan:
				if (getCurrentFocus() != null)
					ViewUtil.hideSoftInput(ProductInfoActivity.this,
							getCurrentFocus().getWindowToken());
				setSelectGaoLan();
				break;
			case R.id.tv_cartype_else:
				if (getCurrentFocus() != null)
					ViewUtil.hideSoftInput(ProductInfoActivity.this,
							getCurrentFocus().getWindowToken());
				setSelectTypeElse();
				break;

			case R.id.lay_car_meters:
				// The popup is kept in popupWindow so the item listener can dismiss that same
				// popup after copying lengthArray[position] into the length view.
				popupWindow = Utility.showMenuAuto(this, lay_car_meters, 0, 0,
						new MenuItemAdapter(this, lengthArray),
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								edt_car_meters.setText(lengthArray[position]);
								popupWindow.dismiss();
							}
						});
				break;
			case R.id.btn_exit:
				// Confirming only finishes this activity and sets no result, unlike the path
				// through onActivityResult.
				currentDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定要取消发布吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).setNegativeButton("取消", null).show();
				break;
			case R.id.btn_next:
				// The request code 0 here is the one onActivityResult checks before passing
				// RESULT_OK back.
				if (validate()) {
					startActivityForResult(new Intent(this,
							ConfirmAddressActivity.class).putExtra("KEY_INFO",
							getJson()), 0);
				}
				break;
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	private void enableET(EditText et) {
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.setEnabled(true);
		et.setLongClickable(true);
		// Restores 13dp horizontal padding, converted to pixels by dip2px. disableET leaves
		// padding as it is.
		et.setPadding(Utility.dip2px(this, 13), 0, Utility.dip2px(this, 13), 0);
	}

	private void disableET(EditText et) {
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);
		et.setEnabled(false);
		et.setLongClickable(false);
		// Clearing the text means a field disabled by a kind switch never reaches getJson. For
		// example, typing weight 10 under the heavy kind and then picking the bulky kind drops the
		// weight.
		et.setText("");
	}

	/**
	 * The checks run in a fixed order: cargo kind, then the inputs that kind needs, then vehicle
	 * length, then vehicle model. Only the first failure shows a toast, and the method returns
	 * false.
	 */
	private boolean validate() {
		boolean result = false;
		if (!tvProductZhonghuo.isSelected() && !tvProductPaohuo.isSelected()
				&& !tvProudctElse.isSelected()) {
			showToastShort("请选择货物类型");
		} else if (tvProductZhonghuo.isSelected()
				&& Utility.isNull(edt_weight.getText().toString())) {
			showToastShort("请输入重量");
		} else if (tvProductPaohuo.isSelected()
				&& Utility.isNull(edt_chicun.getText().toString())) {
			showToastShort("请输入尺寸");
		} else if (tvProudctElse.isSelected()
				&& (Utility.isNull(edt_weight.getText().toString()) || Utility
						.isNull(edt_chicun.getText().toString()))) {
			// The other kind needs both inputs, so this branch reports whether both are missing or
			// just one of them.
			if (Utility.isNull(edt_weight.getText().toString())
					&& Utility.isNull(edt_chicun.getText().toString())) {
				showToastShort("请输入重量和尺寸");
			} else if (Utility.isNull(edt_weight.getText().toString())) {
				showToastShort("请输入重量");
			} else {
				showToastShort("请输入尺寸");
			}
		} else if (Utility.isNull(edt_car_meters.getText().toString())) {
			showToastShort("请输入车长");
		} else if (!tvCartypeGaolan.isSelected()
				&& !tvCartypePingban.isSelected()
				&& !tvCartypeBoxes.isSelected() && !tvCartypeElse.isSelected()) {
			showToastShort("请选择车型");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The type falls back to "other" when neither the heavy nor the bulky view is selected.
	 * Weight, volume and vehicleLength are added only when not empty, and vehicleModel is left out
	 * if no model is selected. For example, heavy with weight 10, the flatbed model and length 9.6
	 * gives type "heavy", weight "10", vehicleModel "flatbed" and vehicleLength "9.6", all as
	 * strings.
	 */
	private String getJson() {
		JSONObject jo = new JSONObject();
		try {
			if (tvProductZhonghuo.isSelected()) {
				jo.put("type", "heavy");
			} else if (tvProductPaohuo.isSelected()) {
				jo.put("type", "bulky");
			} else {
				jo.put("type", "other");
			}
			if (Utility.isNotNull(edt_weight.getText().toString()))
				jo.put("weight", edt_weight.getText().toString());

			if (Utility.isNotNull(edt_chicun.getText().toString()))
				jo.put("volume", edt_chicun.getText().toString());

			if (tvCartypeGaolan.isSelected()) {
				jo.put("vehicleModel", "high_sided");
			} else if (tvCartypePingban.isSelected()) {
				jo.put("vehicleModel", "flatbed");
			} else if (tvCartypeBoxes.isSelected()) {
				jo.put("vehicleModel", "van");
			} else if (tvCartypeElse.isSelected()) {
				jo.put("vehicleModel", "other");
			}

			if (Utility.isNotNull(edt_car_meters.getText().toString()))
				jo.put("vehicleLength", edt_car_meters.getText().toString());
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return jo.toString();
	}

	/**
	 * Each of the three cargo setters selects one view and clears the other two, and sets the
	 * inputs' enabled state to match. Heavy enables weight only, bulky enables size only, and
	 * other enables both.
	 */
	private void setSelectZhongHuo() {
		tvProductZhonghuo.setSelected(true);
		tvProductPaohuo.setSelected(false);
		tvProudctElse.setSelected(false);

		enableET(edt_weight);
		disableET(edt_chicun);
	}

	private void setSelectPaoHuo() {
		tvProductPaohuo.setSelected(true);
		tvProductZhonghuo.setSelected(false);
		tvProudctElse.setSelected(false);

		disableET(edt_weight);
		enableET(edt_chicun);
	}

	private void setSelectElse() {
		tvProudctElse.setSelected(true);
		tvProductZhonghuo.setSelected(false);
		tvProductPaohuo.setSelected(false);

		enableET(edt_weight);
		enableET(edt_chicun);
	}

	/**
	 * The four vehicle model setters form a separate exclusive group that does not change any
	 * inputs.
	 */
	private void setSelectGaoLan() {
		tvCartypeGaolan.setSelected(true);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(false);
	}

	private void setSelectPingBan() {
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(true);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(false);
	}

	private void setSelectBoxes() {
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(true);
		tvCartypeElse.setSelected(false);
	}

	private void setSelectTypeElse() {
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancel from ConfirmAddressActivity, leaves this form
		// open with its values kept.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
	}

	@Override
	protected void back() {
		// Leaving asks for confirmation first. On confirm, Utility.deleteFilesOfDir is called on
		// the app's /Wuliubao/upload/ path before the activity finishes. Cancel keeps the user on
		// the form.
		new AlertDialog.Builder(this)
				.setMessage("确定要离开此页面吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.deleteFilesOfDir(FileUtil.getFilePath(
								ProductInfoActivity.this,
								"/Wuliubao/upload/"));
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
