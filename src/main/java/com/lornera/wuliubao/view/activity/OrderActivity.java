/*
 * Shows a shipper's waybills on two pager pages, current and closed (history), and keeps two tab
 * frames in step with the pager. Each page fragment requests "shipper/waybill" ten rows at a time,
 * adds each response to its own list, and asks for the next page when the list comes to rest on
 * its last row while more rows may remain. A successful page 1 is saved in the light local store
 * under a key for each tab, and it is loaded back into an empty list when a request fails. On the
 * history page a row can be deleted: the adapter sends a handler message, a confirmation dialog
 * opens, the delete request runs and the list reloads. Every onResume builds both fragments anew,
 * and the two adapters sit in static fields that the fragments set and onDestroy clears.
 */
package com.lornera.wuliubao.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.OrderAdapter;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;
import com.lornera.wuliubao.domain.OrderListParserBean;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 订单列表页（实时/历史两个fragment）
 */
public class OrderActivity extends BaseFragmentActivity {

	/**
	 * 视图控件
	 */
	private FrameLayout leftTag,rightTag;
	private ViewPager pager;
	
	/**
	 * 数据
	 */
	private CurrentFragment currend_fragment;
	/**
	 * Replaced in each onResume; when onResume runs again, the previous instance's paging is reset
	 * through resumeData1 before it is replaced.
	 */
	private OldFragment old_fragment;
	private String[] CONTENT = new String[]{"实时","历史"};//标题数组
	/**
	 * Filled only in onResume, and MyFragmentAdapter.getItem indexes it, so it must be set before
	 * the pager asks for a page.
	 */
	private Fragment[] FRAGMENTCONTENT;//布局view 实现Fragment
	/**
	 * Static so the static nested fragments can assign them in initData and the list clicks,
	 * scroll loads and delete dialog can reach them.
	 */
	static OrderAdapter leftAdapter,rightAdapter;
	/**
	 * Page last reported by onPageSelected (0 current, 1 history); tab clicks also reach it
	 * through setCurrentItem. onResume uses it to restore the page after the adapter is rebuilt.
	 */
	private int pageFlag=0;
	/**
	 * Static, so it outlives this instance: false means the coming onResume is the first and there
	 * are no earlier fragments to reset.
	 */
	private static boolean isfirst=false;
	private static boolean isfirstNewWordLoadCurrent=false;
	private static boolean isfirstNewWordLoadOld=false;
	
	@Override
	protected void onDestroy() {
		// Static fields outlive the activity, so they are nulled here to drop the adapters built
		// for it.
		leftAdapter = null;
		rightAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_order_list);
		
		// These flags are static and would keep the values from an earlier instance, so a new
		// instance must reset them before its first onResume.
		isfirst = false;
		isfirstNewWordLoadCurrent = false;
		isfirstNewWordLoadOld = false;
		
