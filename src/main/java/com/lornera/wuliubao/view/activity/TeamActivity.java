/*
 * Shows a list of favorite vehicles whose behavior depends on the entry mode passed in the
 * KEY_FROM extra: filter results, picking a directed owner, or search results. initView binds the
 * views and the search text, and initData sets the title and the row-click handling. In filter and
 * selection modes the list comes from the server through getCar; in search mode it is parsed from
 * JSON passed in. The handler is handed to each adapter, and messages on it lead to a delete, a
 * location lookup or a directed-owner confirmation. pre_lay, from and adapter are shared between
 * the click listener, the handler and the network callbacks.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import org.json.JSONException;

/**
 * 车队
 */
public class TeamActivity extends BaseActivity {
	private EditText et;// 关键字

	private FavoriteCarAdapter adapter;
	/**
	 * Set from KEY_FROM in initData, falling back to FROM_SEL; it picks the title, what a row
	 * click does, which filters getCar sends and which toast a failure shows.
	 */
	private int from = ComParams.FROM_SEL;// 是哪里进来的(2 筛选结果 3 选择定向车主 5 搜索结果)

	/**
	 * Action layout of the row last expanded by a click, kept so it can be hidden when another row
	 * is clicked; set back to null after a delete because the list is rebuilt.
	 */
	private LinearLayout pre_lay;

	/**
	 * Sent as the name filter in search mode and given to every adapter built here.
	 */
	private String searchStr;// 输入的搜索内容

	@Override
	protected void initView() {
		setContentView(R.layout.activity_team);
		et = (EditText) findViewById(R.id.favorite_car_et);
		listView = (ListView) findViewById(R.id.favorite_car_lv);

		if (getIntent() != null && getIntent().hasExtra("name")){
			searchStr = getIntent().getStringExtra("name");
		}
	}

