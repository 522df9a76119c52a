/*
 * Runs the first step of a two-step form that adds or edits a driver's vehicle (plate, model,
 * length, driver name and phone) and asks the server whether that vehicle can be added. A JSON
 * extra switches the screen into edit mode and fills the fields from it. Otherwise, live watchers
 * on the plate and phone fields probe the server so a driver who can be linked is offered an
 * automatic join. On submit, local validation runs, then the same server check either offers that
 * auto-add or packs the form into JSON for the next step. A successful next step or auto-add
 * closes this screen with RESULT_OK.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.elementlib.common.ElementUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.domain.AddressParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.CheckCarParserBean;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * initData reads the views found in initView and sets their state, so it depends on initView
 * having run first; clicks from all seven clickable views come back to this activity's onClick.
 */
public class FavoriteCarAddActivity extends BaseActivity {

	private EditText numET;
	private EditText driverNameET;
	private EditText mobileET;
	private TextView tvCartypeGaolan;
	private TextView tvCartypePingban;
	private TextView tvCartypeBoxes;
	private TextView tvCartypeElse;
	private TextView edt_car_meters;
	private RelativeLayout lay_car_meters;
	private TableLayout tableLayout;
	private Button sureBtn;
	private Button cancelBtn;
	/**
	 * Entries of the length drop-down; the chosen string is copied unchanged into edt_car_meters
	 * and later sent as the "length" value, e.g. position 8 yields "9.6".
	 */
	private String[] lengthArray = { "4.2", "5.2", "5.8", "6.2", "6.5", "6.8","7.2", "8.0", "9.6", "12.0", "13.0", "13.5","15.0", "16.5", "17.5", "18.5", "20.0", "22.0","24.0" };

	private List<AddressParserBean> addressList = new ArrayList<AddressParserBean>();

	private int provinceIndex = -1;
	private int cityIndex = -1;
	

	private AreaCodeParserBean areaCodeBean;
	private Map<String, String> map;

	/**
	 * Stays true unless a KEY_OBJECT extra is accepted; it decides whether the live watchers are
	 * installed and is forwarded to the next step as KEY_IS_ADD.
	 */
	private boolean isAdd = true;

	/**
	 * Non-null only in edit mode after Gson parses the extra; its presence adds the license and
	 * picture fields and KEY_ID to the next step, changes the cancel-dialog label, and is required
	 * by deleteCar.
	 */
	private FavoriteCarParserBean oldBean;

