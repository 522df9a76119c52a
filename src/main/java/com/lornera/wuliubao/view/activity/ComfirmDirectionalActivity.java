/*
 * Collects a freight order aimed at one driver and posts it to "shipper/waybill" with that
 * driver's id as favorDriverId. The form has a goods type that enables the weight and size fields,
 * origin and destination picked through cascading province, city and area menus backed by the
 * application's areaCodeBean, a delivery date, a price and an optional voice note. A voice note is
 * uploaded on a background thread as soon as it exists, and the handler stores the returned name
 * in uploadVoiceName. On submit, validate() checks the form in a fixed order and turns the chosen
 * indices into fromAreaCode and toAreaCode. commit() then reads those codes and the upload name to
 * build the request JSON, so it must run only after validate() returns true.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.control.helper.MyMediaPlayHelper;
import com.lornera.wuliubao.control.helper.MyMediaPlayHelper.PlayCompletion;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.AreaParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.ProvinceParserBean.CityParserBean;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.view.custom.CustomDialog;
import com.lornera.wuliubao.view.custom.RecordButton;
import com.lornera.wuliubao.view.custom.RecordButton.OnFinishedRecordListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ComfirmDirectionalActivity extends BaseActivity {
	/**
	 * Created in initRecorder and released and set to null by stopRecorder or onStop, so a
	 * non-null value means a recording is in progress.
	 */
	private MediaRecorder recorder;
	private Button btn_exit, btn_next;
	private TextView tv_carinfo;
	private TextView tvProductZhonghuo;
	private TextView tvProductPaohuo;
	private TextView tvProudctElse;
	private EditText edt_weight;
	private EditText edt_chicun;
	private RelativeLayout fromLayout;
	private TextView fromCityTV;
	private RelativeLayout toLayout;
	private TextView toCityTV;
	private RelativeLayout linSelectDeliveryTime;
	private TextView tvSelectDeliveryTime;
	private ImageView playIV;
	private EditText edtPrice;
	private RecordButton tvRecording;

	/**
	 * Indices into areaCodeBean's provinces, that province's cities, and that city's areas, with
	 * -1 meaning not chosen. The city index already has any leading "全境" menu entry subtracted,
	 * and the area index always does.
	 */
	private int fromProvinceIndex = -1, fromCityIndex = -1, fromAreaIndex = -1;
	private int toProvinceIndex = -1, toCityIndex = -1, toAreaIndex = -1;

	/**
	 * Taken from the application object in initData; the address menus open only while it is
	 * non-null.
	 */
	private AreaCodeParserBean areaCodeBean;

	private CustomDialog customDialog;
	/**
	 * Set only by a validate() call that succeeds, and read by commit() straight after it.
	 */
	private String fromAreaCode;
	private String toAreaCode;
	/**
	 * Stays empty until the last recording's upload succeeds, and commit() omits the field while
	 * it is empty.
	 */
	private String uploadVoiceName = "";
	/**
	 * Local path of the current voice note, set by the record listener, onActivityResult and
	 * doRecord. A failed upload sets it back to null so it no longer blocks submitting.
	 */
	private String voiceFilePath;
	private String carId = "";
	/**
	 * The play icon's animation; started when the icon is tapped and reset to frame 0 when
	 * playback completes or a new recording finishes.
	 */
	private AnimationDrawable animationDrawable;
	protected void initView() {
		// Sent as the favorDriverId query parameter of the order request in commit().
		carId = getIntent().getStringExtra("id");
		setContentView(R.layout.activity_confirm_directional);
		tv_carinfo = (TextView) findViewById(R.id.select_car_info);
		tv_carinfo.setText(getIntent().getStringExtra("KEY_INFO"));
		tvProductZhonghuo = (TextView) findViewById(R.id.tv_product_zhonghuo);
		tvProductPaohuo = (TextView) findViewById(R.id.tv_product_paohuo);
		tvProudctElse = (TextView) findViewById(R.id.tv_proudct_else);
		edt_weight = (EditText) findViewById(R.id.edt_weight);
		edt_chicun = (EditText) findViewById(R.id.edt_chicun);
		btn_exit = (Button) findViewById(R.id.btn_upsteps);
		btn_next = (Button) findViewById(R.id.btn_commit);

		fromLayout = (RelativeLayout) findViewById(R.id.lin_start_delivery_adress);
		fromCityTV = (TextView) findViewById(R.id.tv_start_delivery_adress);
		toLayout = (RelativeLayout) findViewById(R.id.lin_select_goods_adress);
		toCityTV = (TextView) findViewById(R.id.tv_select_goods_adress);
		linSelectDeliveryTime = (RelativeLayout) findViewById(R.id.lin_select_delivery_time);
		tvSelectDeliveryTime = (TextView) findViewById(R.id.tv_select_delivery_time);

		fromLayout.setOnClickListener(this);
		toLayout.setOnClickListener(this);
		linSelectDeliveryTime.setOnClickListener(this);

		edtPrice = (EditText) findViewById(R.id.edt_price);

		tvRecording = (RecordButton) findViewById(R.id.tv_recording);
		playIV=(ImageView)findViewById(R.id.img_chat_voice);
		// The play icon stays hidden until a recording finishes.
		playIV.setVisibility(View.GONE);
		animationDrawable = (AnimationDrawable) playIV.getDrawable();
		
		tvRecording.setOnClickListener(this);
		playIV.setOnClickListener(this);
		tvProductZhonghuo.setOnClickListener(this);
		tvProductPaohuo.setOnClickListener(this);
		tvProudctElse.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		// RecordButton writes its recordings into this folder.
		String foldPath=Environment.getExternalStorageDirectory().getPath()
				+ "/Wuliubao/upload";
		tvRecording.setSavePath(foldPath);
		tvRecording.setOnFinishedRecordListener(new OnFinishedRecordListener() {
			
			@Override
			public void onFinishedRecord(String audioPath, long recordTime) {
				playIV.setVisibility(View.VISIBLE);
				// A recording can finish while an older one is still playing, so the animation is
				// stopped and put back on its first frame.
				if(animationDrawable!=null&&animationDrawable.isRunning()){
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
				}
				
				voiceFilePath = audioPath;
				// The name of an earlier upload is not this recording's: validate holds the
				// submit until this one's upload answers.
				uploadVoiceName = "";
				// The upload starts at once, so it is usually done before the user reaches the
				// submit button.
				uploadVoice();
				System.out.println("audioPath : " + audioPath);
			}

		});

	}

	protected void initData() {
		setTitle("请输入货物信息");
		showBackBtn();
		// Two edit fields share one row. If dip2px gives 138 for 46 on a 1080-pixel-wide screen,
		// each field is (1080 - 138) / 2 = 471 pixels wide.
		int singleWidth = (Utility.getScreenWidth(this) - Utility
				.dip2px(this, 46)) / 2;
		
		ViewUtil.autoLayoutParamsDirectly(edt_weight, singleWidth,
				LayoutParams.WRAP_CONTENT);
		ViewUtil.autoLayoutParamsDirectly(edt_chicun, singleWidth,
				LayoutParams.WRAP_CONTENT);
		// Both fields stay disabled and empty until a goods type is tapped.
		disableET(edt_weight);
		disableET(edt_chicun);
		customDialog = new CustomDialog(this);
		areaCodeBean = ((MyApplication) getApplicationContext()).areaCodeBean;
		// Pre-fills the origin from the last known location, so a user can submit without opening
		// the origin menus.
		setCurrentAddress();
	}

	/**
	 * Reverses disableET and adds 13dp of horizontal padding to the field.
	 */
	private void enableET(EditText et) {
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.setEnabled(true);
		et.setLongClickable(true);
		et.setPadding(Utility.dip2px(this, 13), 0, Utility.dip2px(this, 13), 0);
	}

	/**
	 * Clearing the text matters because commit() sends weight and volume whenever they are
	 * non-empty. After switching type, a disabled field therefore adds nothing to the request.
	 */
	private void disableET(EditText et) {
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);
		et.setEnabled(false);
		et.setLongClickable(false);
		et.setText("");
	}

	// 表单验证
	private boolean validate() throws ParseException {
		boolean isVlidate = false;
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
			if (Utility.isNull(edt_weight.getText().toString())
					&& Utility.isNull(edt_chicun.getText().toString())) {
				showToastShort("请输入重量和尺寸");
			} else if (Utility.isNull(edt_weight.getText().toString())) {
				showToastShort("请输入重量");
			} else {
				showToastShort("请输入尺寸");
			}
		} else {
			// A province is always required. A city is also required unless the province's city
			// menu starts with "全境" or the province has no cities. For example, a province whose
			// city list contains "市辖区" passes with no city chosen.
			if (fromProvinceIndex < 0
					|| (!needAddQJInCity(fromProvinceIndex)
							&& fromCityIndex < 0 && getCityArray(fromProvinceIndex) != null)) {
				showToastShort("请选择发货地的省市地区");
			} else if (toProvinceIndex < 0
					|| (!needAddQJInCity(toProvinceIndex) && toCityIndex < 0 && getCityArray(toProvinceIndex) != null)) {
				showToastShort("请选择交货地的省市地区");
			} else if (Utility.isNull(tvSelectDeliveryTime.getText()
					.toString())) {
				showToastShort("请选择发货时间");
			} else if (Utility.isNull(edtPrice.getText().toString())) {
				showToastShort("请输入价格");
			} else if (new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).after(new SimpleDateFormat("yyyy-MM-dd").parse(tvSelectDeliveryTime.getText().toString()))) {
				showToastShort("不能选择过去时间");
			} else if (Utility.isNotNull(voiceFilePath) && Utility.isNull(uploadVoiceName)) {
				showToastShort("录音正在上传中，请稍候");
			} else {
				isVlidate = true;

				// The most specific level chosen wins: the area's code, else the city's code, else
				// the province's code. The menus set an area index only after a city index, so the
				// city lookup here has a valid index.
				if (fromAreaIndex >= 0) {
					fromAreaCode = areaCodeBean.getProvinces()
							.get(fromProvinceIndex).getCities()
							.get(fromCityIndex).getAreas().get(fromAreaIndex)
							.getCode();
				} else if (fromCityIndex >= 0) {
					fromAreaCode = areaCodeBean.getProvinces()
							.get(fromProvinceIndex).getCities()
							.get(fromCityIndex).getCode();
				} else {
					fromAreaCode = areaCodeBean.getProvinces()
							.get(fromProvinceIndex).getCode();
				}

				if (toAreaIndex >= 0) {
					toAreaCode = areaCodeBean.getProvinces()
							.get(toProvinceIndex).getCities().get(toCityIndex)
							.getAreas().get(toAreaIndex).getCode();
				} else if (toCityIndex >= 0) {
					toAreaCode = areaCodeBean.getProvinces()
							.get(toProvinceIndex).getCities().get(toCityIndex)
							.getCode();
				} else {
					toAreaCode = areaCodeBean.getProvinces()
							.get(toProvinceIndex).getCode();
				}
			}
		}
		return isVlidate;
	}

	/**
	 * Heavy goods take only a weight and bulky goods only a size, as in ProductInfoActivity; the
	 * third type takes both. Which fields are required is decided in validate().
	 */
	private void setSelectZhongHuo() {
		tvProductZhonghuo.setSelected(true);
		tvProductPaohuo.setSelected(false);
		tvProudctElse.setSelected(false);
		// Switching to heavy goods clears any size typed earlier.
		enableET(edt_weight);
		disableET(edt_chicun);
	}

	/**
	 * Bulky goods enable only the size field and clear the weight.
	 */
	private void setSelectPaoHuo() {
		tvProductPaohuo.setSelected(true);
		tvProductZhonghuo.setSelected(false);
		tvProudctElse.setSelected(false);
		disableET(edt_weight);
		enableET(edt_chicun);
	}

	/**
	 * The third type enables both fields; validate() then asks for both.
	 */
	private void setSelectElse() {
		tvProudctElse.setSelected(true);
		tvProductZhonghuo.setSelected(false);
		tvProductPaohuo.setSelected(false);
		enableET(edt_weight);
		enableET(edt_chicun);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btn_commit:
				if (validate()) {
					commit();
				}
				break;
			case R.id.lin_start_delivery_adress:
				if (areaCodeBean != null) {
					popupWindow = ViewUtil.showMenuDown(this, fromLayout, 0, 0,
							new MenuItemAdapter(this, getProvinceArray()),
							new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View v, int position, long id) {
									popupWindow.dismiss();
									// Picking a province resets the deeper levels and restarts the
									// label with the province name; later picks append to that
									// label.
									fromProvinceIndex = position;
									fromCityIndex = -1;
									fromAreaIndex = -1;
									fromCityTV
											.setText(getProvinceArray()[position]);
									// With no cities the chain stops here, and validate() accepts
									// the province alone.
									if (getCityArray(fromProvinceIndex) != null) {
										popupWindow = ViewUtil
												.showMenuDown(
														ComfirmDirectionalActivity.this,
														fromLayout,
														0,
														0,
														new MenuItemAdapter(
																ComfirmDirectionalActivity.this,
																getCityArray(fromProvinceIndex)),
														new OnItemClickListener() {

															public void onItemClick(
																	AdapterView<?> parent,
																	View v,
																	int position,
																	long id) {
																popupWindow
																		.dismiss();
																// When the city menu begins with "全境", position 0
																// means the whole province. The city index stays -1
																// and the chain stops, so the province code is used.
																// For example, position 3 gives city index 2, while
																// the label reads position 3 of the shown array.
																if (needAddQJInCity(fromProvinceIndex)) {
																	fromCityIndex = position - 1;
																	if (fromCityIndex < 0) {
																		return;
																	} else {
																		fromCityTV
																				.append(" "
																						+ getCityArray(fromProvinceIndex)[position]);
																	}
																} else {
																	fromCityIndex = position;
																	fromCityTV
																			.append(" "
																					+ getCityArray(fromProvinceIndex)[position]);
																}

																// The area menu opens only when the chosen city has
																// areas.
																if (getAreaArray(
																		fromProvinceIndex,
																		fromCityIndex) != null) {
																	popupWindow = ViewUtil
																			.showMenuDown(
																					ComfirmDirectionalActivity.this,
																					fromLayout,
																					0,
																					0,
																					new MenuItemAdapter(
																							ComfirmDirectionalActivity.this,
																							getAreaArray(
																									fromProvinceIndex,
																									fromCityIndex)),
																					new OnItemClickListener() {

																						@Override
																						public void onItemClick(
																								AdapterView<?> parent,
																								View v,
																								int position,
																								long id) {
																							popupWindow
																									.dismiss();
																							// The area menu always begins with "全境". Position 0
																							// leaves the area index at -1 so the city code is
																							// used, and position 1 selects area 0.
																							fromAreaIndex = position - 1;
																							if (fromAreaIndex < 0) {
																								return;
																							} else {
																								fromCityTV
																										.append(" "
																												+ areaCodeBean
																														.getProvinces()
																														.get(fromProvinceIndex)
																														.getCities()
																														.get(fromCityIndex)
																														.getAreas()
																														.get(fromAreaIndex)
																														.getName());
																							}

																						}
																					});
																}
															}
														});

									}

								}
							});
				}
				break;
			// Mirrors the origin menus, using toLayout, toCityTV and the to* indices.
			case R.id.lin_select_goods_adress:
				if (areaCodeBean != null) {
					popupWindow = ViewUtil.showMenuDown(this, toLayout, 0, 0,
							new MenuItemAdapter(this, getProvinceArray()),
							new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View v, int position, long id) {
									popupWindow.dismiss();
									toProvinceIndex = position;
									toCityIndex = -1;
									toAreaIndex = -1;
									toCityTV.setText(getProvinceArray()[position]);
									if (getCityArray(toProvinceIndex) != null) {
										popupWindow = ViewUtil
												.showMenuDown(
														ComfirmDirectionalActivity.this,
														toLayout,
														0,
														0,
														new MenuItemAdapter(
																ComfirmDirectionalActivity.this,
																getCityArray(toProvinceIndex)),
														new OnItemClickListener() {

															@Override
															public void onItemClick(
																	AdapterView<?> parent,
																	View v,
																	int position,
																	long id) {
																popupWindow
																		.dismiss();
																if (needAddQJInCity(toProvinceIndex)) {
																	toCityIndex = position - 1;
																	if (toCityIndex < 0) {
																		return;
																	} else {
																		toCityTV.append(" "
																				+ getCityArray(toProvinceIndex)[position]);
																	}
																} else {
																	toCityIndex = position;
																	toCityTV.append(" "
																			+ getCityArray(toProvinceIndex)[position]);
																}

																if (getAreaArray(
																		toProvinceIndex,
																		toCityIndex) != null) {
																	popupWindow = ViewUtil
																			.showMenuDown(
																					ComfirmDirectionalActivity.this,
																					toLayout,
																					0,
																					0,
																					new MenuItemAdapter(
																							ComfirmDirectionalActivity.this,
																							getAreaArray(
																									toProvinceIndex,
																									toCityIndex)),
																					new OnItemClickListener() {

																						@Override
																						public void onItemClick(
																								AdapterView<?> parent,
																								View v,
																								int position,
																								long id) {
																							popupWindow
																									.dismiss();
																							toAreaIndex = position - 1;
																							if (toAreaIndex < 0) {
																								return;
																							} else {
																								toCityTV.append(" "
																										+ areaCodeBean
																												.getProvinces()
																												.get(toProvinceIndex)
																												.getCities()
																												.get(toCityIndex)
																												.getAreas()
																												.get(toAreaIndex)
																												.getName());
																							}

																						}
																					});
																}
															}
														});

									}
								}
							});
				}
				break;
			case R.id.lin_select_delivery_time:
				// The picker writes the date into tvSelectDeliveryTime, and validate() and
				// commit() parse that text as yyyy-MM-dd.
				currentDialog = customDialog
						.showDatePickerDialog(tvSelectDeliveryTime);
				break;
			case R.id.img_chat_voice:
				
				// The animation starts before playback, and doReplay's completion callback stops
				// it.
				animationDrawable.start();
				
				doReplay();
				break;
			case R.id.btn_upsteps:
				// Finishes after confirmation; unlike back(), this path does not clear the upload
				// folder.
				currentDialog=new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定要取消发布吗？")
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ComfirmDirectionalActivity.this.finish();
							}
						}).setNegativeButton("取消", null).show();
				break;
			case R.id.tv_product_zhonghuo:
				setSelectZhongHuo();
				break;
			case R.id.tv_product_paohuo:
				setSelectPaoHuo();
				break;
			case R.id.tv_proudct_else:
				setSelectElse();
				break;
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Names are listed in the same order as the provinces, so a menu position equals a province
	 * index.
	 */
	private String[] getProvinceArray() {
		String[] provinceArray = new String[areaCodeBean.getProvinces().size()];
		for (int i = 0; i < areaCodeBean.getProvinces().size(); i++) {
			provinceArray[i] = areaCodeBean.getProvinces().get(i).getName();
		}
		return provinceArray;
	}

	/**
	 * Returns null when the province has no cities, which both the menu and validate() treat as
	 * "the province is enough". When needAddQJInCity holds, "全境" sits at index 0 and every city
	 * name moves up by one.
	 */
	private String[] getCityArray(int provinceIndex) {
		List<CityParserBean> childList = areaCodeBean.getProvinces()
				.get(provinceIndex).getCities();

		String[] cityArray = null;
		if (childList != null && childList.size() > 0) {
			if (needAddQJInCity(provinceIndex)) {
				cityArray = new String[childList.size() + 1];
				cityArray[0] = "全境";
				for (int i = 0; i < childList.size(); i++) {
					cityArray[i + 1] = childList.get(i).getName();
				}
			} else {
				cityArray = new String[childList.size()];
			
				for (int i = 0; i < childList.size(); i++) {
					cityArray[i] = childList.get(i).getName();
				}
			}
		}
		return cityArray;
	}

	/**
	 * Unlike the city menu, the area menu always begins with "全境" whenever the city has areas. The
	 * method returns null when there are none.
	 */
	private String[] getAreaArray(int provinceIndex, int cityIndex) {

		List<AreaParserBean> childList = areaCodeBean.getProvinces()
				.get(provinceIndex).getCities().get(cityIndex).getAreas();

		if (childList != null && childList.size() > 0) {
			String[] areaArray = new String[childList.size() + 1];
			areaArray[0] = "全境";
			for (int i = 0; i < childList.size(); i++) {
				areaArray[i + 1] = childList.get(i).getName();
			}
			return areaArray;
		} else {
			return null;
		}
	}

	/**
	 * 根据所选省份，判断是否需要在其子项中增加“全境”
	 */
	private boolean needAddQJInCity(int provinceIndex) {
		// True as soon as any city of the province is named "市辖区" or "县".
		List<CityParserBean> childList = areaCodeBean.getProvinces()
				.get(provinceIndex).getCities();
		if (childList != null && childList.size() > 0) {
			for (int i = 0; i < childList.size(); i++) {
				if (childList.get(i).getName().equals("市辖区")
						|| childList.get(i).getName().equals("县")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing when no location is available. LocationUtil's index array is read in province,
	 * city, area order, and a shorter array leaves the deeper indices at -1.
	 */
	private void setCurrentAddress() {
		BDLocation location = Utility.getCurrentLocation(this);
		if (location != null) {
			String areaCode = LocationUtil.getCurrentAreaCode(this,
					String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()));
			int[] indexArray = LocationUtil.getCurrentAreaIndex(this,
					String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()));
			if (Utility.isNotNull(areaCode)) {
				fromCityTV.setText(Utility.getAreaStr(this, areaCode));
			}
			if (indexArray != null) {
				if (indexArray.length > 0) {
					fromProvinceIndex = indexArray[0];
				}
				if (indexArray.length > 1) {
					fromCityIndex = indexArray[1];
				}
				if (indexArray.length > 2) {
					fromAreaIndex = indexArray[2];
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				voiceFilePath = getSelFilePath(uri);
				if (Utility.isNotNull(voiceFilePath)) {
					showToastShort("添加音频成功！");
					uploadVoice();
				}
			}
		}
	}

	/**
	 * MediaRecorder needs its source and output format set before the encoder and output file, so
	 * these steps cannot be reordered.
	 */
	private void initRecorder() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(voiceFilePath);

		maxRecord(this);
	}

	/**
	 * On failure the stack trace is printed and the recorder is kept, so stopRecorder or onStop
	 * still releases it.
	 */
	private void startRecorder() {
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the microphone, then uploads the file written to voiceFilePath.
	 */
	private void stopRecorder() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			showToastShort("添加录音成功！");
			tvRecording.setText("已录音");
			uploadVoice();
		}
	}

	@Override
	protected void onStop() {
		Log.i("test", "onStop");
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		super.onStop();
	}

	/**
	 * The network call runs off the main thread. Because the message is sent in finally, each call
	 * posts exactly one message with what = 1, carrying null when the upload threw. voiceFilePath
	 * is read when the thread runs, not when uploadVoice is called.
	 */
	private void uploadVoice() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				String result = null;
				try {
					result = NetUtil.uploadFile(
							ComfirmDirectionalActivity.this, voiceFilePath);
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
				} finally {
					Message msg = handler.obtainMessage();
					msg.obj = result;
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Built with no looper argument while the activity is being constructed, so it runs
	 * handleMessage on the main thread, where views can be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String data = null;
			if (msg.obj != null) {
				data = String.valueOf(msg.obj);
			}

			switch (msg.what) {
			case 1:
				// A non-empty response body is taken as the uploaded file's name, which commit()
				// sends as audioRecordFileName.
				if (Utility.isNotNull(data)) {
					showToastShort("上传语音成功！");
					uploadVoiceName = data;
					tvRecording.setText("已上传");
					setResult(RESULT_OK);
				} else {
					showToastShort("上传语音失败，请稍后重试");
					// Takes the failed recording out of the pending-upload check in validate.
					voiceFilePath = null;
				}
				break;
			}
		};
	};

	/**
	 * Looks up the file path through the content resolver's data column. The path comes back as ""
	 * on any failure, so onActivityResult starts no upload.
	 */
	private String getSelFilePath(Uri uri) {
		String filePath = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			filePath = actualimagecursor.getString(actual_image_column_index);
			Log.e(TAG, filePath);
		} catch (Exception e) {
			LogTool.e(TAG, e);
			filePath = "";
		}
		return filePath;
	}

	// 发布订单
	private void commit() {
		try {
			RequestBean requestBean = new RequestBean();
			JSONObject json = new JSONObject();
			// A failure while adding the goods fields is only logged, and the request is still
			// sent without them.
			try {

				if (tvProductZhonghuo.isSelected()) {
					json.put("type", "heavy");
				} else if (tvProductPaohuo.isSelected()) {
					json.put("type", "bulky");
				} else {
					// Reached for the third type, because validate() has already required one of
					// the three types to be selected.
					json.put("type", "other");
				}
				if (Utility.isNotNull(edt_weight.getText().toString())) {
					json.put("weight", edt_weight.getText().toString());
				}
				if (Utility.isNotNull(edt_chicun.getText().toString())) {
					json.put("volume", edt_chicun.getText().toString());
				}

			} catch (Exception e) {
				LogTool.e(TAG, e);
			}

			JSONObject fromJson = new JSONObject();
			fromJson.put("areaCode", fromAreaCode);
			json.put("from", fromJson);

			JSONObject toJson = new JSONObject();
			toJson.put("areaCode", toAreaCode);
			json.put("to", toJson);

			// Sent as milliseconds since the epoch for local midnight of the chosen day.
			json.put("deliveryTime",
					new SimpleDateFormat("yyyy-MM-dd").parse(tvSelectDeliveryTime.getText().toString()).getTime());

			if (Utility.isNotNull(edtPrice.getText().toString())) {
				json.put("pricingMode", "fix");
				json.put("bid", edtPrice.getText().toString());
			}

			if(Utility.isNotNull(uploadVoiceName)){
				json.put("audioRecordFileName", uploadVoiceName);
			}
			
			requestBean.setRequestJson(json.toString());
			requestBean.setContext(this);
			requestBean.setRequestUrl("shipper/waybill"+"?favorDriverId="+carId);
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);

			serverDataManager.getDataFromServer(requestBean,
					new DataCallback<BaseParserBean>() {
						@Override
						public void processData(int responseCode,
								BaseParserBean responseObject,
								String responseString) {
							// On a 200 with a non-empty body, that body is used as the new order's
							// id for OrderDetailNewActivity. The upload folder is then cleared and
							// the screen closes. For other codes, judgeStatusCode handles the
							// response first, and the generic failure toast shows only when it
							// returns false.
							if (responseCode == 200) {
								if (Utility.isNotNull(responseString)) {
									showToastShort("发布订单成功！");
									startActivity(
											new Intent(ComfirmDirectionalActivity.this, OrderDetailNewActivity.class)
											.putExtra("KEY_ID", responseString));
									setResult(RESULT_OK);
									Utility.deleteFilesOfDir(FileUtil
											.getFilePath(
													ComfirmDirectionalActivity.this,
													"/Wuliubao/upload/"));
									ComfirmDirectionalActivity.this.finish();
								} else {
									showToastShort("发布订单失败");
								}
							}else {
								if(!Utility.judgeStatusCode(ComfirmDirectionalActivity.this, responseCode, responseString)) {
									showToastShort("发布订单失败");	
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Always records to the same file, upload.amr, so a new recording overwrites the last one.
	 * Dismissing the progress dialog, for example with Back, stops the recorder, and stopRecorder
	 * then uploads the file.
	 */
	private void doRecord() {
		File f = null;

		String foldPath = Environment.getExternalStorageDirectory().getPath()
				+ "/Wuliubao/upload/";
		f = new File(foldPath);
		f.mkdirs();
		voiceFilePath = foldPath + "upload.amr";

		initRecorder();
		startRecorder();
		showProgressDialog("正在录音，按返回停止...");
		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						stopRecorder();
					}
				});
	}

	/**
	 * Plays whatever voiceFilePath currently points to, through the shared helper instance.
	 */
	private void doReplay() {
		MyMediaPlayHelper.getInstance(this).playMusic(voiceFilePath,
				new PlayCompletion() {
					@Override
					public void onCompletion() {
						System.out.println("播放完成");
						if(animationDrawable!=null&&animationDrawable.isRunning()){
							animationDrawable.stop();
							animationDrawable.selectDrawable(0);
						}
					}
				});
	}

	/**
	 * Asks before leaving; after confirmation it clears the files in the upload folder and
	 * finishes.
	 */
	protected void back() {
		new AlertDialog.Builder(this).setMessage("确定要离开此页面吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Utility.deleteFilesOfDir(FileUtil.getFilePath(
								ComfirmDirectionalActivity.this,
								"/Wuliubao/upload/"));
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
