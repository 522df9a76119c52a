/*
 * Shows the user's saved vehicles as a paged list and handles add, filter, search, delete,
 * location and directed-order actions for them. onResume calls resumeData, which resets paging and
 * calls getCar; scrolling to the end calls getCar again for the next page while pageIndex,
 * pageflag and netWorking keep loads in order. Row actions arrive as messages on the handler that
 * the adapter is given, and each one starts its own server request. A successful first page is
 * cached, so after a failed load with no rows shown the cached page is displayed instead.
 */
package com.lornera.wuliubao.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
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
import com.lornera.elementlib.control.listener.NetConnectListener;
import com.lornera.elementlib.control.listener.ProgressDialogListener;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.MyApplication;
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

@SuppressLint("InflateParams")
public class FavoriteCarActivity extends BaseActivity {

	private Button searchBtn;
	private EditText et;
	private ImageView favorite_car_et_clear;
	private Button addBtn, filterBtn;
	/**
	 * Rows shown by the adapter; cleared on each resumeData and again when page 1 arrives, then
	 * appended to for later pages.
	 */
	private List<FavoriteCarParserBean> list = new ArrayList<FavoriteCarParserBean>();
	private List<FavoriteCarParserBean> tempList = new ArrayList<FavoriteCarParserBean>();
	private FavoriteCarAdapter adapter;
	/**
	 * Message codes read by the handler below: delete a vehicle, view its location, or start a
	 * directed order with it.
	 */
	public static final int del_code = 11, location_code = 12, publishing_ding = 13;
	private LinearLayout pre_lay;
	/**
	 * pageIndex is the next page to request: 1 after a reset, then one higher after each
	 * successful response with a body.
	 */
	private int pageSize = 20, pageIndex = 1;
	private TextView tv_nodata;
	/**
	 * pageflag stays true only while the last page came back full; netWorking is true from the
	 * start of getCar until its response or failure, so scrolling cannot start a second load.
	 */
	private boolean pageflag = true, netWorking = false;
	/**
	 * Footer row holding the loading indicator; shown only while a later page loads.
	 */
	private View mFooter;

	// 事件的处理
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case del_code:
				// 删除熟车
				if (msg.getData() != null && msg.getData().containsKey("id")) {
					String id = msg.getData().getString("id");
					deleteCar(id);
				}
				break;
			case location_code:
				// 查看定位
				if (msg.getData() != null && msg.getData().containsKey("id") && msg.getData().containsKey("position")) {
					String id = msg.getData().getString("id");
					int p = msg.getData().getInt("position");
					getLocation(id, p);
				}