	@Override
	protected void initView() {
		// The layout must be inflated before any findViewById call, or each lookup returns null.
		setContentView(R.layout.activity_favorite_car_add);
		numET = (EditText) findViewById(R.id.favorite_car_add_num);
		tvCartypeGaolan = (TextView) findViewById(R.id.tv_cartype_gaolan);
		tvCartypePingban = (TextView) findViewById(R.id.tv_cartype_pingban);
		tvCartypeBoxes = (TextView) findViewById(R.id.tv_cartype_boxes);
		tvCartypeElse = (TextView) findViewById(R.id.tv_cartype_else);
		
		edt_car_meters = (TextView) findViewById(R.id.edt_car_meters);
		lay_car_meters = (RelativeLayout) findViewById(R.id.lay_car_meters);

		driverNameET = (EditText) findViewById(R.id.favorite_car_add_driver_name);
		mobileET = (EditText) findViewById(R.id.favorite_car_add_driver_mobile);
		tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		sureBtn = (Button)findViewById(R.id.btn_commit);
		cancelBtn = (Button)findViewById(R.id.btn_exit);
		tvCartypeGaolan.setOnClickListener(this);
		tvCartypePingban.setOnClickListener(this);
		tvCartypeBoxes.setOnClickListener(this);
		tvCartypeElse.setOnClickListener(this);
		lay_car_meters.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		areaCodeBean = ((MyApplication) getApplicationContext()).areaCodeBean;
		map = ((MyApplication) getApplicationContext()).areaCodeNameMap;
		// When Utility.isNotNull accepts this extra, the screen edits an existing record instead
		// of creating one.
		String json = getIntent().getStringExtra("KEY_OBJECT");
		if (Utility.isNotNull(json)) {
			isAdd = false;
			setTitle("编辑车辆信息（1/2）");
			oldBean = new Gson().fromJson(json,
					FavoriteCarParserBean.class);
			if (oldBean != null) {
				//车牌号
				numET.setText(oldBean.getPlateNumber());
				// Places the cursor after the existing text; this assumes the parsed plate number
				// is non-null, as are the driver name and phone used below.
				numET.setSelection(oldBean.getPlateNumber().length());
				//车型
				String model = oldBean.getModel();
				// Maps the stored model string to one type view; only "high_sided", "flatbed" and
				// "van" are recognised, so any other value selects the fourth view and is sent
				// back by doNext as "other".
				if (model.equals("high_sided")) {
					setSelectGaoLan();
				} else if (model.equals("flatbed")) {
					setSelectPingBan();
				} else if (model.equals("van")){
					setSelectBoxes();
				}else {
					setSelectTypeElse();
				}
				// 车辆长度
				edt_car_meters.setText(oldBean.getLength() + "");
				//司机姓名
				driverNameET.setText(oldBean.getDriverName());
				driverNameET.setSelection(oldBean.getDriverName().length());
				//手机号码
				mobileET.setText(oldBean.getDriverPhone());
				mobileET.setSelection(oldBean.getDriverPhone().length());
			}
		} else
			setTitle("添加熟车（1/2）");

		// Only new records get the live server probe; in edit mode the check runs solely on
		// submit.
		if (isAdd) {
			numET.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Fires a probe only once the phone has exactly 11 characters and the plate
					// passes Utility.isCarNumber; each later edit that keeps both conditions true
					// sends another request.
					if (Utility.isNotNull(mobileET.getText().toString())
							&& mobileET.getText().toString().length() == 11
							&& Utility.isCarNumber(s.toString()))
						doCheck(true);
				}
			});
			mobileET.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Mirror of the plate watcher, so the probe starts from whichever of the two
					// fields is completed last.
					if (Utility.isNotNull(s.toString())
							&& s.toString().length() == 11
							&& Utility.isCarNumber(numET.getText().toString()))
						doCheck(true);
				}
			});
		}

		setContent();
	}

	private void setContent() {
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.btn_commit:
				// Submission is two-stage: local validation first, then doCheck(false), which
				// reaches doNext only if the server reports the vehicle as not yet existing.
				if (validate())
					doCheck(false);
				break;
				
			case R.id.tv_cartype_pingban://设置车为平板
				ViewUtil.hideSoftInput(FavoriteCarAddActivity.this, getCurrentFocus().getWindowToken());
				setSelectPingBan();
				break;
			case R.id.tv_cartype_boxes://设置车为厢式货车
				ViewUtil.hideSoftInput(FavoriteCarAddActivity.this, getCurrentFocus().getWindowToken());
				setSelectBoxes();
				break;
			case R.id.tv_cartype_gaolan://设置车为高栏车
				ViewUtil.hideSoftInput(FavoriteCarAddActivity.this, getCurrentFocus().getWindowToken());
				setSelectGaoLan();
				break;
			case R.id.tv_cartype_else: //设置车为其他类型
				ViewUtil.hideSoftInput(FavoriteCarAddActivity.this, getCurrentFocus().getWindowToken());
				setSelectTypeElse();
				break;
			case R.id.lay_car_meters:
				ViewUtil.hideSoftInput(FavoriteCarAddActivity.this, getCurrentFocus().getWindowToken());
				// The item listener reads the inherited popupWindow field to dismiss the menu, so
				// that field must hold the menu returned here before any item is tapped.
				popupWindow = ViewUtil.showMenuDown(
						FavoriteCarAddActivity.this, lay_car_meters, 0, 0,
						new MenuItemAdapter(FavoriteCarAddActivity.this, lengthArray),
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
				back();
				break;
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void back() {
		// The negative button keeps the user on the screen; its label differs between add and
		// edit, and a null listener just closes the dialog.
		String str = "继续添加";
		if (oldBean != null)
			str = "继续修改";
		new AlertDialog.Builder(FavoriteCarAddActivity.this)
				.setMessage("确定要取消吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				}).setNegativeButton(str, null).show();
	}

	/**
	 * Collects the form into a map whose keys become the JSON handed to the next step; validate
	 * has already ensured one type view is selected, so "model" is always set when reached from
	 * submit.
	 */
	private void doNext() {

		LinkedHashMap<String, Object> requestDataMap = new LinkedHashMap<String, Object>();
		requestDataMap.put("plateNumber", numET.getText().toString());
		if(tvCartypeGaolan.isSelected()){
			requestDataMap.put("model", "high_sided");
		}else if(tvCartypePingban.isSelected()){
			requestDataMap.put("model", "flatbed");
		}else if (tvCartypeBoxes.isSelected()) {
			requestDataMap.put("model", "van");
		}else if (tvCartypeElse.isSelected()) {
			requestDataMap.put("model", "other");
		}
		requestDataMap.put("length", edt_car_meters.getText().toString());
		requestDataMap.put("driverName", driverNameET.getText().toString());
		requestDataMap.put("driverPhone", mobileET.getText().toString());

		// Carries the edited record's license and picture values forward so the next step starts
		// from them rather than from empty values.
		if (oldBean != null) {
			requestDataMap.put("drivingLicense", oldBean.getDrivingLicense());
			requestDataMap.put("vehicleLicense", oldBean.getVehicleLicense());
			requestDataMap
					.put("vehiclePicture", oldBean.getVehiclePicture());
		}

		String json = new JSONObject(requestDataMap).toString();
		Intent intent = new Intent(FavoriteCarAddActivity.this,
				FavoriteCarAddNextActivity.class).putExtra("KEY_IS_ADD", isAdd)
				.putExtra("KEY_OBJECT", json);
		if (oldBean != null)
			intent.putExtra("KEY_ID", oldBean.getId());
		// Request code 0 is the one onActivityResult reacts to.
		startActivityForResult(intent, 0);
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown as a toast; the result is
	 * true only when every check passes, e.g. a valid plate with no length chosen stops at the
	 * length message even if the model is also missing.
	 */
	private boolean validate() {
		boolean ok = false;
		if (Utility.isNull(numET.getText().toString()))
			showToastShort("请输入车牌号");
		else if (!Utility.isCarNumber(numET.getText().toString()))
			showToastShort("车牌号格式不正确");
		else if (Utility.isNull(edt_car_meters.getText().toString()))
			showToastShort("请选择车长");
		else if (!tvCartypeGaolan.isSelected()
				&& !tvCartypePingban.isSelected()
				&& !tvCartypeBoxes.isSelected()
				&& !tvCartypeElse.isSelected())
			showToastShort("请选择车型");
		else if (Utility.isNull(driverNameET.getText().toString()))
			showToastShort("请输入司机姓名");
		else if (Utility.isNull(mobileET.getText().toString()))
			showToastShort("请输入司机手机号码");
		else if (!ElementUtil.isMobileNO(mobileET.getText().toString()))
			showToastShort("手机号码格式不正确");
		else
			ok = true;
		return ok;
	}

	/**
	 * Sends a DELETE for the current record's id; oldBean must be non-null. A 200 closes the
	 * screen with RESULT_OK; for other codes Utility.judgeStatusCode is consulted first, and the
	 * generic failure toast appears only when it returns false.
	 */
	public void deleteCar() {
		try {
			RequestBean requestBean = new RequestBean();
			LinkedHashMap<String, Object> requestDataMap = new LinkedHashMap<String, Object>();
			requestDataMap.put("id", oldBean.getId());
			requestBean.setRequestDataMap(requestDataMap);
			requestBean.setContext(FavoriteCarAddActivity.this);
			requestBean.setRequestUrl("favor/driver");
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(1);
			serverDataManager.getDataFromServerHttpDelete(requestBean,
					new DataCallback<BaseParserBean>() {
						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errorMsg) {
							try {
								if (statusCode == 200) {
									showToastShort("删除熟车成功！");
									setResult(RESULT_OK);
									finish();
								} else if (!Utility.judgeStatusCode(
										FavoriteCarAddActivity.this,
										statusCode, errorMsg))
									showToastShort("删除熟车失败");
							} catch (Exception e) {
								LogTool.e(errorMsg, e);
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	/**
	 * Each of the four setSelect methods leaves exactly one type view selected; that selected
	 * state is what validate and doNext read as the chosen model.
	 */
	private void setSelectGaoLan(){
		tvCartypeGaolan.setSelected(true);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(false);
	}
	private void setSelectPingBan(){
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(true);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(false);
	}
	private void setSelectBoxes(){
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(true);
		tvCartypeElse.setSelected(false);
	}
	
	private void setSelectTypeElse(){
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(true);
	}
	
	/**
	 * Queries the check endpoint with the phone and the UTF-8 URL-encoded plate, so non-ASCII
	 * plate characters survive the query. With checkLinkable true (watchers) only a 200 is acted
	 * on: a linkable driver gets the auto-add dialog, otherwise any server reason is shown. With
	 * it false (submit) an existing vehicle leads to the dialog or a refusal message, a missing
	 * one proceeds to doNext, and failures show toasts.
	 */
	private void doCheck(final boolean checkLinkable) {
		try {
			RequestBean requestBean = new RequestBean();
			LinkedHashMap<String, Object> requestDataMap = new LinkedHashMap<String, Object>();
			requestDataMap.put("phone", mobileET.getText().toString());
			requestDataMap.put("plateNum", URLEncoder.encode(numET.getText()
					.toString(), "UTF-8"));
			requestBean.setRequestDataMap(requestDataMap);
			requestBean.setContext(FavoriteCarAddActivity.this);
			requestBean.setRequestUrl("favor/driver/invitation/check");
			requestBean.setNeedEncrypting(false);
			requestBean.setParseClass(CheckCarParserBean.class);
			requestBean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(
					requestBean,
					new DataCallback<CheckCarParserBean>() {
						@Override
						public void processData(int statusCode,
								final CheckCarParserBean parserObject,
								String errorMsg) {
							try {
								if (checkLinkable) {
									if (statusCode == 200) {
										// Existence is not consulted on this path; the linkable
										// flag alone decides whether the dialog appears.
										if (parserObject != null
												&& parserObject.isLinkable())
											currentDialog = new AlertDialog.Builder(
													FavoriteCarAddActivity.this)
													.setTitle("提示")
													.setMessage(
															"此车主已是真好运用户，是否自动加入车队")
													.setNegativeButton(
															"取消添加",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	currentDialog
																			.dismiss();
																}
															})
													.setPositiveButton(
															"确定添加",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	currentDialog
																			.dismiss();
																	autoAdd(parserObject
																			.getDriverId());
																}
															}).show();
										else if (parserObject != null
												&& Utility.isNotNull(parserObject
														.getReason()))
											showToastShort(parserObject
													.getReason());
									}
								} else {
									if (statusCode == 200) {
										if (parserObject != null) {
											// An existing vehicle cannot be added by hand; it can
											// only join through auto-add when the server marks it
											// linkable.
											if (parserObject.isExist()) {
												if (parserObject.isLinkable())
													currentDialog = new AlertDialog.Builder(
															FavoriteCarAddActivity.this)
															.setTitle("提示")
															.setMessage(
																	"无法手动添加此车主，是否自动加入车队")
															.setNegativeButton(
																	"取消添加",
																	new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			currentDialog
																					.dismiss();
																		}
																	})
															.setPositiveButton(
																	"确定添加",
																	new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			currentDialog
																					.dismiss();
																			autoAdd(parserObject
																					.getDriverId());
																		}
																	}).show();
												else if (Utility
														.isNotNull(parserObject
																.getReason()))
													showToastShort(parserObject
															.getReason());
												else
													showToastShort("无法手动添加此车主");
											} else
												doNext();
										} else
											showToastShort("检测车辆是否可添加失败");
									} else if (!Utility.judgeStatusCode(
											FavoriteCarAddActivity.this,
											statusCode, errorMsg))
										showToastShort("检测车辆是否可添加失败");
								}
							} catch (Exception e) {
								LogTool.e(TAG, e);
							}
						}
					}, checkLinkable);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Adds the driver by id, appended directly to the request path with no request data map;
	 * success closes this screen with RESULT_OK, and other codes follow the same
	 * judgeStatusCode-then-toast handling as deleteCar.
	 */
	private void autoAdd(String driverId) {
		try {
			RequestBean requestBean = new RequestBean();
			requestBean.setContext(FavoriteCarAddActivity.this);
			requestBean.setRequestUrl("favor/driver?driverId=" + driverId);
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);
			serverDataManager.getDataFromServer(requestBean,
					new DataCallback<BaseParserBean>() {
						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errorMsg) {
							try {
								if (statusCode == 200) {
									showToastShort("自动添加车辆成功！");
									setResult(RESULT_OK);
									finish();
								} else if (!Utility.judgeStatusCode(
										FavoriteCarAddActivity.this,
										statusCode, errorMsg))
									showToastShort("自动添加车辆失败");
							} catch (Exception e) {
								LogTool.e(errorMsg, e);
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}

	}

	private String[] getProvinceArray() {
		String[] result = new String[areaCodeBean.getProvinces().size()];
		for (int i = 0; i < areaCodeBean.getProvinces().size(); i++)
			result[i] = areaCodeBean.getProvinces().get(i).getName();
		return result;
	}

	private String[] getCityArray(int provinceIndex) {
		List<AreaCodeParserBean.ProvinceParserBean.CityParserBean> cities = areaCodeBean.getProvinces()
				.get(provinceIndex).getCities();
		if (cities != null && cities.size() > 0) {
			String[] result = new String[cities.size()];
			for (int i = 0; i < cities.size(); i++)
				result[i] = cities.get(i).getName();
			return result;
		} else
			return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the second step (request code 0) finishes with RESULT_OK, this screen passes
		// RESULT_OK on to its own caller and closes, so both steps leave together; any other
		// result keeps this screen open for further edits.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

}
