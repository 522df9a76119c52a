/*
 * Lets the user pick a vehicle type, a vehicle length and two followed areas, and saves them as
 * filter criteria before opening the team list. initView binds the views and routes every click to
 * onClick. initData reads the four SP_MAIN_* keys from the light store and shows them in the
 * views. onClick drives the popup menus, reset and confirm. Province and city lists come from the
 * area data held on MyApplication, and the picked codes stay in fromAreaCode/toAreaCode until
 * confirm writes them.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornera.elementlib.common.ViewUtil;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.domain.AreaCodeParserBean;

import java.util.List;
import java.util.Map;

/**
 * 收藏车辆列表筛选页面
 */
public class FavoriteCarFilterActivity extends BaseActivity {

	/**
	 * The four type labels form a single-choice group through their selected state. The setSelect*
	 * methods keep at most one selected, and that selected state is what confirm saves.
	 */
	private TextView tvCartypeGaolan;
	private TextView tvCartypePingban;
	private TextView tvCartypeBoxes;
	private TextView tvCartypeElse;

	private Button btnYes;
	private Button btnCancel;
	private TextView edt_car_meters;
	private LinearLayout edt_car_meters_lay;

	private LinearLayout fromLayout; // 关注地1
	private TextView fromCityTV;
	private LinearLayout toLayout; // 关注地2
	private TextView toCityTV;

	/**
	 * Fixed lengths offered by the length menu. The picked string is shown and saved as is, so
	 * picking position 7 shows and stores "8.0".
	 */
	private String[] lengthArray = { "4.2", "5.2", "5.8", "6.2", "6.5", "6.8",
			"7.2", "8.0", "9.6", "12.0", "13.0", "13.5", "15.0", "16.5",
			"17.5", "18.5", "20.0", "22.0", "24.0" };

	/**
	 * Holds a province code, or a city code when the second-level menu is used. It is null after
	 * reset and is written to storage only on confirm.
	 */
	private String fromAreaCode; // 关注地code
	private String toAreaCode; // 关注地code
	/**
	 * Province picked in each area menu. The nested city listener reads it to find the city list.
	 * -1 means nothing has been picked since reset.
	 */
	private int fromProvinceIndex = -1;
	private int toProvinceIndex = -1;

	private AreaCodeParserBean areaCodeBean; // 地区数据
	private Map<String, String> areaCodeNameMap; // 地区map

