/*
 * Shows the user's saved cars on a two-page pager. Page 0 (CurrentFragment) is the fleet list with
 * car type and length filters, and page 1 (OldFragment) lists cars still under review. The tab
 * frames and the pager are kept in step in both directions, and each page change broadcasts
 * com.lornera.wuliubao.car_do with carFlag true for page 0 and false for page 1. Each fragment
 * loads 20-row pages from the server into a static list, drops replies to superseded requests, and
 * on a network failure can refill an empty list from its cached first page. Row actions arrive as
 * Handler messages.
 */
package com.lornera.wuliubao.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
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
import com.lornera.wuliubao.control.adapter.FavoriteCarUnAdapter;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;
import com.lornera.wuliubao.view.custom.CustomViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 说明：熟车列表.
 */
public class FavoriteCarMainActivity extends BaseFragmentActivity {
	/**
	 * Page titles indexed by pager position. Their length (2) is also the page count the adapter
	 * reports.
	 */
	private String[] CONTENT = new String[] { "我的车队", "审核中车辆" };
	/**
	 * Holds one fragment per page and is rebuilt in every onResume. getItem reads from it, so it
	 * must be filled before the pager asks for an item.
	 */
	private Fragment[] FRAGMENTCONTENT;

	private Button addBtn;
	private CustomViewPager pager;
	private FrameLayout leftTag, rightTag;
	/**
	 * Fleet rows, shared by CurrentFragment and its adapter. The list is static so the activity
	 * can clear it in onDestroy, and it is reassigned in CurrentFragment.initData.
	 */
	static List<FavoriteCarParserBean> list_my;
	/**
	 * Rows of cars under review, shared by OldFragment and its adapter in the same way as list_my.
	 */
	static List<FavoriteCarParserBean> list_shenhe;

	/**
	 * Last page reported by onPageSelected (0 or 1). onResume reads it to decide which page to
	 * reopen.
	 */
	private int pageFlag = 0;

