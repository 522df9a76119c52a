/*
 * Searches the user's saved cars by name, lists the hits, and acts on a row: delete the car, show
 * its position, or pick it for a directional order. The search button sends the trimmed text to
 * getCarSearch, whose callback refills the shared list and installs a new FavoriteCarAdapter. That
 * adapter receives handler, which routes each message by msg.what to deleteCar, getLocation or the
 * order screen. A successful delete reruns the last search through lastSearchStr. pre_lay holds
 * the row whose action bar is open and is reset after a delete.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.FavoriteCarAdapter;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 选车,搜索车辆
 */
public class FavoriteCarSearchActivity extends BaseActivity {
	private int from = ComParams.FROM_SEL;// 2筛选 3发布定向订单
	/**
	 * These codes are compared with msg.what in handler, the same handler each FavoriteCarAdapter
	 * is given.
	 */
	public static final int del_code = 11;// 删除被收藏车辆
	public static final int location_code = 12;// 查看车辆动态
	public static final int publishing_ding = 13;// 发布定向订单
	private LinearLayout pre_lay;
	private EditText et;
	private ImageView favorite_car_et_clear;
	private TextView tv_nodata;
	private FavoriteCarAdapter adapter;
	/**
	 * Set from the intent's "name" extra and passed to the adapter when the field is cleared;
	 * onClick and getCarSearch each declare their own local of the same name, which hides this
	 * field.
	 */
	private String searchStr;
	private String lastSearchStr;// 最近一次搜索的内容，删除后按它重新搜索
	private Button searchBtn;
	/**
	 * Shared by getCarSearch and the clear button: it is emptied in place, refilled, then handed
	 * to a newly built adapter.
	 */
	List<FavoriteCarParserBean> list = new ArrayList<FavoriteCarParserBean>();
	@Override
	protected void initView() {
		
		setContentView(R.layout.activity_car_search);
		et = (EditText) findViewById(R.id.favorite_car_et);
		listView = (ListView) findViewById(R.id.favorite_car_lv);
		// The extra is optional; without it searchStr stays null.
		if(getIntent()!=null ){
			if(getIntent().hasExtra("name")){
				searchStr = getIntent().getStringExtra("name");
			}
		}
		favorite_car_et_clear = (ImageView) findViewById(R.id.favorite_car_et_clear);
		tv_nodata = (TextView) findViewById(R.id.empty_data);
		// The clear button shows and hides with its frame, which also holds its word.
		((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
		favorite_car_et_clear.setOnClickListener(this);
		searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		
		// The ListView hides itself and shows tv_nodata whenever its adapter has no rows, so that
		// text serves as the search status message.
		listView.setEmptyView(tv_nodata);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("我的车队搜索");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 收起上一个展开的操作栏，展开当前项的操作栏
				if (pre_lay == null) {
					pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
					pre_lay.setVisibility(View.VISIBLE);
				} else {
					// Clicking the row that is already open hides and then reshows the same bar,
					// so it stays open; only a click on another row closes it.
					pre_lay.setVisibility(View.GONE);
					pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
					pre_lay.setVisibility(View.VISIBLE);
				}
			}
		});
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear frame shows while the field holds any text, spaces included, and hides
				// once the field is empty.
				if (!"".equals(s.toString())) {
					((View) favorite_car_et_clear.getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clearing the text also clears the results: the list is emptied and a new adapter set, so
		// the empty view shows with the prompt to enter a query.
		case R.id.favorite_car_et_clear:
			et.setText("");
			((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
			list.clear();
			adapter = new FavoriteCarAdapter(FavoriteCarSearchActivity.this,
					list, true, handler,searchStr);
			listView.setAdapter(adapter);
			tv_nodata.setText("请输入查询内容");
			break;
		case R.id.search_btn:
			// This local hides the field; "  abc " is searched as "abc", and text of only spaces
			// counts as empty and gets a toast.
			String searchStr = et.getText().toString().trim();
			if("".equals(searchStr)){
				showToastShort("请输入搜索关键字");
			}else{
				getCarSearch(searchStr);
			}
			break;
		}
	}
	
	/**
	 * Stores the term first, so deleteCar can repeat this exact search. The request sends "name"
	 * as its only parameter to "favor/driver" and expects a JSON array of car objects.
	 */
	private void getCarSearch(final String searchStr) {
		lastSearchStr = searchStr;
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("name", searchStr);
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favor/driver");
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
	
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {
	
						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
							try {
								if (statusCode == 200) {
									// A 200 drops the previous hits before parsing, and Gson maps
									// each array element to a FavoriteCarParserBean; an empty
									// array, or a body Utility.isNotNull rejects, leaves the list
									// empty and sets the no-results text.
									list.clear();
									if (Utility.isNotNull(json)) {
										JSONArray ja = new JSONArray(json);
										if (ja != null && ja.length() > 0) {
											for (int i = 0; i < ja.length(); i++) {
												FavoriteCarParserBean  itemBean = new Gson()
														.fromJson(ja
																.getJSONObject(i)
																.toString(),
																FavoriteCarParserBean.class);
												list.add(itemBean);
											}
											tv_nodata.setText("");
										}else{
											tv_nodata.setText("搜索结果为空");
										}
									}else{
										tv_nodata.setText("搜索结果为空");
									}
									// The adapter is replaced on every 200, so a search without
									// hits shows the empty text, not the rows found before.
									adapter = new FavoriteCarAdapter(
											FavoriteCarSearchActivity.this,
											list, true, handler,searchStr);
									listView.setAdapter(adapter);
								} else {
									// judgeStatusCode gets the first say on a non-200 code; the
									// no-results text is set only when it returns false.
									if (!Utility.judgeStatusCode(
											FavoriteCarSearchActivity.this,
											statusCode, json)) {
										tv_nodata.setText("搜索结果为空");
									}
								}
							} catch (Exception e) {
								// A parse error, such as a body that is not a JSON array, sets the
								// no-results text without building a new adapter.
								e.printStackTrace();
								tv_nodata.setText("搜索结果为空");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	
	/**
	 * Created in a field initializer, it uses the looper of the thread that builds the activity,
	 * the main thread, so its cases may touch views directly.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case del_code:// 删除熟车
				// A message without an "id" in its bundle is dropped with nothing shown.
				if (msg.getData() != null
						&& msg.getData().containsKey("id")) {
					String id = msg.getData().getString("id");
					deleteCar(id);
				}
				break;
			case location_code:// 查看车辆动态
				if (msg.getData() != null
						&& msg.getData().containsKey("id")
						&& msg.getData().containsKey("position")) {
					String id = msg.getData().getString("id");
					int p = msg.getData()
							.getInt("position");
					getLocation(id, p);
				}
				break;
			case publishing_ding:// 发布定向订单
				// Both keys must be present, but only "position" is read; the id passed on comes
				// from the adapter item at that position.
				if (msg.getData() != null
						&& msg.getData().containsKey("id")
						&& msg.getData().containsKey("position")) {
					int p = msg.getData()
							.getInt("position");
					FavoriteCarParserBean selCarBean = null;
					// The item goes to JSON and back, so selCarBean is a new FavoriteCarParserBean
					// with the same fields as the row.
					Gson gson = new Gson();
					String json = gson.toJson(adapter.getItem(p));
					if (Utility.isNotNull(json)) {
						selCarBean = gson.fromJson(json,
								FavoriteCarParserBean.class);
						if (selCarBean != null) {
							// Started with request code 0; the order screen gets a prompt line
							// ending in the plate number, plus the car's id.
							startActivityForResult(new Intent(
									FavoriteCarSearchActivity.this,
									ComfirmDirectionalActivity.class).putExtra(
									"KEY_INFO",
									"您已选择定向车主："
											+ selCarBean.getPlateNumber()).putExtra(
									"id", selCarBean.getId()), 0);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Loads up to 100 cars from page 1 of "favoriteVehicle", with filters chosen by from. With
	 * FROM_FILTER, each of the four stored values is sent only when Utility.isNotNull accepts it,
	 * so a saved length alone adds only "length"; with FROM_SEL, "approved" is set to true.
	 */
	private void getCar() {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("page", 1);
			map.put("size", 100);
			switch (from) {
			case ComParams.FROM_FILTER:// 筛选车辆
					String modal = Utility.getStringFromLightDB(this,
							"SP_MAIN_MODAL");
					String length = Utility.getStringFromLightDB(this,
							"SP_MAIN_LENGTH");
					String fromcaod = Utility.getStringFromLightDB(this,
							"SP_MAIN_FROM_AREACODE");
					String tocaod = Utility.getStringFromLightDB(this,
							"SP_MAIN_TO_AREACODE");
					if (Utility.isNotNull(modal)) {
						map.put("modal", modal);// 车型
					}
					if (Utility.isNotNull(length)) {
						map.put("length", length);// 车长
					}
					if (Utility.isNotNull(fromcaod)) {
						map.put("fromAreaCode", fromcaod);// 从
					}
					if (Utility.isNotNull(tocaod)) {
						map.put("toAreaCode", tocaod);// 到
					}
					break;
				case ComParams.FROM_SEL:// 定向车主
					map.put("approved", true);
					break;
			}
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle");
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {
						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
								try {
									if (statusCode == 200) {
										// Unlike getCarSearch, this builds a local list that hides
										// the shared field. Rows appear only when at least one car
										// was parsed; otherwise a toast for the current mode shows
										// and back() leaves the screen.
										List<FavoriteCarParserBean> list = new ArrayList<FavoriteCarParserBean>();
										if (Utility.isNotNull(json)) {
											JSONArray jsonArray = new JSONArray(json);
											if (jsonArray != null
													&& jsonArray.length() > 0) {
												Gson gson = new Gson();
												for (int i = 0; i < jsonArray.length(); i++) {
													FavoriteCarParserBean itemBean = gson
															.fromJson(
																	jsonArray
																			.getJSONObject(
																					i)
																			.toString(),
																	FavoriteCarParserBean.class);
													list.add(itemBean);
												}
											}
										}
										if (list != null && list.size() > 0) {
											adapter = new FavoriteCarAdapter(
													FavoriteCarSearchActivity.this,
													list, false, handler,searchStr);
											listView.setAdapter(adapter);
										} else {
											switch (from) {
											case ComParams.FROM_FILTER:
												showToastShort("筛选结果为空");
												break;
											case ComParams.FROM_SEL:
												showToastShort("未找到定向车主");
												break;
											}
											back();
										}
									} else {
										// On a non-200 code, back() runs even when judgeStatusCode
										// handled the code; the mode's failure toast shows only
										// when it returned false.
										if (!Utility.judgeStatusCode(
												FavoriteCarSearchActivity.this,
												statusCode, json)) {
											switch (from) {
											case ComParams.FROM_FILTER:
												showToastShort("筛选失败");
												break;
											case ComParams.FROM_SEL:
												showToastShort("获取定向车主失败");
												break;
											}
										}
										FavoriteCarSearchActivity.this.back();
									}
								} catch (Exception e) {
									LogTool.e(json, e);
									// A parse error is handled like a failed request: the mode's
									// failure toast, then back().
									switch (from) {
									case ComParams.FROM_FILTER:
										showToastShort("筛选失败");
										break;
									case ComParams.FROM_SEL:
										showToastShort("获取定向车主失败");
										break;
									}
									FavoriteCarSearchActivity.this.back();
								}
							}
						}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Sends an HTTP DELETE with the car's id to "favoriteVehicle"; handler calls it with the id
	 * the message carried.
	 */
	public void deleteCar(String id) {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", id);
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle");
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpDelete(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
							try {
								if (statusCode == 200) {
									// The open bar belongs to a row view that the rebuilt adapter
									// replaces, so the reference is dropped, and the next row
									// click only opens a bar.
									pre_lay = null;
									// The last search runs again, so the results stay those of
									// the search, without the deleted car.
									getCarSearch(lastSearchStr);
									showToastShort("删除熟车成功！");
								} else {
									// The failure toast shows only when judgeStatusCode did not
									// handle the code.
									if (!Utility.judgeStatusCode(
											FavoriteCarSearchActivity.this,
											statusCode, json)) {
										showToastShort("删除熟车失败");
									}
								}
							} catch (Exception e) {
								LogTool.e(json, e);
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	/**
	 * Fetches one car's position from "favoriteVehicle/<id>/location"; setParseClass makes the
	 * callback receive an OrderLocationParserBean instead of raw JSON only.
	 */
	private void getLocation(final String id, final int p) {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle/" + id + "/location");
			bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);// 设置请求方式
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {

						@Override
						public void processData(
								int statusCode,
								OrderDetailParserBean.OrderLocationParserBean parserObject,
								String json) {
							try {
								if (statusCode == 200) {
									// A position counts only when both lat and lng are above zero;
									// zero or negative values lead to the no-position toast.
									if (parserObject != null
											&& parserObject.getLatlng() != null
											&& parserObject.getLatlng()
													.getLat() > 0
											&& parserObject.getLatlng()
													.getLng() > 0) {
										// p indexes the current adapter, so the plate, phone and
										// driver name come from the row as listed now; the
										// location itself travels as JSON under KEY_OBJECT.
										startActivity(new Intent(
												FavoriteCarSearchActivity.this,
												CarLocationActivity.class)
												.putExtra("KEY_ID", id)
												.putExtra("KEY_OBJECT",
														new Gson()
																.toJson(parserObject))
												.putExtra("KEY_FROM",
														ComParams.FROM_FAVORITE)
												.putExtra(
														"carnum",
														adapter.getItem(p).getPlateNumber())
												.putExtra(
														"phone",
														adapter.getItem(p).getDriverPhone())
												.putExtra(
														"name",
														adapter.getItem(p).getDriverName()));
									} else {
										showToastShort("暂无车辆位置信息");
									}
								} else {
									// As in the other callbacks, the toast shows only when
									// judgeStatusCode returned false for this code.
									if (!Utility.judgeStatusCode(
											FavoriteCarSearchActivity.this,
											statusCode, json)) {
										showToastShort("暂无车辆位置信息");
									}
								}
							} catch (Exception e) {
								LogTool.e(TAG, e);
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	
}