	@Override
	protected void initView() {
		setContentView(R.layout.activity_filter);
		fromLayout = (LinearLayout) findViewById(R.id.lin_start_delivery_adress);
		fromCityTV = (TextView) findViewById(R.id.tv_start_delivery_adress);
		toLayout = (LinearLayout) findViewById(R.id.lin_select_goods_adress);
		toCityTV = (TextView) findViewById(R.id.tv_select_goods_adress);
		tvCartypeGaolan = (TextView) findViewById(R.id.tv_cartype_gaolan);
		tvCartypePingban = (TextView) findViewById(R.id.tv_cartype_pingban);
		tvCartypeBoxes = (TextView) findViewById(R.id.tv_cartype_boxes);
		tvCartypeElse = (TextView) findViewById(R.id.tv_cartype_else);
		edt_car_meters = (TextView) findViewById(R.id.edt_car_meters);
		edt_car_meters_lay = (LinearLayout) findViewById(R.id.edt_car_meters_lay);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnYes = (Button) findViewById(R.id.btn_yes);

		// Every listener is this activity, so onClick dispatches by view id.
		tvCartypeGaolan.setOnClickListener(this);
		tvCartypePingban.setOnClickListener(this);
		tvCartypeBoxes.setOnClickListener(this);
		tvCartypeElse.setOnClickListener(this);
		edt_car_meters_lay.setOnClickListener(this);
		fromLayout.setOnClickListener(this);
		toLayout.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnYes.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("筛选");
		// Area data and the code-to-name map are shared from the application object. When
		// areaCodeBean is null, onClick does not open the area menus.
		areaCodeBean = ((MyApplication) getApplicationContext()).areaCodeBean;
		areaCodeNameMap = ((MyApplication) getApplicationContext()).areaCodeNameMap;
		String modal = Utility.getStringFromLightDB(this,
				"SP_MAIN_MODAL");
		String length = Utility.getStringFromLightDB(this,
				"SP_MAIN_LENGTH");
		fromAreaCode = Utility.getStringFromLightDB(this,
				"SP_MAIN_FROM_AREACODE");
		toAreaCode = Utility.getStringFromLightDB(this,
				"SP_MAIN_TO_AREACODE");

		// Only one type is restored. A stored value other than the four known strings leaves all
		// four labels unselected.
		if (Utility.isNotNull(modal)) {
			if (modal.equals("high_sided"))
				tvCartypeGaolan.setSelected(true);
			else if (modal.equals("flatbed"))
				tvCartypePingban.setSelected(true);
			else if (modal.equals("van"))
				tvCartypeBoxes.setSelected(true);
			else if (modal.equals("other"))
				tvCartypeElse.setSelected(true);
		}
		if (Utility.isNotNull(length)) {
			edt_car_meters.setText(length);
		}
		if (Utility.isNotNull(fromAreaCode)) {
			// The stored code is shown by its name from the shared map, not by the code itself.
			fromCityTV.setText(areaCodeNameMap.get(fromAreaCode));
		}
		if (Utility.isNotNull(toAreaCode)) {
			toCityTV.setText(areaCodeNameMap.get(toAreaCode));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_start_delivery_adress:// 起运地
			if (areaCodeBean != null) {
				// The first menu lists every province. Picking one sets the code to that
				// province's code at once, so closing the city menu without a choice still leaves
				// a province-level filter.
				popupWindow = ViewUtil.showMenuDown(this, fromLayout, 0, 0,
						new MenuItemAdapter(FavoriteCarFilterActivity.this,
								getProvinceArray()),
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								popupWindow.dismiss();
								fromProvinceIndex = position;
								fromAreaCode = areaCodeBean.getProvinces()
										.get(position).getCode();
								String detail = areaCodeBean.getProvinces()
										.get(position).getName();
								String[] cityArray = getCityArray(fromProvinceIndex);
								// The city step is offered only when the list is non-empty and has
								// no entry named "市辖区" or "县". For example, cities ["A", "市辖区"]
								// give false, so the province name is shown and no city menu
								// opens.
								boolean isSimpleData = false;
								if (cityArray != null && cityArray.length > 0) {
									isSimpleData = true;
									for (int i = 0; i < cityArray.length; i++) {
										if (cityArray[i].equals("市辖区")
												|| cityArray[i].equals("县")) {
											isSimpleData = false;
											break;
										}
									}
								}

								if (isSimpleData) {
									// The city menu replaces the popupWindow reference, which is
									// why the outer menu is dismissed first. Its listener uses
									// fromProvinceIndex, because its own position parameter is the
									// city position and shadows the outer one.
									popupWindow = ViewUtil
											.showMenuDown(
													FavoriteCarFilterActivity.this,
													fromLayout,
													0,
													0,
													new MenuItemAdapter(
															FavoriteCarFilterActivity.this,
															getCityArray(fromProvinceIndex)),
													new AdapterView.OnItemClickListener() {

														@Override
														public void onItemClick(
																AdapterView<?> parent,
																View view,
																int position,
																long id) {
															popupWindow
																	.dismiss();
															// Replaces the province code set earlier with the
															// chosen city's code.
															fromAreaCode = areaCodeBean
																	.getProvinces()
																	.get(fromProvinceIndex)
																	.getCities()
																	.get(position)
																	.getCode();
															String detail = areaCodeBean
																	.getProvinces()
																	.get(fromProvinceIndex)
																	.getCities()
																	.get(position)
																	.getName();
															fromCityTV
																	.setText(detail);
														}
													});
								} else {
									fromCityTV.setText(detail);
								}
							}
						});
			}
			break;
		case R.id.lin_select_goods_adress:// 目的地
			// Mirrors the origin branch, using toLayout, toProvinceIndex, toAreaCode and toCityTV.
			if (areaCodeBean != null) {
				popupWindow = ViewUtil.showMenuDown(this, toLayout, 0, 0,
						new MenuItemAdapter(FavoriteCarFilterActivity.this,
								getProvinceArray()),
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								popupWindow.dismiss();
								toProvinceIndex = position;
								toAreaCode = areaCodeBean.getProvinces()
										.get(position).getCode();
								String detail = areaCodeBean.getProvinces()
										.get(position).getName();
								String[] cityArray = getCityArray(toProvinceIndex);
								boolean isSimpleData = false;
								if (cityArray != null && cityArray.length > 0) {
									isSimpleData = true;
									for (int i = 0; i < cityArray.length; i++) {
										if (cityArray[i].equals("市辖区")
												|| cityArray[i].equals("县")) {
											isSimpleData = false;
											break;
										}
									}
								}

								if (isSimpleData) {
									popupWindow = ViewUtil
											.showMenuDown(
													FavoriteCarFilterActivity.this,
													toLayout,
													0,
													0,
													new MenuItemAdapter(
															FavoriteCarFilterActivity.this,
															getCityArray(toProvinceIndex)),
													new AdapterView.OnItemClickListener() {

														@Override
														public void onItemClick(
																AdapterView<?> parent,
																View view,
																int position,
																long id) {
															popupWindow
																	.dismiss();
															toAreaCode = areaCodeBean
																	.getProvinces()
																	.get(toProvinceIndex)
																	.getCities()
																	.get(position)
																	.getCode();
															String detail = areaCodeBean
																	.getProvinces()
																	.get(toProvinceIndex)
																	.getCities()
																	.get(position)
																	.getName();
															toCityTV
																	.setText(detail);
														}
													});
								} else {
									toCityTV.setText(detail);
								}
							}
						});
			}
			break;
		case R.id.tv_cartype_pingban:// 平板
			setSelectPingBan();

			break;
		case R.id.tv_cartype_boxes:// 厢式
			setSelectBoxes();

			break;
		case R.id.tv_cartype_gaolan:// 高栏
			setSelectGaoLan();

			break;
		case R.id.tv_cartype_else:// 其他
			setSelectTypeElse();

			break;
		case R.id.edt_car_meters_lay:// 车长
			// Unlike the area menus, the length menu opens through Utility.showMenuAuto. Its
			// listener sets the text before dismissing the popup.
			popupWindow = Utility.showMenuAuto(this, edt_car_meters_lay, 0, 0,
					new MenuItemAdapter(FavoriteCarFilterActivity.this,
							lengthArray), new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							edt_car_meters.setText(lengthArray[position]);
							popupWindow.dismiss();
						}
					});

			break;
		case R.id.btn_cancel:// 重置
			// Reset wipes both the on-screen state and the stored keys, so reopening the screen
			// shows no criteria.
			clear();
			clearDBdata();
			break;
		case R.id.btn_yes:// 确定
			// Storage is wiped first and then only non-empty values are written. If no type is
			// selected, for example, SP_MAIN_MODAL stays absent. The if-else chain saves the first
			// selected type in the order high_sided, flatbed, van, other.
			if (validate()) {
				clearDBdata();
				if (tvCartypeGaolan.isSelected()) {
					Utility.saveStringToLightDB(this, "SP_MAIN_MODAL",
							"high_sided");
				} else if (tvCartypePingban.isSelected()) {
					Utility.saveStringToLightDB(this, "SP_MAIN_MODAL",
							"flatbed");
				} else if (tvCartypeBoxes.isSelected()) {
					Utility.saveStringToLightDB(this, "SP_MAIN_MODAL",
							"van");
				} else if (tvCartypeElse.isSelected()) {
					Utility.saveStringToLightDB(this, "SP_MAIN_MODAL",
							"other");
				}
				// The length is read back from the label, so whatever it shows, restored or newly
				// picked, is saved.
				if (Utility.isNotNull(edt_car_meters.getText().toString()))
					Utility.saveStringToLightDB(this, "SP_MAIN_LENGTH",
							edt_car_meters.getText().toString());
				if (Utility.isNotNull(fromAreaCode))
					Utility.saveStringToLightDB(this,
							"SP_MAIN_FROM_AREACODE", fromAreaCode);
				if (Utility.isNotNull(toAreaCode))
					Utility.saveStringToLightDB(this,
							"SP_MAIN_TO_AREACODE", toAreaCode);

				// The team list is told it was opened from this filter through KEY_FROM. This
				// screen is not finished here.
				startActivity(new Intent(this, TeamActivity.class).putExtra(
						"KEY_FROM", ComParams.FROM_FILTER));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The two areas must be set together or both left empty. With only one set, a toast names the
	 * missing area and saving is blocked. With neither set, the method returns true.
	 */
	private boolean validate() {
		boolean flag = false;
		if (Utility.isNotNull(fromAreaCode) && Utility.isNull(toAreaCode)) {
			showToastShort("请选择关注地2");
		} else if (Utility.isNotNull(toAreaCode) && Utility.isNull(fromAreaCode)) {
			showToastShort("请选择关注地1");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取省份名称列表
	 */
	private String[] getProvinceArray() {
		// Names keep the order of the province list, so a menu position equals a province index
		// for getCityArray and the listeners.
		String[] provinceArray = new String[areaCodeBean.getProvinces().size()];
		for (int i = 0; i < areaCodeBean.getProvinces().size(); i++) {
			provinceArray[i] = areaCodeBean.getProvinces().get(i).getName();
		}
		return provinceArray;
	}

	/**
	 * 获取某个省份的城市名称列表
	 */
	private String[] getCityArray(int index) {
		// Returns null for a null or empty city list, which the caller treats as "no city step".
		// The index must be a valid province position.
		List<AreaCodeParserBean.ProvinceParserBean.CityParserBean> cities = areaCodeBean
				.getProvinces().get(index).getCities();
		if (cities != null && cities.size() > 0) {
			String[] cityArray = new String[cities.size()];
			for (int i = 0; i < cities.size(); i++) {
				cityArray[i] = cities.get(i).getName();
			}
			return cityArray;
		} else {
			return null;
		}
	}

	/**
	 * 清除保存的筛选条件
	 */
	private void clearDBdata() {
		Utility.removeValueFromLightDB(this, "SP_MAIN_MODAL");
		Utility.removeValueFromLightDB(this, "SP_MAIN_LENGTH");
		Utility.removeValueFromLightDB(this, "SP_MAIN_FROM_AREACODE");
		Utility.removeValueFromLightDB(this, "SP_MAIN_TO_AREACODE");
	}

	/**
	 * Resets the views and fields only, not storage. onClick pairs it with clearDBdata.
	 */
	private void clear() {
		this.tvCartypeGaolan.setSelected(false);
		this.tvCartypePingban.setSelected(false);
		this.tvCartypeBoxes.setSelected(false);
		this.tvCartypeElse.setSelected(false);
		edt_car_meters.setText("");
		fromCityTV.setText("");
		toCityTV.setText("");
		fromProvinceIndex = -1;
		toProvinceIndex = -1;
		fromAreaCode = null;
		toAreaCode = null;
	}

	/**
	 * Each setSelect* method selects one label and clears the other three.
	 */
	private void setSelectTypeElse() {
		tvCartypeGaolan.setSelected(false);
		tvCartypePingban.setSelected(false);
		tvCartypeBoxes.setSelected(false);
		tvCartypeElse.setSelected(true);
	}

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
}