				break;
			case publishing_ding:
				// 订单定向
				if (msg.getData() != null && msg.getData().containsKey("id") && msg.getData().containsKey("position")) {
					int p = msg.getData().getInt("position");
					// The row is turned into JSON and parsed back, giving a separate bean whose
					// plate number and id are passed to the confirm screen.
					String json = new Gson().toJson(adapter.getItem(p));
					if (Utility.isNotNull(json)) {
						FavoriteCarParserBean selCarBean = new Gson().fromJson(json, FavoriteCarParserBean.class);
						if (selCarBean != null) {
							// Started for a result with request code 0, the same code the add
							// button uses.
							startActivityForResult(new Intent(FavoriteCarActivity.this, ComfirmDirectionalActivity.class).putExtra("KEY_INFO",
									"您已选择定向车主：" + selCarBean.getPlateNumber()).putExtra("id", selCarBean.getId()), 0);
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reports every touch that reaches the activity itself as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_favorite_car);

		searchBtn = (Button) findViewById(R.id.search_btn);
		et = (EditText) findViewById(R.id.favorite_car_et);
		favorite_car_et_clear = (ImageView) findViewById(R.id.favorite_car_et_clear);
		// The clear button shows and hides with its frame, which also holds its word.
		((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.favorite_car_lv);
		addBtn = (Button) findViewById(R.id.favorite_car_btn_add);
		filterBtn = (Button) findViewById(R.id.favorite_car_btn_filter);
		addBtn.setOnClickListener(this);
		filterBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		favorite_car_et_clear.setOnClickListener(this);
		tv_nodata = (TextView) findViewById(R.id.empty_data);
		listView.setEmptyView(tv_nodata);
		tv_nodata.setText("");
		// 加载内容部分
		mFooter = getLayoutInflater().inflate(R.layout.listview_flash_foot, null);
		listView.addFooterView(mFooter);
		mFooter.setVisibility(View.GONE);

		adapter = new FavoriteCarAdapter(this, list, handler);
		listView.setAdapter(adapter);

	}

	@Override
	protected void initData() {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear frame while the box has any text and hides it once the text is
				// empty.
				if (!"".equals(s.toString()))
					((View) favorite_car_et_clear.getParent()).setVisibility(View.VISIBLE);
				else
					((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// pre_lay holds the action panel of the row opened last; clicking a row hides that
				// panel and shows the clicked row's panel, so only one stays open.
				if (pre_lay == null) {
					pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
					pre_lay.setVisibility(View.VISIBLE);
				} else {
					pre_lay.setVisibility(View.GONE);
					pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
					pre_lay.setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page once scrolling stops with the last position visible;
				// getCount includes the footer, so the footer row must be on screen.
				if (scrollState == SCROLL_STATE_IDLE) {
					int lastVisibleItem = view.getLastVisiblePosition();
					if (lastVisibleItem == view.getCount() - 1) {
						// Skips the load when the last page was short or a request is still
						// running; true is passed as getCar's inSilence flag.
						if (pageflag && !netWorking)
							getCar(true);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

	}

	// 常规加载
	public void resumeData() {
		// Paging restarts from page 1 with an empty list, so a resume or a delete reloads the
		// whole list rather than adding to it.
		pageIndex = 1;
		if (list != null)
			list.clear();
		getCar(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			String searchStr = et.getText().toString().trim();
			// An empty or spaces-only keyword only shows a toast; no search request is sent.
			if ("".equals(searchStr)) {
				showToastShort("请输入搜索关键字");
				return;
			} else {
				getCarSearch(searchStr);
			}
			break;
		case R.id.favorite_car_et_clear:
			et.setText("");
			((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
			break;

		case R.id.favorite_car_btn_add:
			startActivityForResult(new Intent(this, FavoriteCarAddActivity.class), 0);
			break;
		case R.id.favorite_car_btn_filter:
			startActivity(new Intent(this, FavoriteCarFilterActivity.class));
			break;
		default:
			break;
		}
	};

	/**
	 * Requests one page of pageSize vehicles for pageIndex; inSilence is passed as the last
	 * argument of the GET call.
	 */
	public void getCar(final boolean inSilence) {
		try {
			tv_nodata.setText("");
			// 加载内容部分
			if (list != null && list.size() != 0) {
				mFooter.setVisibility(View.VISIBLE);
			}
			// Cleared in both onFailure and processData, which lets the scroll listener request
			// again.
			netWorking = true;
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("page", pageIndex);
			map.put("size", pageSize);
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle");
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			ServerDataManager serverDataManager = new ServerDataManager(this, getResources().getString(R.string.host_url), new ProgressDialogListener() {

				@Override
				public void show(String message) {
					showProgressDialog();
				}

				@Override
				public void dismiss() {
					dismissProgressDialog();
				}
			}, new NetConnectListener(this) {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onFailure() {
					netWorking = false;
					try {
						// The cached first page stands in only for an empty list: a failed later page
						// leaves the rows shown as they are.
						String json = Utility.getStringFromLightDB(context, "SP_CAR_MAIN");
						if (Utility.isNotNull(json) && list.size() == 0) {
							JSONArray ja = new JSONArray(json);
							for (int i = 0; i < ja.length(); i++)
								list.add(new Gson().fromJson(ja.getJSONObject(i).toString(), FavoriteCarParserBean.class));
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode, BaseParserBean parserObject, String json) {
					netWorking = false;
					try {
						if (statusCode == 200) {
							if (Utility.isNotNull(json)) {
								JSONArray ja = new JSONArray(json);
								// Page 1 replaces the cached page that a failed load left shown.
								if (pageIndex == 1)
									list.clear();
								// A page with no items adds nothing, but pageIndex still moves on
								// below.
								if (ja != null && ja.length() > 0) {
									for (int i = 0; i < ja.length(); i++) {
										FavoriteCarParserBean itemBean = new Gson().fromJson(ja.getJSONObject(i).toString(), FavoriteCarParserBean.class);
										list.add(itemBean);
										tempList.add(itemBean);
									}
								}
								// Example: 20 items sets pageflag true so scrolling fetches page
								// 2; 7 items sets it false and ends paging until the next reset.
								if (ja != null && ja.length() == pageSize)
									pageflag = true;
								else
									pageflag = false;
								// Only the first page is cached, and this is the text onFailure
								// reads back when no rows are shown.
								if (pageIndex == 1) {
									Utility.saveStringToLightDB(FavoriteCarActivity.this, "SP_CAR_MAIN", json);
								}
								pageIndex = pageIndex + 1;
								mFooter.setVisibility(View.GONE);
								adapter.setList(list);
								adapter.notifyDataSetChanged();
							}

							// 没有车辆时提示添加车辆
							if (list == null || list.size() == 0) {
								// The hint shows at most once per app process, through the
								// application flag, and never again after the user taps its
								// button, which saves the stored flag; closing the dialog another
								// way keeps it eligible in a later process.
								if (!((MyApplication) FavoriteCarActivity.this.getApplication()).hasNoticeAddCar && !Utility.getBooleanFromLightDB(
										FavoriteCarActivity.this, "SP_MAIN_HAS_NOTICE_ADD_CAR", false)) {
									((MyApplication) FavoriteCarActivity.this.getApplication()).hasNoticeAddCar = true;
									currentDialog = new AlertDialog.Builder(FavoriteCarActivity.this).setTitle("提示").setMessage("还未添加车辆，您可以点击下方的“添加车辆”按钮进行添加。")
											.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													currentDialog.dismiss();
													Utility.saveBooleanToLightDB(FavoriteCarActivity.this, "SP_MAIN_HAS_NOTICE_ADD_CAR", true);
												}
											}).show();

								}
								tv_nodata.setText("您还没有添加车辆");
							}
						} else {
							// The failure toast appears only when Utility.judgeStatusCode returns
							// false for this status.
							if (!Utility.judgeStatusCode(FavoriteCarActivity.this, statusCode, json)) {
								showToastShort("获取熟车失败");
							}
						}
					} catch (Exception e) {
						LogTool.e(json, e);
					}
				}
			}, inSilence);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Sends a DELETE for the given id; on success the whole list is reloaded from page 1.
	 */
	public void deleteCar(final String id) {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", id);
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle");
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpDelete(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode, BaseParserBean parserObject, String json) {
					try {
						if (statusCode == 200) {
							// Cleared because the reload rebuilds the rows, so the stored panel no
							// longer belongs to a shown row.
							pre_lay=null;
							showToastShort("删除熟车成功！");
							resumeData();
						
						} else {
							if (!Utility.judgeStatusCode(FavoriteCarActivity.this, statusCode, json)) {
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
	 * Fetches the last known position of one vehicle and opens the map screen with it, together
	 * with the driver details from the row at position.
	 */
	private void getLocation(final String id, final int position) {

		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle/" + id + "/location");
			bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {

				@Override
				public void processData(int statusCode, OrderDetailParserBean.OrderLocationParserBean parserObject, String json) {
					try {
						if (statusCode == 200) {
							// Both coordinates must be above zero; for example, a latitude of 0
							// leads to the no-location toast instead of the map screen.
							if (parserObject != null && parserObject.getLatlng() != null && parserObject.getLatlng().getLat() > 0
									&& parserObject.getLatlng().getLng() > 0) {
								// position indexes list, so it must still match the row that sent
								// the message.
								startActivity(new Intent(FavoriteCarActivity.this, CarLocationActivity.class).putExtra("KEY_ID", id).putExtra("KEY_OBJECT",
										new Gson().toJson(parserObject)).putExtra("KEY_FROM", ComParams.FROM_FAVORITE).putExtra("carnum",
										list.get(position).getPlateNumber()).putExtra("phone", list.get(position).getDriverPhone()).putExtra("name",
										list.get(position).getDriverName()));
							} else {
								showToastShort("暂无车辆位置信息");
							}
						} else {
							// A non-200 status gets the same no-location toast whenever
							// Utility.judgeStatusCode returns false.
							if (!Utility.judgeStatusCode(FavoriteCarActivity.this, statusCode, json))
								showToastShort("暂无车辆位置信息");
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

	/**
	 * Runs on every return to this screen, including after the add and confirm screens, so the
	 * list is always fetched again from page 1.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 加载
		resumeData();
	}

	/**
	 * Searches by name and hands the raw result JSON to TeamActivity; the list on this screen is
	 * not changed.
	 */
	private void getCarSearch(final String searchStr) {

		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("name", searchStr);
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favoriteVehicle");
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode, BaseParserBean parserObject, String json) {
					try {
						if (statusCode == 200) {
							if (Utility.isNotNull(json)) {
								JSONArray ja = new JSONArray(json);
								// Only a non-empty array opens the results screen; an empty array
								// or a blank body shows the empty-result toast.
								if (ja != null && ja.length() > 0) {
									startActivity(new Intent(FavoriteCarActivity.this, TeamActivity.class).putExtra("KEY_FROM", ComParams.FROM_SEARCH)
											.putExtra("name", searchStr).putExtra("KEY_INFO", json));
								} else {
									showToastShort("筛选结果为空");
								}
							} else {
								showToastShort("筛选结果为空");
							}
						} else {
							if (!Utility.judgeStatusCode(FavoriteCarActivity.this, statusCode, json)) {
								showToastShort("筛选失败");
							}
						}
					} catch (Exception e) {
						// Parse errors here are printed and also shown to the user as a failed
						// search.
						e.printStackTrace();
						showToastShort("筛选失败");
					}
				}
			}, false);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}

	}
}