	@Override
	protected void initData() {
		// A missing extra falls back to FROM_SEL.
		from = getIntent().getIntExtra("KEY_FROM", ComParams.FROM_SEL);
		showBackBtn();
		switch (from) {
		case ComParams.FROM_FILTER:
			setTitle("筛选结果");
			break;
		case ComParams.FROM_SEL:
			setTitle("选择车主");
			break;
		case ComParams.FROM_SEARCH:
			setTitle("搜索结果");
			break;

		default:
			break;
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (from) {
				case ComParams.FROM_FILTER:
				case ComParams.FROM_SEARCH:
					// Keeps at most one row's action layout visible: the first click just shows
					// it, and later clicks hide the previous one before showing the new one.
					if (pre_lay == null) {
						pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
						pre_lay.setVisibility(View.VISIBLE);
					} else {
						pre_lay.setVisibility(View.GONE);
						pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
						pre_lay.setVisibility(View.VISIBLE);
					}

					break;
				case ComParams.FROM_SEL:
					// In selection mode the tapped vehicle is returned to the caller as JSON under
					// KEY_OBJECT with RESULT_OK, and the screen then closes.
					Intent intent = new Intent();

					intent.putExtra("KEY_OBJECT", new Gson().toJson(adapter
							.getItem(position)));

					setResult(RESULT_OK, intent);

					back();
					break;
				default:
					break;
				}

			}
		});

		// Filter and selection modes fetch from the server, while search mode builds the list from
		// the KEY_INFO extra without a request.
		switch (from) {
		case ComParams.FROM_FILTER:
			getCar();
			break;
		case ComParams.FROM_SEL:
			getCar();
			break;
		case ComParams.FROM_SEARCH:
			try {
				// Each array element is parsed on its own into a FavoriteCarParserBean, and a
				// missing or empty string leaves the list empty.
				String json = getIntent().getStringExtra("KEY_INFO");
				List<FavoriteCarParserBean> list = new ArrayList<FavoriteCarParserBean>();
				if (Utility.isNotNull(json)) {

					JSONArray ja = new JSONArray(json);

					if (ja != null && ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							FavoriteCarParserBean itemBean = new Gson()
									.fromJson(ja.getJSONObject(i).toString(),
											FavoriteCarParserBean.class);
							list.add(itemBean);
						}

					}

				}
				// An empty list here leaves the list view without an adapter, and unlike getCar
				// the screen stays open.
				if (list != null && list.size() > 0) {
					adapter = new FavoriteCarAdapter(this, list, true, handler,
							searchStr);
					listView.setAdapter(adapter);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The message's what value picks the action, and the data bundle must hold the keys checked in
	 * each case or the message does nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case publishing_ding:// 定向车主
				if (msg.getData() != null && msg.getData().containsKey("id")
						&& msg.getData().containsKey("position")) {
					int position = msg.getData().getInt("position");
					// The adapter item goes through Gson and back to give a separate bean; its
					// plate number builds the confirmation text, and its id goes to
					// ComfirmDirectionalActivity, started with request code 0.
					String json = new Gson().toJson(adapter.getItem(position));
					if (Utility.isNotNull(json)) {
						FavoriteCarParserBean selCarBean = new Gson().fromJson(
								json, FavoriteCarParserBean.class);
						if (selCarBean != null) {
							startActivityForResult(new Intent(
									TeamActivity.this,
									ComfirmDirectionalActivity.class).putExtra(
									"KEY_INFO", "您已选择定向车主："
											+ selCarBean.getPlateNumber()).putExtra("id", selCarBean.getId()), 0);
						}
					}
				}
				break;
			case location_code:// 定位
				if (msg.getData() != null && msg.getData().containsKey("id")
						&& msg.getData().containsKey("position")) {
					// The id builds the location URL, and the position is used later to read
					// plate, phone and driver name from the adapter.
					String id = msg.getData().getString("id");
					int position =  msg.getData().getInt("position");
					getLocation(id , position);
				}
				break;
			case del_code:// 删除
				if (msg.getData() != null && msg.getData().containsKey("id")) {
					String id = msg.getData().getString("id");
					deleteCar(id);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

	}

	/**
	 * Message codes that the handler switches on.
	 */
	public static final int del_code = 11;// 删除
	public static final int location_code = 12;// 定位
	public static final int publishing_ding = 13;

	/**
	 * 获取熟车列表
	 */
	private void getCar() {
		try {
			RequestBean bean = new RequestBean();

			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			// Only one page of at most 100 vehicles is requested, so any beyond that are not
			// loaded.
			map.put("page", 1);
			map.put("size", 100);
			switch (from) {
			
			case ComParams.FROM_FILTER:
				// The saved choices are read from local storage and only non-empty ones are sent;
				// for example, if only model and origin area are saved, the map becomes page,
				// size, modal and fromAreaCode.
				String modal = Utility.getStringFromLightDB(this,
						"SP_MAIN_MODAL");
				String length = Utility.getStringFromLightDB(this,
						"SP_MAIN_LENGTH");
				String fromcaod = Utility.getStringFromLightDB(this,
						"SP_MAIN_FROM_AREACODE");
				String tocaod = Utility.getStringFromLightDB(this,
						"SP_MAIN_TO_AREACODE");

				if (Utility.isNotNull(modal))
					map.put("modal", modal);
				if (Utility.isNotNull(length))
					map.put("length", length);
				if (Utility.isNotNull(fromcaod))
					map.put("fromAreaCode", fromcaod);
				if (Utility.isNotNull(tocaod))
					map.put("toAreaCode", tocaod);

				break;
			case ComParams.FROM_SEL:
				// Selection mode asks only for approved vehicles.
				map.put("approved", true);
				
				break;
			case ComParams.FROM_SEARCH:
				map.put("name", searchStr);
				break;

			default:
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

									List<FavoriteCarParserBean> list = new ArrayList<FavoriteCarParserBean>();
									if (Utility.isNotNull(json)) {

										// A 200 response body is read as a JSON array, and each
										// element is parsed into a bean the same way as in search
										// mode.
										JSONArray ja = new JSONArray(json);

										if (ja != null && ja.length() > 0) {
											for (int i = 0; i < ja.length(); i++) {
												FavoriteCarParserBean itemBean = new Gson()
														.fromJson(
																ja.getJSONObject(i)
																		.toString(),
																FavoriteCarParserBean.class);
												list.add(itemBean);
											}

										}

									}

									// A non-empty result replaces the adapter with a new one; an
									// empty result shows a toast for the mode and closes the
									// screen.
									if (list != null && list.size() > 0) {
										adapter = new FavoriteCarAdapter(
												TeamActivity.this, list, false, handler, searchStr);
										listView.setAdapter(adapter);

									} else {
										switch (from) {
										case ComParams.FROM_FILTER:
										case ComParams.FROM_SEARCH:
											showToastShort("筛选结果为空");
											break;
										case ComParams.FROM_SEL:
											showToastShort("未找到定向车主");
											break;
										}
										back();
									}
								} else {
									// judgeStatusCode is asked first, and the mode's failure toast
									// shows only when it returns false; search mode has no toast
									// here, and the screen closes in every case.
									if (!Utility.judgeStatusCode(
											TeamActivity.this, statusCode, json)) {
										switch (from) {
										case ComParams.FROM_FILTER:
											showToastShort("筛选失败");
											break;
										case ComParams.FROM_SEL:
											showToastShort("获取定向车主失败");
											break;
										}

									}
									back();
								}

							} catch (Exception e) {
								// A parse error is logged with the raw body, then the mode's
								// failure toast is shown and the screen closes.
								LogTool.e(json, e);
								switch (from) {
								case ComParams.FROM_FILTER:
									showToastShort("筛选失败");
									break;
								case ComParams.FROM_SEL:
									showToastShort("获取定向车主失败");
									break;
								}

								back();

							}
						}
					}, false);

		} catch (Exception e) {
			// Errors while building the request are only logged, and the list stays as it was.
			LogTool.e(TAG, e);
		}
	}

	/**
	 * 删除熟车
	 */
	public void deleteCar(String id) {
		try {
			RequestBean bean = new RequestBean();

			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			// The id taken from the handler message is the only parameter of the delete request.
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
								// On success the list is fetched again, so the rows and the
								// expanded layout are rebuilt.
								if (statusCode == 200) {
									pre_lay = null;
									// If the reloaded list is empty, getCar closes this screen.
									// With from 5 the reload runs the search again.
									getCar();
									showToastShort("删除熟车成功！");
								} else {
									if (!Utility.judgeStatusCode(
											TeamActivity.this, statusCode, json)) {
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
	 * 取得熟车位置
	 */
	private void getLocation(final String id , final int position) {
		try {

			RequestBean bean = new RequestBean();

			bean.setContext(this);
			// The vehicle id goes into the path, so id 42 gives favoriteVehicle/42/location, and
			// the response is parsed into OrderLocationParserBean.
			bean.setRequestUrl("favoriteVehicle" + "/" + id
					+ "/location");
			bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);

			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {

						@Override
						public void processData(int statusCode,
												OrderDetailParserBean.OrderLocationParserBean parserObject,
												String json) {
							try {

								if (statusCode == 200) {
									// A location counts only when both latitude and longitude are
									// above zero; a zero or negative coordinate shows the
									// no-location toast instead.
									if (parserObject != null && parserObject.getLatlng()!=null && parserObject.getLatlng().getLat()>0 && parserObject.getLatlng().getLng()>0 ) {
										// CarLocationActivity receives the id, the location as
										// JSON, FROM_FAVORITE as its mode, and the plate, phone
										// and driver name read from the adapter at the position
										// captured when the request was made.
										startActivity(new Intent(
												TeamActivity.this,
												CarLocationActivity.class)
												.putExtra("KEY_ID", id)
												.putExtra("KEY_OBJECT",
														new Gson()
																.toJson(parserObject))
																.putExtra("KEY_FROM", ComParams.FROM_FAVORITE)
															.putExtra("carnum", adapter.getItem(position).getPlateNumber())
															.putExtra("phone", adapter.getItem(position).getDriverPhone())
															.putExtra("name", adapter.getItem(position).getDriverName()));
									} else {
										showToastShort("暂无车辆位置信息");
									}
								} else {
									if (!Utility.judgeStatusCode(
											TeamActivity.this, statusCode, json)) {
										showToastShort("暂无车辆位置信息");
									}
								}

							} catch (Exception e) {
								// Failures inside the callback are only logged, and no toast is
								// shown.
								LogTool.e(TAG, e);
							}
						}
					}, false);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
}