		pager = (ViewPager)findViewById(R.id.pager);
		// With only two pages, a limit of 1 keeps both fragments alive while either is shown.
		pager.setOffscreenPageLimit(1);
		// This adapter is replaced in onResume, which also fills FRAGMENTCONTENT.
		MyFragmentAdapter adapter = new MyFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new MyPageChangeListener());
		
		leftTag = (FrameLayout) findViewById(R.id.order_list_tag_left);
		rightTag = (FrameLayout) findViewById(R.id.order_list_tag_right);
		leftTag.setOnClickListener(this);
		rightTag.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		leftTag.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_list_tag_left:
			// Acts only when the other tab is active, so tapping the active tab changes nothing;
			// onPageSelected then records the page in pageFlag.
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
		default:
			break;
		}
	}
	
	class MyFragmentAdapter extends FragmentPagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The count equals CONTENT.length, so position is 0 or 1 and the modulo returns it
			// unchanged.
			return FRAGMENTCONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length];
		}
	}
	
	class MyPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * 当滑到左侧或者右侧时设置tab状态
		 */
		@Override
		public void onPageSelected(int position) {
			// Keeps the tab frames matched to the page reached by a swipe, and stores the page for
			// onResume.
			switch (position) {
			case 0:
				pageFlag =0;
				leftTag.setSelected(true);
				rightTag.setSelected(false);
				break;

			case 1:
				pageFlag =1;
				leftTag.setSelected(false);
				rightTag.setSelected(true);
				break;

			default:
				break;
			}
		}
		
	}

	@Override
	public void onResume() {
		// On the first resume the fragment fields are still null, so the reset is skipped; on
		// later resumes the old fragments drop their rows and go back to page 1.
		if (isfirst) {
			currend_fragment.resumeData1();
			old_fragment.resumeData1();
		} 
		isfirst = true;
		currend_fragment = new CurrentFragment();
		old_fragment = new OldFragment();
		FRAGMENTCONTENT = new Fragment[]{currend_fragment,old_fragment};
		MyFragmentAdapter adapter = new MyFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Returns to history only when pageFlag is 1 and the pager already holds more than one
		// child view; in any other case page 0 and the left tab are shown. For example, coming
		// back from a detail screen opened on history, with both pages built, stays on page 1.
		if (pageFlag==1 && pager.getChildCount() > 1) {
			pager.setCurrentItem(1);
			leftTag.setSelected(false);
			rightTag.setSelected(true);
		} else {
			leftTag.setSelected(true);
			rightTag.setSelected(false);
			pager.setCurrentItem(0);
		}
		super.onResume();
	}
	
	// 实时运单
	@SuppressLint("ValidFragment")
	public static class CurrentFragment extends BaseFragment {
		/**
		 * The same list object is handed to leftAdapter, so rows added here are the rows the
		 * adapter shows.
		 */
		List<OrderListParserBean> list;
		private ListView listView;
		View mFooter;
		TextView tv_nodata;
		int pageSize = 10;
		/**
		 * Next page to request, starting at 1; it goes up only after a page has been parsed.
		 */
		int pageIndex = 1;
		/**
		 * True while the last response filled a whole page, meaning more rows may exist.
		 */
		boolean pageflag = true; 
		/**
		 * Set while a request is in flight, so scroll events cannot start a second one.
		 */
		boolean netWorking = false; 
		@Override
		public void onClick(View v) {
		}

		@Override
		protected void initView(final LayoutInflater inflater, final ViewGroup container) {
			contentView = inflater.inflate(R.layout.custom_listview, null);
			// Restarts paging whenever the view is built again.
			pageIndex = 1;
			//绑定控件
			listView = (ListView) contentView.findViewById(R.id.list_order);
			tv_nodata = (TextView) contentView.findViewById(R.id.empty_data);
			listView.setEmptyView(tv_nodata);
			// Stays blank until a load returns no rows, so the empty message does not show before
			// data arrives.
			tv_nodata.setText("");
			mFooter = getActivity().getLayoutInflater().inflate(R.layout.listview_flash_foot, null);
			listView.addFooterView(mFooter);
			// Added once and hidden; getDataFromCould shows it while a later page loads and hides
			// it after a successful parse.
			mFooter.setVisibility(View.GONE);
		}

		@Override
		protected void initData(LayoutInflater inflater) {
			list = new ArrayList<OrderListParserBean>();
			leftAdapter = new OrderAdapter(getActivity(), list);
			listView.setAdapter(leftAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Passes the tapped row's id and state to the detail screen.
					CurrentFragment.this.startActivity(
							new Intent(CurrentFragment.this.getActivity(), OrderDetailNewActivity.class)
							.putExtra("KEY_ID", leftAdapter.getItem(position).getId())
							.putExtra("state", leftAdapter.getItem(position).getState())
					);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
				@Override
				public void onScrollStateChanged(AbsListView v, int state) {
					switch (state) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// getCount includes the footer, so with 10 rows the count is 11 and
						// resting on position 10 asks for page 2, but only if the last page was
						// full and no request is running.
						if (v.getLastVisiblePosition() == v.getCount() - 1 && pageflag && !netWorking) {
							getDataFromCould(true);
						}
						break;
					}
				}
			});
			// 加载网络数据
			getDataFromCould(false);
		}
		
		/**
		 * Clears the rows and reloads from page 1; the inSilence flag passed on depends on whether
		 * the fragment is attached.
		 */
		public void resumeData() {
			pageIndex = 1;
			if (list!=null) {
				list.clear();
			}
			if (isAdded()) {
				getDataFromCould(false);
			} else {
				getDataFromCould(true);
			}
		}
		
		/**
		 * Resets the paging state without starting a request.
		 */
		public void resumeData1() {
			pageIndex = 1;
			if (list!=null) {
				list.clear();
			}
		}
		
		@Override
		public void doWhenActive() {
		}
		
		/** 从云服务器加载数据 本地保存一份轻量数据 有网优先网络数据 无网有轻量数据则加载本地数据 */
		final void getDataFromCould(final boolean inSilence) {
			try {
				// The footer appears only when rows are already shown, that is, while a later page
				// loads.
				if (list != null && list.size() != 0) {
					mFooter.setVisibility(View.VISIBLE);
				}
				// Set before the request so that the scroll listener waits for it to finish.
				netWorking = true;
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("page", pageIndex);
				map.put("size", pageSize);
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("shipper/waybill");
				bean.setNeedEncrypting(false);
				bean.setHttpType(2);
				new ServerDataManager(getActivity(), getResources().getString(R.string.host_url), new ProgressDialogListener() {
					
					@Override
					public void show(String msg) {
						showProgressDialog();
					}
					
					@Override
					public void dismiss() {
						dismissProgressDialog();
					}
				},new NetConnectListener(getActivity()) {
					
					@Override
					public void onSuccess() {
						//Do nothing
					}

					@Override
					public void onFailure() {
						dismissProgressDialog();
						// The failed page is asked for again on the next scroll to the end.
						netWorking = false;
						try {
							// Holds the page-1 JSON saved after the last successful first load of
							// this tab.
							String strJson = Utility.getStringFromLightDB(context, "SP_ORDER_MAIN_CURRENT");
							if (list.size() == 0 && Utility.isNotNull(strJson)) {
								JSONArray ja = new JSONArray(strJson);
								for (int i = 0; i < ja.length(); i++) {
									// Cached rows stand in only for an empty list (resumeData and
									// resumeData1 clear it first): a failed later page, or page 1
									// failing again, leaves the rows as they are.
									list.add(new Gson().fromJson(ja.getJSONObject(i).toString(), OrderListParserBean.class));
								}
								leftAdapter.setList(list);
								leftAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}).getDataFromServerHttpGet(bean, new DataCallback<BaseParserBean>() {
					@Override
					public void processData(int statusCode, BaseParserBean parserObject, String strJson) {
						// Cleared first, so that every outcome lets scroll loads run again.
						netWorking = false;
						try {
							if (statusCode == 200) {
								if (Utility.isNotNull(strJson)) {
									// The body must be a JSON array of orders; anything else
									// throws, is caught below, and leaves pageIndex unchanged, so
									// the same page is asked for again.
									JSONArray ja = new JSONArray(strJson);
									// Page 1 replaces the cached page that a failed load left shown.
									if (pageIndex == 1)
										list.clear();
									for (int i = 0; i < ja.length(); i++) {
										list.add(new Gson().fromJson(ja.getJSONObject(i).toString(),
												OrderListParserBean.class));
									}
									// A full page of 10 keeps paging on; for example, 7 rows set
									// pageflag to false and stop further scroll loads.
									if (ja != null && ja.length() == pageSize) {
										pageflag = true;
									} else {
										pageflag = false;
									}
									// Only the first page is cached, since it is what the failure
									// path shows in an empty list.
									if (pageIndex == 1) {
										Utility.saveStringToLightDB(getActivity(), "SP_ORDER_MAIN_CURRENT", strJson);
									}
									pageIndex++;
									mFooter.setVisibility(View.GONE);
									leftAdapter.setList(list);
									leftAdapter.notifyDataSetChanged();
									// The empty message is set only when no rows exist after the
									// load.
									if (list == null || list.size() == 0) {
										tv_nodata.setText("您还没有实时订单");
									}
								} else {
									showToastShort("获取订单失败");
								}
							} else {
								// The general toast appears only when Utility.judgeStatusCode
								// returns false for this status.
								if (!Utility.judgeStatusCode(getActivity(), statusCode, strJson)) {
									showToastShort("获取订单失败");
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
		
	}
	
	// 历史运单
	@SuppressLint("ValidFragment")
	public static class OldFragment extends BaseFragment {
		List<OrderListParserBean> list;
		private ListView listView;
		View mFooter;
		TextView tv_nodata;
		int pageSize = 10;
		int pageIndex = 1;
		boolean pageflag = true; 
		boolean netWorking = false;
		
		@Override
		public void onClick(View v) {
		}

		@Override
		protected void initView(final LayoutInflater inflater, final ViewGroup container) {
			contentView = inflater.inflate(R.layout.custom_listview, null);
			pageIndex = 1;
			//绑定控件
			listView = (ListView) contentView.findViewById(R.id.list_order);
			tv_nodata = (TextView) contentView.findViewById(R.id.empty_data);
			listView.setEmptyView(tv_nodata);
			tv_nodata.setText("");
			mFooter = getActivity().getLayoutInflater().inflate(R.layout.listview_flash_foot, null);
			listView.addFooterView(mFooter);
			mFooter.setVisibility(View.GONE);
		}

		@Override
		protected void initData(LayoutInflater inflater) {
			list = new ArrayList<OrderListParserBean>();
			// The handler is given to this adapter; messages with what 2 carry a row position in
			// arg1 and open the delete dialog.
			rightAdapter = new OrderAdapter(getActivity(), list, handler);
			listView.setAdapter(rightAdapter);
			
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only the id is passed; unlike the current tab, no state is sent.
					OldFragment.this.startActivity(
							new Intent(OldFragment.this.getActivity(), OrderDetailNewActivity.class)
							.putExtra("KEY_ID", rightAdapter.getItem(position).getId())
					);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
				@Override
				public void onScrollStateChanged(AbsListView v, int state) {
					switch (state) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						if (v.getLastVisiblePosition() == v.getCount() - 1 && pageflag && !netWorking) {
							getDataFromCould(true);
						}
						break;
					}
				}
			});
			// 加载网络数据
			getDataFromCould(true);
		}
		
		@Override
		public void doWhenActive() {
		}
		
		public void resumeData() {
			pageIndex = 1;
			if (list!=null) {
				list.clear();
			}
			if (isAdded()) {
				getDataFromCould(false);
			} else {
				getDataFromCould(true);
			}
		}
		
		public void resumeData1() {
			pageIndex = 1;
			if (list!=null) {
				list.clear();
			}
		}
		
		/** 从云服务器加载数据 本地保存一份轻量数据 有网优先网络数据 无网有轻量数据则加载本地数据*/
		final void getDataFromCould(final boolean inSilence) {
			try {
				if (list != null && list.size() != 0) {
					mFooter.setVisibility(View.VISIBLE);
				}
				netWorking = true;
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("page", pageIndex);
				map.put("size", pageSize);
				// The "closed" state is what sets this request apart from the current tab's
				// request to the same path.
				map.put("state", "closed");
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("shipper/waybill");
				bean.setNeedEncrypting(false);
				bean.setHttpType(2);
				new ServerDataManager(getActivity(), getResources().getString(R.string.host_url), new ProgressDialogListener() {
					
					@Override
					public void show(String msg) {
						showProgressDialog();
					}
					
					@Override
					public void dismiss() {
						dismissProgressDialog();
					}
				},new NetConnectListener(getActivity()) {
					
					@Override
					public void onSuccess() {
						//Do nothing
					}

					@Override
					public void onFailure() {
						// Same rule as the current tab: cached rows fill only an empty list, read
						// here from the history key.
						netWorking = false;
						try {
							String strJson = Utility.getStringFromLightDB(context, "SP_ORDER_MAIN_OLD");
							if (list.size() == 0 && Utility.isNotNull(strJson)) {
								JSONArray ja = new JSONArray(strJson);
								for (int i = 0; i < ja.length(); i++) {
									list.add(new Gson().fromJson(ja.getJSONObject(i).toString(), OrderListParserBean.class));
								}
								rightAdapter.setList(list);
								rightAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}).getDataFromServerHttpGet(bean, new DataCallback<BaseParserBean>() {
					@Override
					public void processData(int statusCode, BaseParserBean parserObject, String strJson) {
						netWorking = false;
						try {
							if (statusCode == 200) {
								if (Utility.isNotNull(strJson)) {
									JSONArray ja = new JSONArray(strJson);
									// Page 1 replaces the cached page that a failed load left shown.
									if (pageIndex == 1)
										list.clear();
									for (int i = 0; i < ja.length(); i++) {
										list.add(new Gson().fromJson(ja.getJSONObject(i).toString(),
												OrderListParserBean.class));
									}
									if (ja != null && ja.length() == pageSize) {
										pageflag = true;
									} else {
										pageflag = false;
									}
									if (pageIndex == 1) {
										// The history page 1 is cached under its own key, apart
										// from the current tab.
										Utility.saveStringToLightDB(getActivity(), "SP_ORDER_MAIN_OLD", strJson);
									}
									pageIndex++;
									mFooter.setVisibility(View.GONE);
									rightAdapter.setList(list);
									rightAdapter.notifyDataSetChanged();
									if (list == null || list.size() == 0) {
										tv_nodata.setText("您还没有历史订单");
									}
								} else {
									showToastShort("获取订单失败");
								}
							} else {
								if (!Utility.judgeStatusCode(getActivity(), statusCode, strJson)) {
									showToastShort("获取订单失败");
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
		
		//当前显示的删除确认对话框
		AlertDialog currentDialog;
		/** 删除服务器上的订单，成功后重新加载列表 */
		final void deleteData(String id) {
			try {
				RequestBean bean = new RequestBean();
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("id", id);
				bean.setRequestDataMap(map);
				bean.setContext(getActivity());
				bean.setRequestUrl("shipper/waybill");
				bean.setParseClass(OrderDetailParserBean.class);
				bean.setNeedEncrypting(false);
				bean.setHttpType(0);
				serverDataManager.getDataFromServerHttpDelete(bean, new DataCallback<OrderDetailParserBean>() {
					@Override
					public void processData(int statusCode, OrderDetailParserBean parserObject, String json) {
						if (statusCode == 200) {
							showToastShort("删除成功");
							resumeData();
						} else {
							if (!Utility.judgeStatusCode(getActivity(), statusCode, json)) {
								showToastShort("删除失败");
							}
						}
					}
				},false);
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					// The position is kept final for the dialog button, which reads the row's id
					// again when it is clicked.
					final int position = msg.arg1;
					// The dialog text joins the row's origin and destination from
					// Utility.getFromToStr with a question suffix.
					String info = Utility.getFromToStr(getActivity(),
										rightAdapter.getItem(position).getFromAreaCode(), 
										rightAdapter.getItem(position).getToAreaCode(), false)+"的订单";
					currentDialog = new AlertDialog.Builder(getActivity()).setTitle("提示")
							.setMessage("确定要删除"+info+"吗？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteData(rightAdapter.getItem(position).getId());
								}
							})
							.setNegativeButton("取消", null).show();
					break;
				}
			}
		};
	}

}