	private CurrentFragment currend_fragment;
	private OldFragment old_fragment;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared static lists so their rows do not carry over to a later instance. The
		// null checks cover a destroy that happens before either fragment's initData has created
		// its list.
		if (list_my != null) {
			list_my.clear();
		}
		if (list_shenhe != null) {
			list_shenhe.clear();
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_favorite_car);
		addBtn = (Button) findViewById(R.id.favorite_car_btn_add);
		addBtn.setOnClickListener(this);
		pager = (CustomViewPager) findViewById(R.id.pager);
		pager.setPagingEnabled(true);
		// With only two pages, an offscreen limit of 1 keeps both fragments alive whichever page
		// is shown, so switching tabs does not recreate them.
		pager.setOffscreenPageLimit(1);
		// This adapter is replaced in onResume, which is also the only place FRAGMENTCONTENT is
		// filled.
		MyFragmentAdapter adapter = new MyFragmentAdapter(
				super.getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new MyPageChangeListener());
		leftTag = (FrameLayout) findViewById(R.id.order_list_tag_left);
		rightTag = (FrameLayout) findViewById(R.id.order_list_tag_right);
		leftTag.setOnClickListener(this);
		rightTag.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Marks the fleet tab at start; onResume sets the tab state again from pageFlag.
		leftTag.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite_car_btn_add:// 添加车辆
			// Opens the add-car screen with request code 0. When the user returns, onResume builds
			// fresh fragments for both pages.
			startActivityForResult(new Intent(this, FavoriteCarAddActivity.class),0);
			break;
		case R.id.order_list_tag_left:
			// Acts only when this tab is not already selected, so tapping the current tab does
			// nothing. Moving the pager also fires onPageSelected, which repeats the tab selection
			// and sends the broadcast.
			if (!leftTag.isSelected()) {
				leftTag.setSelected(true);
				rightTag.setSelected(false);
				pager.setCurrentItem(0);
			}
			break;
		case R.id.order_list_tag_right:
			if (!rightTag.isSelected()) {
				leftTag.setSelected(false);
				rightTag.setSelected(true);
				pager.setCurrentItem(1);
			}
			break;
		}
	}

	/**
	 * Only page selection matters here; the two scroll callbacks are left empty.
	 */
	class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				// Remembers the page for onResume and tells receivers of
				// com.lornera.wuliubao.car_do that the fleet page is shown (carFlag true).
				pageFlag = 0;
				leftTag.setSelected(true);
				rightTag.setSelected(false);
				Intent intent = new Intent(
						"com.lornera.wuliubao.car_do");
				intent.putExtra("carFlag", true);
				sendBroadcast(intent);
				break;
			case 1:
				// Same as page 0, but with carFlag false for the review page.
				pageFlag = 1;
				leftTag.setSelected(false);
				rightTag.setSelected(true);
				Intent intent1 = new Intent(
						"com.lornera.wuliubao.car_do");
				intent1.putExtra("carFlag", false);
				sendBroadcast(intent1);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onResume() {
		// Each resume creates two new fragments and a new adapter, so both lists are built again
		// from scratch rather than kept from before.
		currend_fragment = new CurrentFragment();
		old_fragment = new OldFragment();
		FRAGMENTCONTENT = new Fragment[] { currend_fragment, old_fragment };
		MyFragmentAdapter adapter = new MyFragmentAdapter(
				super.getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Reopens the review page only when it was the last one selected and the pager already has
		// more than one child view. In every other case the pager falls back to the fleet page.
		if (pageFlag == 1 && pager.getChildCount() > 1) {
			pager.setCurrentItem(1);
			leftTag.setSelected(false);
			rightTag.setSelected(true);
		} else {
			leftTag.setSelected(true);
			rightTag.setSelected(false);
			pager.setCurrentItem(0);
		}
		// super.onResume runs last, after the pager has been rebuilt.
		super.onResume();
	}

	class MyFragmentAdapter extends FragmentPagerAdapter {
		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// position % 2 keeps the index inside both arrays. For the two real positions, 0 and
			// 1, each maps to itself.
			return FRAGMENTCONTENT[position % CONTENT.length];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	/**
	 * 查询
	 */
	private void getCarSearch(final String searchStr) {
		// Sends the name as the only query value to favor/driver. A non-empty JSON array opens
		// TeamActivity with the raw JSON, the name and FROM_SEARCH; an empty array or an empty
		// body shows an "empty result" toast.
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("name", searchStr);
			bean.setRequestDataMap(map);
			bean.setContext(FavoriteCarMainActivity.this);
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
									if (Utility.isNotNull(json)) {
										JSONArray ja = new JSONArray(json);
										if (ja == null || ja.length() <= 0) {
											showToastShort("筛选结果为空");
										} else {
											Intent intent = new Intent(
													FavoriteCarMainActivity.this,
													TeamActivity.class)
													.putExtra("KEY_FROM", ComParams.FROM_SEARCH)
													.putExtra("name", searchStr)
													.putExtra("KEY_INFO", json);
											startActivity(intent);
										}
									} else {
										showToastShort("筛选结果为空");
									}
								} else {
									// When judgeStatusCode returns true it has dealt with the
									// status itself; only a false result gets the generic failure
									// toast.
									if (Utility.judgeStatusCode(
											FavoriteCarMainActivity.this,
											statusCode, json)) {
										
									} else {
										showToastShort("筛选失败");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								showToastShort("筛选失败");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * 我的车队
	 */
	@SuppressLint("ValidFragment")
	public static class CurrentFragment extends BaseFragment {
		PullToRefreshListView mPullRefreshListView;
		FavoriteCarAdapter adapter;
		TextView tv_nodata;
		LinearLayout pre_lay;
		/**
		 * Rows asked for per request. A reply holding exactly this many rows marks that more pages
		 * may follow.
		 */
		int pageSize = 20;
		/**
		 * One-based page to request next. Refresh and filter changes reset it to 1, and it
		 * advances after each successful reply with a body.
		 */
		int pageIndex = 1;
		/**
		 * True while the last page came back full, which lets reaching the list end load the next
		 * page.
		 */
		boolean pageflag = true;
		/**
		 * Set at the start of getCar and cleared by the current request's reply. It stops a second
		 * load-more while a request is in flight.
		 */
		boolean netWorking = false;
		// Number of the latest getCar: a reply to an earlier one is dropped.
		int loading;

		LinearLayout car_type_lay, car_length_lay;
		TextView car_type_tv, car_length_tv;
		String[] lengthArray;
		String[] typeArray;

		PopupWindow pop_type;
		PopupWindow pop_length;
		/**
		 * Values sent as model and length. An empty string applies no filter.
		 */
		String length_str = "", type_str = "";
		private LinearLayout car_search;
		/**
		 * The "no car yet" notice dialog, kept so its button handler can dismiss it.
		 */
		AlertDialog currentDialog;
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.car_type_lay:
				// Tapping the type header toggles its menu: it closes the menu if it is open and
				// opens it otherwise.
				if (pop_type != null && pop_type.isShowing()) {
					pop_type.dismiss();
				} else {
					pop_type = ViewUtil.showMenuDown(getActivity(),
							car_type_lay, 0, 0, new MenuItemAdapter(
									getActivity(), typeArray),
							new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Index 0 clears the filter, indexes 1 to 3 map to flatbed,
									// van and high_sided, and any later index maps to other. For
									// example, tapping index 2 sends model=van.
									if (position != 0) {
										if (position == 1) {
											type_str = "flatbed";
										} else if (position == 2) {
											type_str = "van";
										} else if (position == 3) {
											type_str = "high_sided";
										} else {
											type_str = "other";
										}
									} else {
										type_str = "";
									}
									// The header shows the chosen label, including the index-0
									// label for "no filter".
									car_type_tv.setText(typeArray[position]);
									pop_type.dismiss();
									// A new filter restarts at page 1 with an empty list.
									// isselect=true keeps the "no car yet" dialog from appearing
									// for an empty filtered result.
									pageIndex = 1;
									if (list_my != null) {
										list_my.clear();
									}
									getCar(false, true);
								}
							});
					// The header stays selected while its menu is open, and the dismiss listener
					// below clears it.
					car_type_lay.setSelected(true);
					pop_type.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							car_type_lay.setSelected(false);
						}
					});
				}
				break;
			case R.id.car_length_lay:
				if (pop_length != null && pop_length.isShowing()) {
					pop_length.dismiss();
				} else {
					pop_length = ViewUtil.showMenuDown(getActivity(),
							car_length_lay, 0, 0, new MenuItemAdapter(
									getActivity(), lengthArray),
							new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									if (position != 0) {
										// The label itself is the length value sent to the server.
										// For example, picking index 3 sends lengthArray[3] as
										// length.
										length_str = lengthArray[position];
									} else {
										length_str = "";
									}
									car_length_tv.setText(lengthArray[position]);
									pop_length.dismiss();
									pageIndex = 1;
									if (list_my != null) {
										list_my.clear();
									}
									getCar(false, true);
								}
							});
					car_length_lay.setSelected(true);
					pop_length.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							car_length_lay.setSelected(false);
						}
					});
				}
				break;
				case R.id.car_search:
					Intent intent = new Intent(getActivity(),FavoriteCarSearchActivity.class);
					startActivity(intent);
					break;
			}

		}

		/**
		 * Message.what codes for the handler below. OldFragment reuses 11 for delete in its own
		 * handler.
		 */
		public static final int del_code = 11;
		public static final int location_code = 12;
		public static final int publishing_ding = 13;

		@Override
		protected void initView(LayoutInflater inflater, ViewGroup container) {
			// Both menus index these arrays by tapped position, and position 0 stands for "no
			// filter".
			lengthArray = getActivity().getResources()
					.getStringArray(R.array.car_length);
			typeArray = getActivity().getResources().getStringArray(
					R.array.car_type);
			contentView = inflater.inflate(R.layout.mycar_pull_listview_page,
					null);
			// Paging and filters are reset here because the view can be created again for the same
			// fragment.
			pageIndex = 1;
			length_str = "";
			type_str = "";
			mPullRefreshListView = (PullToRefreshListView) contentView
					.findViewById(R.id.pull_refresh_list);
			// Pulling works only from the top. Later pages come from the last-item listener, not
			// from a pull at the bottom.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			listView = mPullRefreshListView.getRefreshableView();
			tv_nodata = (TextView) contentView.findViewById(R.id.empty_data);
			car_type_lay = (LinearLayout) contentView
					.findViewById(R.id.car_type_lay);
			car_type_tv = (TextView) contentView.findViewById(R.id.car_type_tv);
			car_type_lay.setOnClickListener(this);
			car_length_lay = (LinearLayout) contentView
					.findViewById(R.id.car_length_lay);
			car_length_tv = (TextView) contentView
					.findViewById(R.id.car_length_tv);
			car_length_lay.setOnClickListener(this);

			car_search = (LinearLayout) contentView.findViewById(R.id.car_search);
			car_search.setOnClickListener(this);

			car_type_tv.setText("车型");
			car_length_tv.setText("车长");
			// The empty view appears whenever the adapter has no rows. Its text stays blank until
			// a load ends with no cars, so an empty list shows nothing while loading.
			listView.setEmptyView(tv_nodata);
			tv_nodata.setText("");
		}

		@Override
		protected void initData(LayoutInflater inflater) {
			// A new list on each initData. The static field now points to it, so the activity,
			// this fragment and the adapter all share one instance.
			list_my = new ArrayList<FavoriteCarParserBean>();
			adapter = new FavoriteCarAdapter(getActivity(), list_my, handler);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Keeps at most one row's action panel (do_lay) open: the previously opened
					// panel is hidden before the tapped row's panel is shown.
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

			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(
									getActivity().getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Stamps the pull header with the current date and time before
							// reloading.
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);

							// A pull refresh restarts at page 1 with a cleared list. It shows
							// progress and lets the "no car yet" dialog appear.
							pageIndex = 1;
							if (list_my != null) {
								list_my.clear();
							}
							getCar(false, false);
						}
					});

			mPullRefreshListView
					.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
						@Override
						public void onLastItemVisible() {
							// Loads the next page quietly (inSilence true), but only when the last
							// page was full and no request is running.
							if (pageflag && !netWorking) {
								getCar(true, false);
							}
						}
					});
			// Puts the list into the refreshing state, which runs the onRefresh listener above and
			// so loads the first page.
			mPullRefreshListView.setRefreshing(false);
		}

		@Override
		public void doWhenActive() {

		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 删除
				case del_code:
					// Each case needs the expected keys in the message data; a message without
					// them is ignored.
					if (msg.getData() != null && msg.getData().containsKey("id")) {
						String id = msg.getData().getString("id");
						deleteCar(id);
					}
					break;
				case location_code:
					if (msg.getData() != null
							&& msg.getData().containsKey("id")
							&& msg.getData().containsKey("position")) {
						String id = msg.getData().getString("id");
						int p = msg.getData().getInt("position");
						// The position goes to getLocation, which reads the plate, phone and name
						// from list_my at that index.
						getLocation(id, p);
					}
					break;
				case publishing_ding:
					if (msg.getData() != null
							&& msg.getData().containsKey("id")
							&& msg.getData().containsKey("position")) {
						// Only the position is read here, although the id key must also be
						// present.
						int p = msg.getData().getInt("position");

						// The Gson round trip turns whatever adapter.getItem returns into a
						// FavoriteCarParserBean.
						String json = new Gson().toJson(adapter.getItem(p));
						if (Utility.isNotNull(json)) {
							FavoriteCarParserBean selCarBean = new Gson()
									.fromJson(json,
											FavoriteCarParserBean.class);
							if (selCarBean != null) {
								// Opens the confirmation screen with the plate number in its
								// message text and the car id, using request code 0.
								startActivityForResult(
										new Intent(
												getActivity(),
												ComfirmDirectionalActivity.class)
												.putExtra(
														"KEY_INFO",
														"您已选择定向车主："
																+ selCarBean.getPlateNumber())
												.putExtra("id",
														selCarBean.getId()),
										0);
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
		 * Requests one page of the fleet with the current filters. inSilence is passed to the
		 * request and is true for load-more; isselect is true for filter changes and suppresses
		 * the "no car yet" dialog.
		 */
		public void getCar(boolean inSilence, final boolean isselect) {
			try {
				tv_nodata.setText("");
				netWorking = true;
				// Numbers this request. For example, if a filter change makes this load 3 while
				// load 2 is still pending, load 2's reply finds loading == 3 and returns without
				// touching the list.
				final int load = ++loading;
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("page", pageIndex);
				map.put("size", pageSize);
				map.put("model", type_str);
				map.put("length", length_str);
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("favor/driver");
				bean.setNeedEncrypting(false);
				bean.setHttpType(2);
				// Each call builds its own ServerDataManager. It maps progress to this fragment's
				// dialog, and its NetConnectListener.onFailure handles a failed connection.
				new ServerDataManager(getActivity(),
						getResources().getString(R.string.host_url),
						new ProgressDialogListener() {
							@Override
							public void show(String message) {
								showProgressDialog();
							}

							@Override
							public void dismiss() {
								dismissProgressDialog();
							}
						}, new NetConnectListener(getActivity()) {
							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure() {
								try {
									// A failure belonging to a superseded request is ignored, just
									// as a stale reply is.
									if (load != loading) {
										return;
									}
									netWorking = false;
									mPullRefreshListView.onRefreshComplete();
									// Cached rows stand in only for an empty list_my (a refresh or
									// filter load has just cleared it); a failed later page leaves
									// the rows as they are.
									String json = Utility.getStringFromLightDB(
											context, "SP_CAR_MAIN");
									if (Utility.isNotNull(json) && list_my.size() == 0) {
										JSONArray ja = new JSONArray(json);
										for (int i = 0; i < ja.length(); i++) {
											FavoriteCarParserBean bean = new Gson()
													.fromJson(
															ja.getJSONObject(i)
																	.toString(),
															FavoriteCarParserBean.class);
											list_my.add(bean);
										}
										adapter.setList(list_my);
										adapter.notifyDataSetChanged();
									}
									// The dialog appears only when the list is still empty, it has
									// not been shown in this process, the user has not confirmed
									// it before, and this is not a filter load.
									if ((list_my == null || list_my.size() == 0)
											&& !((MyApplication) getActivity()
													.getApplication()).hasNoticeAddCar
											&& !Utility
													.getBooleanFromLightDB(
															getActivity(),
															"SP_MAIN_HAS_NOTICE_ADD_CAR",
															false)
											&& !isselect) // 弹提示框
									{
										((MyApplication) getActivity()
												.getApplication()).hasNoticeAddCar = true;
										// The in-memory flag was set just above, so the dialog
										// shows at most once per process. Its button saves
										// SP_MAIN_HAS_NOTICE_ADD_CAR, so after confirmation it
										// never shows again.
										currentDialog = new AlertDialog.Builder(
												getActivity())
												.setTitle("提示")
												.setMessage(
														"还未添加车辆，您可以点击下方的“添加车辆”按钮进行添加。")
												.setPositiveButton(
														"我知道了",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																currentDialog
																		.dismiss();
																Utility.saveBooleanToLightDB(
																		getActivity(),
																		"SP_MAIN_HAS_NOTICE_ADD_CAR",
																		true);
															}
														}).show();
										// On failure, the empty text is set only together with the
										// dialog.
										tv_nodata.setText("我的车队无车辆信息");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).getDataFromServerHttpGet(bean,
						new DataCallback<BaseParserBean>() {
							@Override
							public void processData(int statusCode,
													BaseParserBean parserObject, String json) {
								// Only the reply to the latest getCar is applied.
								if (load != loading) {
									return;
								}
								netWorking = false;
								// Ends the pull spinner, whether this was a refresh or a
								// load-more.
								mPullRefreshListView.onRefreshComplete();
								try {
									if (statusCode == 200) {
										if (Utility.isNotNull(json)) {
											JSONArray ja = new JSONArray(json);
											// Page 1 replaces the cached page that a failed load left
											// shown.
											if (pageIndex == 1) {
												list_my.clear();
											}
											if (ja != null && ja.length() > 0) {
												for (int i = 0; i < ja.length(); i++) {
													FavoriteCarParserBean itemBean = new Gson()
															.fromJson(
																	ja.getJSONObject(i)
																			.toString(),
																	FavoriteCarParserBean.class);
													list_my.add(itemBean);
												}
											}
											// For example, 20 rows leaves load-more on, while 7 or
											// 0 rows turn it off.
											if (ja != null
													&& ja.length() == pageSize) {
												pageflag = true;
											} else {
												pageflag = false;
											}
											// Only the first page's raw JSON is cached. onFailure
											// restores it when the list is empty.
											if (pageIndex == 1) {
												Utility.saveStringToLightDB(
														getActivity(),
														"SP_CAR_MAIN", json);
											}
											// The page advances even when the array is empty, as
											// long as the body was non-empty.
											pageIndex++;
											adapter.setList(list_my);
											adapter.notifyDataSetChanged();
										}
										// This check also runs when the body was empty, so an
										// empty fleet always shows the "no vehicle information"
										// text.
										if (list_my == null
												|| list_my.size() == 0) {
											if (!((MyApplication) getActivity()
													.getApplication()).hasNoticeAddCar
													&& !Utility
															.getBooleanFromLightDB(
																	getActivity(),
																	"SP_MAIN_HAS_NOTICE_ADD_CAR",
																	false)
													&& !isselect) // 弹提示框
											{
												((MyApplication) getActivity()
														.getApplication()).hasNoticeAddCar = true;
												currentDialog = new AlertDialog.Builder(
														getActivity())
														.setTitle("提示")
														.setMessage(
																"还未添加车辆，您可以点击下方的“添加车辆”按钮进行添加。")
														.setPositiveButton(
																"我知道了",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		currentDialog
																				.dismiss();
																		Utility.saveBooleanToLightDB(
																				getActivity(),
																				"SP_MAIN_HAS_NOTICE_ADD_CAR",
																				true);
																	}
																}).show();
											}
											tv_nodata.setText("我的车队无车辆信息");
										}
									} else {
										// A non-200 status goes to judgeStatusCode first; the
										// toast appears only when that returns false.
										if (Utility
												.judgeStatusCode(getActivity(),
														statusCode, json)) {
										} else {
											showToastShort("获取我的车队信息失败");
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, inSilence);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 删除熟车
		 */
		public void deleteCar(final String id) {
			// Deletes the car with this id at favor/driver.
			try {
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("id", id);
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("favor/driver");
				bean.setNeedEncrypting(false);
				bean.setHttpType(1);
				serverDataManager.getDataFromServerHttpDelete(bean,
						new DataCallback<BaseParserBean>() {
							@Override
							public void processData(int statusCode,
													BaseParserBean parserObject, String json) {
								try {
									if (statusCode == 200) {
										// The rows are about to be reloaded, so the open-panel
										// reference is dropped. setRefreshing then runs onRefresh,
										// which reloads page 1.
										pre_lay = null;
										showToastShort("删除熟车成功！");
										mPullRefreshListView.setRefreshing(false);
									} else {
										if (Utility.judgeStatusCode(
												getActivity(), statusCode, json)) {
										} else {
											showToastShort("删除熟车失败");
										}

									}
								} catch (Exception e) {
									// The reply JSON is passed as the log tag.
									LogTool.e(json, e);
								}
							}
						}, false);
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}

		/**
		 * 获取车辆位置
		 */
		final void getLocation(final String id, final int position) {
			// Asks favor/driver/{id}/location and has the reply parsed into
			// OrderLocationParserBean.
			try {
				RequestBean bean = new RequestBean();
				bean.setContext(getActivity());
				bean.setRequestUrl("favor/driver/" + id + "/location");
				bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
				bean.setNeedEncrypting(false);
				bean.setHttpType(1);
				serverDataManager
						.getDataFromServerHttpGet(
								bean,
								new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {
									@Override
									public void processData(
											int statusCode,
											OrderDetailParserBean.OrderLocationParserBean parserObject,
											String json) {
										try {
											if (statusCode == 200) {
												// Both latitude and longitude must be strictly
												// positive. A reply with lat 0, for example, is
												// treated as "no position" and only shows a toast.
												if (parserObject != null
														&& parserObject
																.getLatlng() != null
														&& parserObject
																.getLatlng()
																.getLat() > 0
														&& parserObject
																.getLatlng()
																.getLng() > 0) {
													// The plate, phone and name come from list_my at the
													// position in the message, so that position must
													// still index the same row in list_my.
													Intent intent = new Intent(
															getActivity(),
															CarLocationActivity.class)
															.putExtra("KEY_ID",
																	id)
															.putExtra(
																	"KEY_OBJECT",
																	new Gson()
																			.toJson(parserObject))
															.putExtra(
																	"KEY_FROM",
																	ComParams.FROM_FAVORITE)
															.putExtra(
																	"carnum",
																	list_my.get(
																			position)
																			.getPlateNumber())
															.putExtra(
																	"phone",
																	list_my.get(
																			position)
																			.getDriverPhone())
															.putExtra(
																	"name",
																	list_my.get(
																			position)
																			.getDriverName());
													startActivity(intent);
												} else {
													showToastShort("暂无车辆位置信息");
												}
											} else {
												if (Utility
														.judgeStatusCode(
																getActivity(),
																statusCode, json)) {
												} else {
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

	/**
	 * 审核中车辆
	 */
	@SuppressLint("ValidFragment")
	public static class OldFragment extends BaseFragment {
		PullToRefreshListView mPullRefreshListView;
		FavoriteCarUnAdapter adapter;
		TextView tv_nodata;
		LinearLayout pre_lay;
		private AlertDialog currentDialog;
		int pageSize = 20;
		/**
		 * Same paging rules as the fleet page: one-based page, reset by refresh, advanced after
		 * each reply with a body.
		 */
		int pageIndex = 1;
		boolean pageflag = true;
		boolean netWorking = false;
		// Number of the latest getCar: a reply to an earlier one is dropped.
		int loading;

		@Override
		public void onClick(View v) {

		}

		public static final int del_code = 11;

		@Override
		protected void initView(LayoutInflater inflater, ViewGroup container) {
			contentView = inflater.inflate(R.layout.common_pull_listview_page,
					null);
			// Resets paging in case the view is created again for the same fragment.
			pageIndex = 1;
			mPullRefreshListView = (PullToRefreshListView) contentView
					.findViewById(R.id.pull_refresh_list);
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(
									getActivity().getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// Refresh restarts at page 1 with a cleared list.
							pageIndex = 1;
							if (list_shenhe != null) {
								list_shenhe.clear();
							}
							getCar(false);
						}
					});

			mPullRefreshListView
					.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
						@Override
						public void onLastItemVisible() {
							// Quiet load of the next page, only when the last page was full and
							// nothing is in flight.
							if (pageflag && !netWorking) {
								getCar(true);
							}
						}
					});
			listView = mPullRefreshListView.getRefreshableView();
			tv_nodata = (TextView) contentView.findViewById(R.id.empty_data);
			listView.setEmptyView(tv_nodata);
			tv_nodata.setText("");
			// The receiver registered here stays registered until onDestroy unregisters it.
			registerBroadcastReceiver();
		}

		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// A com.lornera.wuliubao.car_reject broadcast triggers a refresh, which
					// reloads page 1.
					if (intent.getAction().equals("com.lornera.wuliubao.car_reject")) {// 审核失败
						mPullRefreshListView.setRefreshing(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		public void registerBroadcastReceiver() {
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.lornera.wuliubao.car_reject");
			getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
		}

		@Override
		protected void initData(LayoutInflater inflater) {
			// A new shared list, handed to the adapter the same way as on the fleet page.
			list_shenhe = new ArrayList<FavoriteCarParserBean>();
			adapter = new FavoriteCarUnAdapter(getActivity(), list_shenhe,
					handler);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Subtracts the list's header rows to index list_shenhe. Only rows in state
					// "reject" open their action panel, and taps on any other row do nothing.
					if(list_shenhe!=null&&"reject".equals(list_shenhe.get(position - listView.getHeaderViewsCount()).getState())){
						if (pre_lay == null) {
							pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
							pre_lay.setVisibility(View.VISIBLE);
						} else {
							pre_lay.setVisibility(View.GONE);
							pre_lay = (LinearLayout) view.findViewById(R.id.do_lay);
							pre_lay.setVisibility(View.VISIBLE);
						}
					}
				}
			});

			// Starts the refreshing state, whose listener loads page 1.
			mPullRefreshListView.setRefreshing(false);
		}

		@Override
		public void onDestroy() {
			// Unregisters the receiver added in registerBroadcastReceiver, before the base class
			// is destroyed.
			if (mBroadcastReceiver != null) {
				getActivity().unregisterReceiver(mBroadcastReceiver);
			}
			super.onDestroy();
		}

		@Override
		public void doWhenActive() {

		}

		/**
		 * Only the delete message (code 11) is handled; every other code is ignored.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 删除
				case del_code:
					if (msg.getData() != null && msg.getData().containsKey("id")) {
						String id = msg.getData().getString("id");
						deleteCar(id);
					}
					break;

				default:
					break;
				}
			}
		};

		/**
		 * 获取待审核熟车
		 */
		public void getCar(boolean inSilence) {
			// Pages through favor/driver/invitation with no filters. It uses the same stale-reply
			// check, cache fallback and load-more rules as CurrentFragment.getCar.
			try {
				tv_nodata.setText("");
				netWorking = true;
				// Each call takes a new number, so only the latest request's reply is applied.
				final int load = ++loading;
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("page", pageIndex);
				map.put("size", pageSize);
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("favor/driver/invitation");
				bean.setNeedEncrypting(false);
				bean.setHttpType(2);
				new ServerDataManager(getActivity(),
						getResources().getString(R.string.host_url),
						new ProgressDialogListener() {
							@Override
							public void show(String message) {
								showProgressDialog();
							}

							@Override
							public void dismiss() {
								dismissProgressDialog();
							}
						}, new NetConnectListener(getActivity()) {
							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure() {
								try {
									if (load != loading) {
										return;
									}
									netWorking = false;
									mPullRefreshListView.onRefreshComplete();
									// As on the fleet page: the cache only fills an empty list.
									String json = Utility.getStringFromLightDB(
											context, "SP_CAR_VERIFY");
									if (Utility.isNotNull(json) && list_shenhe.size() == 0) {
										JSONArray ja = new JSONArray(json);
										for (int i = 0; i < ja.length(); i++) {
											FavoriteCarParserBean bean = new Gson()
													.fromJson(
															ja.getJSONObject(i)
																	.toString(),
															FavoriteCarParserBean.class);
											list_shenhe.add(bean);
										}
										adapter.setList(list_shenhe);
										adapter.notifyDataSetChanged();

										// Reached only when the cached text was non-empty but held
										// no rows, for example an empty JSON array.
										if (list_shenhe == null
												|| list_shenhe.size() == 0) {
											tv_nodata.setText("没有审核中的车辆");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).getDataFromServerHttpGet(bean,
						new DataCallback<BaseParserBean>() {
							@Override
							public void processData(int statusCode,
													BaseParserBean parserObject, String json) {
								if (load != loading) {
									return;
								}
								netWorking = false;
								mPullRefreshListView.onRefreshComplete();
								try {
									if (statusCode == 200) {
										if (Utility.isNotNull(json)) {
											JSONArray ja = new JSONArray(json);
											// Page 1 replaces any cached rows shown after an
											// earlier failure.
											if (pageIndex == 1) {
												list_shenhe.clear();
											}
											if (ja != null && ja.length() > 0) {
												for (int i = 0; i < ja.length(); i++) {
													FavoriteCarParserBean itemBean = new Gson()
															.fromJson(
																	ja.getJSONObject(i)
																			.toString(),
																	FavoriteCarParserBean.class);
													list_shenhe.add(itemBean);
												}
											}
											// A full page of 20 keeps load-more on, while any
											// shorter page turns it off.
											if (ja != null
													&& ja.length() == pageSize) {
												pageflag = true;
											} else {
												pageflag = false;
											}
											// Caches page 1's raw JSON for the failure path.
											if (pageIndex == 1) {
												Utility.saveStringToLightDB(
														getActivity(), "SP_CAR_VERIFY", json);
											}
											pageIndex++;
											adapter.setList(list_shenhe);
											adapter.notifyDataSetChanged();
										}
										// Unlike the fleet page, no dialog is shown here; an empty
										// result only sets the empty text.
										if (list_shenhe == null || list_shenhe.size() == 0) {
											tv_nodata.setText("没有审核中的车辆");
										}
									} else {
										// judgeStatusCode handles the status first; the toast
										// appears only when it returns false.
										if (Utility
												.judgeStatusCode(getActivity(),
														statusCode, json)) {

										} else {
											showToastShort("没有审核中的车辆信息失败");
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, inSilence);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 删除熟车
		 */
		public void deleteCar(final String id) {
			// Deletes the car with this id at favor/driver/invitation.
			try {
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("id", id);
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("favor/driver/invitation");
				bean.setNeedEncrypting(false);
				bean.setHttpType(1);
				serverDataManager.getDataFromServerHttpDelete(bean,
						new DataCallback<BaseParserBean>() {
							@Override
							public void processData(int statusCode,
									BaseParserBean parserObject, String json) {
								try {
									if (statusCode == 200) {
										// Drops the open-panel reference and refreshes, which
										// reloads page 1 of the review list.
										pre_lay = null;
										showToastShort("删除熟车成功！");
										mPullRefreshListView.setRefreshing(false);
									} else {
										if (Utility.judgeStatusCode(
												getActivity(), statusCode, json)) {
										} else {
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

	}

}
