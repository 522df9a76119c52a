/*
 * Lists entries from the favor/driver/invitation path in a pull-to-refresh list titled for ones
 * under review, and lets rejected entries be deleted. getCar fetches one page into list_shenhe,
 * the list the adapter shares; pulling down resets to page 1 and clears the list, and reaching the
 * last row loads the next page while more remain and no request is running. onResume starts a
 * refresh when a password is saved, otherwise shows the login page. Delete and edit requests
 * arrive as messages on handler, which is passed to the adapter, and both end by finishing this
 * screen.
 */
package com.lornera.wuliubao.view.activity;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.FavoriteCarUnAdapter;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCarAuditingActivity extends BaseActivity {

	/**
	 * Message codes handled by handler: edit_code finishes the screen, del_code deletes the entry
	 * whose id is in the message data.
	 */
	public static final int edit_code = 0x15;
	public static final int del_code = 0X0B;
	private PullToRefreshListView mPullRefreshListView;
	private List<FavoriteCarParserBean> list_shenhe;
	private FavoriteCarUnAdapter adapter;
	private TextView tv_nodata;
	/**
	 * Page size sent with each request; a reply with exactly this many items sets pageflag so
	 * another page may be requested.
	 */
	private int pageSize = 1000;
	private int pageIndex = 1;
	private boolean pageflag = true;
	/**
	 * Set while getCar's request is outstanding so reaching the last item does not start a second
	 * load.
	 */
	private boolean netWorking = false;
	/**
	 * The action row currently shown for a rejected entry; only one is visible at a time.
	 */
	private LinearLayout pre_lay;

	@Override
	protected void initView() {
		setContentView(R.layout.mycar_auditing_pull_listview_page);
		list_shenhe = new ArrayList<FavoriteCarParserBean>();
		pageIndex = 1;
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// 下拉刷新、上拉加载
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting the page and clearing the list before getCar makes the reply replace
				// the old rows instead of adding to them.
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
						if (pageflag && !netWorking) {
							getCar(true);
						}
					}
				});
		listView = mPullRefreshListView.getRefreshableView();
		tv_nodata = (TextView) findViewById(R.id.empty_data);
		listView.setEmptyView(tv_nodata);
		tv_nodata.setText("");
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("审核中车队");
		// This new list replaces the one made in initView and is the instance the adapter and
		// getCar share.
		list_shenhe = new ArrayList<FavoriteCarParserBean>();
		adapter = new FavoriteCarUnAdapter(this, list_shenhe, handler, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long pos_long) {
				// Only rejected entries react: the tapped row's action row is shown and the
				// previously shown one is hidden. The position is offset by the header count to
				// index list_shenhe.
				if (list_shenhe != null
						&& "reject"
								.equals(list_shenhe.get(
										(position - listView
												.getHeaderViewsCount()))
										.getState())) {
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
	}

	@Override
	protected void onResume() {
		// Starts the list's refresh without scrolling, which reloads from page 1 through the
		// onRefresh listener set in initView.
		if (Utility.isNotNull(Utility.getStringFromLightDB(this,
				"SP_MAIN_PASSWORD"))) {
			mPullRefreshListView.setRefreshing(false);
		} else {
			Utility.showLoginPage(this);
		}
		super.onResume();
	}

	@Override
	public void onClick(View arg0) {
	}

	public void getCar(boolean isSlient) {
		try {
			tv_nodata.setText("");
			netWorking = true;
			RequestBean requestBean = new RequestBean();
			LinkedHashMap<String, Object> requestData = new LinkedHashMap<String, Object>();
			requestData.put("page", pageIndex);
			requestData.put("size", pageSize);
			requestBean.setRequestDataMap(requestData);
			requestBean.setContext(this);
			requestBean.setRequestUrl("favor/driver/invitation");
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(requestBean, new DataCallback<BaseParserBean>() {
				@Override
				public void processData(int statusCode, BaseParserBean parserObject, String json)
				{
					// These run before parsing so a failed or unparsable reply still ends the
					// refresh indicator and allows the next load.
					netWorking = false;
					mPullRefreshListView.onRefreshComplete();
					try
					{
						if (statusCode == 200)
						{
							// The body is read as a JSON array; each element is converted to
							// FavoriteCarParserBean with Gson and appended. For example 1000 items
							// set pageflag true and advance pageIndex to 2, while 300 items set it
							// false so scrolling loads no more.
							if (Utility.isNotNull(json))
							{
								JSONArray ja = new JSONArray(json);
								if (ja != null && ja.length() > 0)
								{
									for (int i = 0; i < ja.length(); i++)
									{
										JSONObject jo = ja.getJSONObject(i);
										FavoriteCarParserBean itemBean = new Gson().fromJson(jo.toString(), FavoriteCarParserBean.class);
										list_shenhe.add(itemBean);
									}
								}
								if (ja != null && ja.length() == pageSize) {
									pageflag = true;
								} else {
									pageflag = false;
								}
								pageIndex++;
								adapter.setList(list_shenhe);
								adapter.notifyDataSetChanged();
							}
							// The empty message is set only after a 200 reply leaves the list
							// empty; getCar clears it at the start of each request.
							if (list_shenhe == null || list_shenhe.size() == 0) {
								tv_nodata.setText("没有审核中的车辆");
							}
						}
						else
						{
							if (!Utility.judgeStatusCode(MyCarAuditingActivity.this, statusCode, json))
							{
								showToastShort("没有审核中的车辆信息失败");
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, isSlient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a DELETE for the entry with the given id to the same path getCar reads. On 200 it
	 * clears pre_lay and finishes the screen rather than reloading the list.
	 */
	public void deleteCar(String id) {
        try
        {
            RequestBean requestBean = new RequestBean();
            LinkedHashMap<String, Object> requestData = new LinkedHashMap<String, Object>();
            requestData.put("id", id);
            requestBean.setRequestDataMap(requestData);
            requestBean.setContext(this);
            requestBean.setRequestUrl("favor/driver/invitation");
            requestBean.setNeedEncrypting(false);
            requestBean.setHttpType(1);
            serverDataManager.getDataFromServerHttpDelete(requestBean, new DataCallback<BaseParserBean>()
            {
                @Override
                public void processData(int statusCode, BaseParserBean parserObject, String json)
                {
                    try
                    {
                        if (statusCode == 200)
                        {
                            pre_lay = null;
                            showToastShort("删除熟车成功！");
                            finish();
                        }
                        else
                        {
                            if (!Utility.judgeStatusCode(MyCarAuditingActivity.this, statusCode, json))
                            {
                                showToastShort("删除熟车失败");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LogTool.e(json, e);
                    }
                }
            }, false);
        }
        catch (Exception e)
        {
            LogTool.e(TAG, e);
        }
	}
	Handler handler = new Handler() {
		// del_code is ignored unless the message data holds an "id" key.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case del_code:
				if (msg.getData() != null
						&& msg.getData().containsKey("id")) {
					String id = msg.getData().getString("id");
					deleteCar(id);
				}
				break;
			case edit_code:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
