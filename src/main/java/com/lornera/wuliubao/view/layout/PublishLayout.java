/*
 * Runs the home screen panel: a map with the user's position and nearby trucks, a publish button,
 * and a slide-out list of underway waybills. The constructor binds the views, then builds the
 * MapView, registers a location broadcast receiver and centres on the cached location. When the
 * map stops moving, the visible rectangle is queried and the truck markers are redrawn from
 * nearbyList. Tapping a truck marker fetches its details, and tapping a waybill chains an
 * order-detail request into a location request that opens CarLocationActivity. The host must
 * forward onResume, onPause and onDestroy so the map and receiver follow the activity lifecycle.
 */
package com.lornera.wuliubao.view.layout;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.MapHelper;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;
import com.lornera.wuliubao.domain.OrderListParserBean;
import com.lornera.wuliubao.domain.RectPointParserBean;
import com.lornera.wuliubao.domain.TrackInfoParserBean;
import com.lornera.wuliubao.view.activity.CarLocationActivity;
import com.lornera.wuliubao.view.activity.CheckIdcardActivity;
import com.lornera.wuliubao.view.activity.MainActivity;
import com.lornera.wuliubao.view.activity.ProductInfoActivity;
import com.lornera.wuliubao.view.activity.TeamActivity;
import com.lornera.wuliubao.view.custom.CustomDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class PublishLayout extends MapHelper implements View.OnClickListener {

	/**
	 * Log tag for every Log and LogTool call in this class; it takes MainActivity's simple name.
	 */
	private final String TAG = MainActivity.class.getSimpleName();
	private InfoWindow mInfoWindow;
	/**
	 * Truck points behind the map markers. The getNearby and getRect callbacks replace the whole
	 * list, and setNearby reads it. Each location is stored after gg2bd conversion as [latitude,
	 * longitude].
	 */
	private List<RectPointParserBean> nearbyList = new ArrayList<RectPointParserBean>();
	private View contentView;
	private Button btn;
	private ImageView img_handler;
	private LinearLayout right_data;
	private LinearLayout right_lay;
	private ListView list_order;
	private ProgressBar progress;
	private TextView listorder_empty_data;
	/**
	 * Screen width in pixels, set in initView and used only to size the side panel.
	 */
	private int width = 0;
	/**
	 * Waybills behind adapterOrder. getData() clears and refills it, and the list click handler
	 * indexes it by row position.
	 */
	private List<OrderListParserBean> list = new ArrayList<OrderListParserBean>();
	/**
	 * Held so onClick can dismiss a dialog when one of its buttons is pressed. Both the publish
	 * tap and the handler tap assign dialog_renzhen when approval is null.
	 */
	Dialog dialog_publish, dialog_renzhen;

	// 地图参数
	private LinearLayout contentLayout;
	/**
	 * The last tapped marker that carried both KEY_TYPE and KEY_ID. getInfo's callback compares
	 * its extras with the requested pair before showing a popup.
	 */
	private Marker currentMarker;

	/**
	 * initView must run before initData, because initData adds the MapView to the contentLayout
	 * that initView looks up.
	 */
	public PublishLayout(MainActivity activity) {
		super(activity);
		initView();
		initData();
	}

	/**
	 * 初始化界面控件
	 */
	protected void initView() {
		// Every lookup goes through contentView, the home_publish_layout already inflated in the
		// activity, so the panel's own views are never inflated here.
		contentView = activity.findViewById(R.id.home_publish_layout);
		contentLayout = (LinearLayout) contentView
				.findViewById(R.id.publish_content_layout);
		btn = (Button) contentView.findViewById(R.id.publish_btn);
		right_data = (LinearLayout) contentView
				.findViewById(R.id.right_data);
		right_lay = (LinearLayout) contentView
				.findViewById(R.id.right_data_lay);
		img_handler = (ImageView) contentView
				.findViewById(R.id.handler_btn);
		list_order = (ListView) contentView.findViewById(R.id.listorder_list);
		listorder_empty_data = (TextView) contentView.findViewById(R.id.listorder_empty_data);
		progress = (ProgressBar) contentView.findViewById(R.id.progress);

		// The publish button and the handler image share this class as listener; onClick tells
		// them apart by view id.
		btn.setOnClickListener(this);

		// The empty view starts with blank text, so no message appears before the first load. Only
		// getData() sets the message, after a successful response with zero waybills.
		list_order.setEmptyView(listorder_empty_data);
		listorder_empty_data.setText("");
		// adapterOrder is a field initializer. It runs after super() returns and before this
		// constructor calls initView, so it is already set here.
		list_order.setAdapter(adapterOrder);
		list_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						
						// The row position indexes list directly, matching adapterOrder.getItem.
						// The waybill id starts the detail-then-location request chain in
						// getData(String).
						getData(list.get(position).getId());
					}
				});

		img_handler.setOnClickListener(this);

		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) right_data
				.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();

		// The panel gets 60% of the screen width, cast down to int. For example, a 1080 px wide
		// screen gives a 648 px panel.
		width = activity.getResources().getDisplayMetrics().widthPixels;
		lParams.width = (int) (width * 0.6);
		right_data.setLayoutParams(lParams);
	}

	/**
	 * 初始化整个界面数据
	 */
	protected void initData() {
		// Registered before the map is built. onDestroy unregisters the same receiver instance.
		registerBroadcastReceiver();
		BaiduMapOptions mapOptions = new BaiduMapOptions();
		mapOptions.scaleControlEnabled(false);
		mapOptions.zoomControlsEnabled(false);
		// The map is created in code with its scale and zoom controls off, then stretched to fill
		// contentLayout.
		mMapView = new MapView(activity, mapOptions);
		contentLayout.addView(mMapView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Inherited map setup runs before the listeners below are attached to mBaiduMap.
		initMapView();
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {

			}

			// Screen y grows downward, so (0, height) is the bottom-left corner and (width, 0) is
			// the top-right. Note that getRect takes north-east first and south-west second.
			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				// 取屏幕左下角和右上角对应的经纬度，转换后查询该区域内的点
				LatLng sw = mBaiduMap
						.getProjection()
						.fromScreenLocation(new Point(0, mMapView.getHeight()));
				LatLng ne = mBaiduMap
						.getProjection()
						.fromScreenLocation(new Point(mMapView.getWidth(), 0));
				// Both corners go through bd2gg before the query, and getRect converts the
				// returned points back with gg2bd, so the markers line up with this map.
				getRect(LocationUtil.bd2gg(ne), LocationUtil.bd2gg(sw));
			}

			@Override
			public void onMapStatusChange(MapStatus arg0) {

			}
		});
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Only markers built by setNearby are known here to carry this Bundle. A marker
				// missing extras, a type or an id just closes any open info window.
				if (marker.getExtraInfo() != null) {
					String type = marker.getExtraInfo().getString(
							"KEY_TYPE");
					String id = marker.getExtraInfo()
							.getString("KEY_ID");
					if (Utility.isNotNull(type) && Utility.isNotNull(id)) {
						// Saved before the request starts, so a response can be matched against
						// the marker tapped most recently.
						currentMarker = marker;
						getInfo(type, id);
					} else {
						mBaiduMap.hideInfoWindow();
					}
				} else {
					mBaiduMap.hideInfoWindow();
				}
				return false;
			}
		});
		// A tap on empty map or on a POI closes the truck info window.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				mBaiduMap.hideInfoWindow();
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();
			}
		});
		// Runs once at startup. The broadcast receiver repeats it whenever the location action
		// arrives.
		setLoc();
	}

	@Override
	public void onClick(View v) {
		// btn_select_common, btn_select_dingxiang and btn_go are dialog buttons that use this
		// class as their listener, as RenzhenDialog(this) shows. publish_btn and handler_btn are
		// panel views.
		switch (v.getId()) {
		case R.id.btn_select_common:
			activity.startActivity(new Intent(activity,
					ProductInfoActivity.class));
			if(dialog_publish!=null && dialog_publish.isShowing())
				dialog_publish.dismiss();
			break;

		case R.id.btn_select_dingxiang:
			// The result returns to the activity's onActivityResult under request code 101.
			activity.startActivityForResult(new Intent(activity,
					TeamActivity.class), 101);
			if(dialog_publish!=null && dialog_publish.isShowing())
				dialog_publish.dismiss();
			break;
			
		case R.id.btn_go:
			// btn_go acts only while the dialog is showing, so a tap arriving after dismissal does
			// nothing.
			if(dialog_renzhen!=null && dialog_renzhen.isShowing()){
				activity.startActivity(new Intent(activity,
						CheckIdcardActivity.class));
				dialog_renzhen.dismiss();
			}
			break;

		case R.id.publish_btn:
			
			// getApproved() has three states. Null opens the verification dialog, false shows the
			// under-review toast, and true continues. Without account info cached yet nothing happens.
			if (Utility.getAccountInfo(activity)==null){
				return;
			}else if (Utility.getAccountInfo(activity).getApproved()==null){
				// A null approval opens the dialog and keeps a reference to it, so btn_go can
				// later dismiss it.
				CustomDialog d = new CustomDialog(activity);
				dialog_renzhen = d.RenzhenDialog(this);
			}else{
				if(Utility.getAccountInfo(activity).getApproved())	{
					mBaiduMap.hideInfoWindow();
					activity.startActivity(new Intent(activity,
							ProductInfoActivity.class));
				}else
					Toast.makeText(activity, "您的信息正在审核中...", Toast.LENGTH_SHORT).show();
				
			}
			
			break;

		case R.id.handler_btn:
			
			// The same three-way approval gate as publish_btn guards the order list.
			if (Utility.getAccountInfo(activity)==null){
				return;
			}else if (Utility.getAccountInfo(activity).getApproved()==null){
				CustomDialog d = new CustomDialog(activity);
				dialog_renzhen = d.RenzhenDialog(this);	
			}else{
				if(Utility.getAccountInfo(activity).getApproved())	{
					if (right_lay == null)
						return;
					if (right_data == null)
						return;
					// The handler toggles the panel. A shown panel is hidden with the closed icon.
					// Otherwise the progress spinner starts and the list loads, and getData()
					// makes the panel visible only after a non-empty successful response.
					if (right_data.isShown()) {
						right_data.setVisibility(View.GONE);
						img_handler.setImageResource(R.drawable.icon_mainpage_btn1);
					} else {
						img_handler
								.setImageResource(R.drawable.icon_mainpage_2_btn);
						progress.setVisibility(View.VISIBLE);
						// Clearing the listener blocks repeat taps while loading. getData()'s
						// callback re-attaches it as the first step, whatever the status code.
						img_handler.setOnClickListener(null);
						getData();
					}
				}else
					Toast.makeText(activity, "您的信息正在审核中...", Toast.LENGTH_SHORT).show();
				
			}
			
			break;
		}
	}

	/**
	 * 显示到前台
	 */
	public void showView() {
		// Only the root's visibility changes; the map keeps running until onPause is forwarded.
		contentView.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏到后台
	 */
	public void hideView() {
		contentView.setVisibility(View.GONE);
	}

	/**
	 * Builds a fresh popup view each time and anchors it at the marker's position. Tapping the
	 * window closes it.
	 */
	private void showPop(final Marker marker, TrackInfoParserBean parserObject) {
		LatLng pt = marker.getPosition();
		View view = LayoutInflater.from(activity).inflate(
				R.layout.car_pop_layout, null);
		TextView numTV = (TextView) view.findViewById(R.id.car_pop_num);
		TextView typeTV = (TextView) view.findViewById(R.id.car_pop_type);
		TextView lengthTV = (TextView) view.findViewById(R.id.car_pop_length);
		numTV.setText(parserObject.getPlateNumber());
		// Known model codes map to labels. For example, "van" shows 箱式 and an unlisted value such
		// as "tanker" shows 其他. A null or empty model leaves the type row as the layout defines
		// it.
		if(Utility.isNotNull(parserObject.getModel())){
			String model;
			if(parserObject.getModel().equals("high_sided")){//高栏
				model = "高栏";
			}else if(parserObject.getModel().equals("flatbed")){//平板
				model = "平板";
			}else if(parserObject.getModel().equals("van")){//箱式
				model = "箱式";
			}else{
				model = "其他";
			}
			typeTV.setText("车型：" + model);
		}
		// The length row is filled only when a length is present, and the value is shown as
		// received.
		if(Utility.isNotNull(parserObject.getLength())){
			lengthTV.setText("车长：" + parserObject.getLength());
		}
		InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick() {
				mBaiduMap.hideInfoWindow();
			}
		};
		mInfoWindow = new InfoWindow(view, pt, listener);
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	// 获取附近的点
	private void getNearby(double lat, double lng) {
		// Asks the server for up to 100 trucks within radius 5 of the given point. The centre is
		// converted with bd2gg first, and the returned points are converted back with gg2bd.
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			LatLng ggLL = LocationUtil.bd2gg(lat, lng);
			map.put("lat", ggLL.latitude);
			map.put("lng", ggLL.longitude);
			map.put("radius", 5);
			map.put("maxCount", 100);
			bean.setRequestDataMap(map);
			bean.setContext(activity);
			bean.setRequestUrl("track/nearby");
			bean.setNeedEncrypting(false);
			bean.setDoGZip(true);
			bean.setHttpType(3);
			activity.serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
							try {
								if (statusCode == 200) {
									if (Utility.isNotNull(json)) {
										// The list is cleared only once a 200 response with a
										// non-empty body arrives, so a failed request leaves the
										// previous markers in place.
										nearbyList.clear();
										JSONArray ja = new JSONArray(json);
										for (int i = 0; i < ja.length(); i++) {
											// Each array element is parsed on its own through its
											// JSON text. An exception stops the loop before
											// setNearby runs, so the markers are not redrawn and
											// the catch logs the body.
											RectPointParserBean bean = new Gson()
													.fromJson(
															ja.getJSONObject(i)
																	.toString(),
															RectPointParserBean.class);
											LatLng bdLL = LocationUtil
													.gg2bd(bean.getLocation()[0],
															bean.getLocation()[1]);
											bean.setLocation(new double[] {
													bdLL.latitude,
													bdLL.longitude });
											nearbyList.add(bean);
										}
										setNearby();
									}
								} else {
									// Status codes other than 200 go to Utility.judgeStatusCode,
									// and no markers change.
									Utility.judgeStatusCode(activity,
											statusCode, json);
								}
							} catch (Exception e) {
								LogTool.e(json, e);
							}
						}
					}, true);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Sends the two corners as JSON objects under northEast and southWest, with the point cap of
	 * 100 in the query string.
	 */
	private void getRect(LatLng ne, LatLng sw) {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			JSONObject jo1 = new JSONObject();
			jo1.put("lng", ne.longitude);
			jo1.put("lat", ne.latitude);
			JSONObject jo2 = new JSONObject();
			jo2.put("lng", sw.longitude);
			jo2.put("lat", sw.latitude);
			map.put("northEast", jo1);
			map.put("southWest", jo2);
			bean.setRequestDataMap(map);
			bean.setContext(activity);
			bean.setRequestUrl("track/inRectangle?maxCount=100");
			bean.setNeedEncrypting(false);
			bean.setDoGZip(true);
			bean.setHttpType(3);
			activity.serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
							try {
								if (Utility.isNotNull(json)) {
									// The result replaces nearbyList, so the markers show only
									// trucks in the latest visible rectangle.
									nearbyList.clear();
									JSONArray ja = new JSONArray(json);
									for (int i = 0; i < ja.length(); i++) {
										RectPointParserBean bean = new Gson()
												.fromJson(
														ja.getJSONObject(i)
																.toString(),
														RectPointParserBean.class);
										LatLng bdLL = LocationUtil.gg2bd(
												bean.getLocation()[0],
												bean.getLocation()[1]);
										bean.setLocation(new double[] {
												bdLL.latitude, bdLL.longitude });
										nearbyList.add(bean);
									}
									setNearby();
								}
							} catch (Exception e) {
								LogTool.e(json, e);
							}
						}
					}, true);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Fetches truck details by marker type and id, parsed into TrackInfoParserBean. For example,
	 * if truck A and then truck B are tapped before A's reply returns, A's reply no longer matches
	 * currentMarker's extras and is dropped.
	 */
	private void getInfo(final String type, final String id) {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("type", type);
			map.put("id", id);
			bean.setRequestDataMap(map);
			bean.setContext(activity);
			bean.setRequestUrl("track");
			bean.setParseClass(TrackInfoParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			activity.serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<TrackInfoParserBean>() {

						@Override
						public void processData(int statusCode,
								TrackInfoParserBean parserObject, String json) {
							try {
								if (statusCode == 200) {
									if (parserObject != null
											&& currentMarker != null 
											&& currentMarker
													.getExtraInfo()
													.getString(
															"KEY_TYPE")
													.equals(type)
											&& currentMarker
													.getExtraInfo()
													.getString("KEY_ID")
													.equals(id)) {
										showPop(currentMarker, parserObject);
									}
								} else {
									// The generic failure toast shows only when judgeStatusCode
									// returns false.
									if (!Utility.judgeStatusCode(activity,
											statusCode, json)) {
										activity.showToastShort("获取货车信息失败");
									}
								}

							} catch (Exception e) {
								LogTool.e(json, e);
							}
						}
					}, true);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {

				imageView = new ImageView(activity);
				imageView.setLayoutParams(new AbsListView.LayoutParams(50, 50));
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(R.drawable.aboutus);
			return imageView;
		}

	}

	MyAdapter myAdapter = new MyAdapter();
	/**
	 * Created as a field so it exists before initView attaches it to list_order.
	 */
	MyAdapterOrder adapterOrder = new MyAdapterOrder();

	/**
	 * Binds each waybill to an order_mainpage_item row, reusing convertView when one is given. The
	 * child views are looked up on every bind, and the fields hold only the last row bound.
	 */
	class MyAdapterOrder extends BaseAdapter {
		TextView tv_time, tv_name, tv_name1;
		ImageView img_to_flag;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(activity).inflate(
						R.layout.order_mainpage_item, null);

			tv_time = (TextView) view.findViewById(R.id.tv_order_date);
			tv_name = (TextView) view.findViewById(R.id.tv_order_details);
			tv_name1 = (TextView) view.findViewById(R.id.tv_order_details2);
			img_to_flag = (ImageView) view.findViewById(R.id.img_to_flag);
			OrderListParserBean bean = list.get(position);

			// bean.getTime() is handed to Date(long), so it is read as epoch milliseconds and
			// formatted with ComParams.sdf.
			tv_time.setText(ComParams.sdf.format(new Date(bean.getTime())));
			// Area codes for both ends are resolved to city names through Utility.getCity.
			tv_name.setText(Utility.getCity(activity, bean.getFromAreaCode()));
			tv_name1.setText(Utility.getCity(activity, bean.getToAreaCode()));

			// These views are set visible on every bind, so a recycled row shows all three
			// regardless of its earlier state.
			tv_name1.setVisibility(View.VISIBLE);
			tv_name.setVisibility(View.VISIBLE);
			img_to_flag.setVisibility(View.VISIBLE);

			return view;
		}

	}

	/**
	 * Reacts only to the action added in registerBroadcastReceiver. It re-centres the map and
	 * refetches nearby trucks, and any exception is logged and swallowed.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("com.lornera.wuliubao.view.activity.main.onreceivelocation")) {
					Log.i(TAG, "receive push get action");
					setLoc();
				}
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}

	};

	private void setLoc() {
		BDLocation loc = Utility.getCurrentLocation(activity);
		// With no cached location, nothing happens. Otherwise the user marker is added, the map
		// moves there, and nearby trucks are requested, in that order.
		if (loc != null) {
			// 添加用户位置标记
			addMarkerCurrent(
					new LatLng(loc.getLatitude(), loc.getLongitude()),
					R.drawable.icon_location);
			// 移动到用户位置
			moveToPosition(loc.getLatitude(), loc.getLongitude());
			// 获取附近的点
			getNearby(loc.getLatitude(), loc.getLongitude());
		}
	}

	private void setNearby() {
		// Old truck markers are removed first, so repeated queries never stack markers.
		clearAroundMarkers();
		Marker m;
		Bundle data;
		if (nearbyList != null && nearbyList.size() > 0) {
			for (int i = 0; i < nearbyList.size(); i++) {
				// Points whose type is "gps" get icon_map_truck, and every other type, null
				// included, gets icon_map_truck_bei.
				if ("gps".equals(nearbyList.get(i).getType()))
					m = addMarkerBottom(new LatLng(nearbyList.get(i).getLocation()[0],
							nearbyList.get(i).getLocation()[1]), R.drawable.icon_map_truck);
				else
					m = addMarkerBottom(new LatLng(nearbyList.get(i).getLocation()[0],
							nearbyList.get(i).getLocation()[1]), R.drawable.icon_map_truck_bei);	
				// The type and dbId in the extras are what the marker click listener reads to call
				// getInfo.
				data = new Bundle();
				data.putString("KEY_TYPE", nearbyList.get(i).getType());
				data.putString("KEY_ID", nearbyList.get(i).getDbId());
				m.setExtraInfo(data);
			}
		}
	}

	/**
	 * 销毁
	 */
	public void onDestroy() {

		// 注销广播接收
		try {
			// Unregisters the receiver, then destroys the map. An exception from either step is
			// printed and not rethrown.
			Log.i(TAG, "onDestroy ===> unregisterReceiver");
			if (mBroadcastReceiver != null) {
				activity.unregisterReceiver(mBroadcastReceiver);
			}
			// 在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
			if (mMapView != null) {
				mMapView.onDestroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		// 在activity执行onResume时执行mMapView. onResume ()，重新绘制加载地图
		if (mMapView != null) {
			// Forwarded from the activity's onResume so the map redraws.
			mMapView.onResume();
		}
	}

	public void onPause() {
		// 在activity执行onPause时执行mMapView. onPause ()，暂停地图的绘制
		if (mMapView != null) {
			// Forwarded from the activity's onPause so map drawing pauses.
			mMapView.onPause();
		}
	}

	/**
	 * Called once from initData and paired with the unregister in onDestroy.
	 */
	public void registerBroadcastReceiver() {
		Log.i(TAG, "registerBroadcastReceiver");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.lornera.wuliubao.view.activity.main.onreceivelocation");
		activity.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	public void doWhenActive() {
	}

	//getData()是获取运输的信息
	private void getData() {
		// Requests page 1 of up to 200 waybills in state "underway". Icons show the outcome:
		// icon_mainpage_btn2 means the panel is open, btn1 means it is closed, and right_jiantou
		// means an error that judgeStatusCode did not handle.
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("page", 1);
			map.put("size", 200);
			map.put("state", "underway");// 进行中
			bean.setRequestDataMap(map);
			bean.setContext(activity);
			bean.setRequestUrl("shipper/waybill");
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			activity.serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
							try {
								progress.setVisibility(View.GONE);
								img_handler.setOnClickListener(PublishLayout.this);
								if (statusCode == 200) {
									if (Utility.isNotNull(json)) {
										img_handler.setImageResource(R.drawable.icon_mainpage_btn2);
										right_data.setVisibility(View.VISIBLE);

										JSONArray ja = new JSONArray(json);
										// The list is cleared only after a non-empty body arrives,
										// so an error keeps the previous rows.
										list.clear();
										for (int i = 0; i < ja.length(); i++) {
											list.add(new Gson().fromJson(ja
													.getJSONObject(i)
													.toString(),
													OrderListParserBean.class));

										}
										// Both branches refresh the adapter. With zero rows the
										// list shows its empty view, which now carries the
										// no-orders text.
										if (list.size() == 0) {
											 adapterOrder.notifyDataSetChanged();
											 listorder_empty_data.setVisibility(View.VISIBLE);
											 listorder_empty_data.setText("还没有进行中的订单");
										} else {
											adapterOrder.notifyDataSetChanged();
										}
									} else {
										img_handler.setImageResource(R.drawable.icon_mainpage_btn1);
										activity.showToastShort("获取订单失败");
									}
								} else {
									if (!Utility.judgeStatusCode(activity,
											statusCode, json)) {
										img_handler.setImageResource(R.drawable.right_jiantou);
										activity.showToastShort("获取订单失败");
									}
								}
							} catch (Exception e) {
								LogTool.e(json, e);
							}
						}
					}, true);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	private void getData(final String id) {
		// Fetches one waybill's detail and passes the vehicle owner's name, plate number and
		// phone, plus the waybill and order ids, to userLocation.
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", id);
			bean.setRequestDataMap(map);
			bean.setContext(activity);
			bean.setRequestUrl("shipper/waybill");
			bean.setParseClass(OrderDetailParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			activity.serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<OrderDetailParserBean>() {

						@Override
						public void processData(int statusCode,
								OrderDetailParserBean parserObject, String json) {
							if (statusCode == 200) {
								if (parserObject != null) {
									// The order id is joined with "" to make a String for the path
									// and the extras.
									userLocation(parserObject.getOrder().getVehicleOwner().getRealName(), parserObject.getOrder().getVehicleOwner().getVehicle().getPlateNumber()
											, parserObject.getOrder().getVehicleOwner().getPhone(), parserObject.getOrder().getWaybillId(), parserObject.getOrder().getId() + "");
									
								} else {
									activity.showToastShort("获取位置信息失败");
								}
							} else {
								if (!Utility.judgeStatusCode(activity, statusCode,
										json)) {
									activity.showToastShort("获取位置信息失败");
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	  /**
	   * Builds the path from the waybill id and order id, then fetches the truck's location.
	   */
	  private void userLocation(final String name , final String carnum, final String phone, final String  waybillid, final String  orderid){
		    RequestBean bean = new RequestBean();
		    String RequestUrl = "shipper/waybill/" + waybillid + "/order/" + orderid + "/location";
		            bean.setContext(activity);
		            bean.setRequestUrl(RequestUrl);
		            bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
		            bean.setNeedEncrypting(false);
		            bean.setHttpType(5);
		               activity.serverDataManager.getDataFromServerHttpGet(bean,
		                              new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {
		     
		                               @Override
		                               public void processData(int statusCode,
		                                            OrderDetailParserBean.OrderLocationParserBean paramObject, String json) {
		                                    if (statusCode == 200) {
		                                        // Both coordinates must be strictly positive to
		                                        // count as a location. For example, lat 31.2 with
		                                        // lng 121.5 passes, while 0,0 or any negative value
		                                        // shows the failure toast.
		                                        if (paramObject != null && paramObject.getLatlng()!= null && paramObject.getLatlng().getLat()>0 && paramObject.getLatlng().getLng()>0) {
                                                    // The raw response JSON goes along as KEY_OBJECT,
                                                    // with the driver fields and isunderway set to true.
                                                    activity.startActivity(new Intent(activity,
                                                            CarLocationActivity.class).
                                                                    putExtra("KEY_OBJECT", json).
                                                                    putExtra("KEY_FROM", ComParams.FROM_ORDER_USERLIST)
                                                              .putExtra("carnum",carnum)
                                                              .putExtra("phone", phone)
                                                              .putExtra("name",name)
                                                              .putExtra("waybillid",waybillid)
                                                              .putExtra("orderid", orderid)
                                                              .putExtra("isunderway",true)
                                                            );
		                                        } else {
		                                             activity.showToastShort("获取位置信息失败");
		                                        }
		                                    } else {
		                                       // Unhandled errors here show a shorter toast text
		                                       // than the null-location case does.
		                                       if (!Utility.judgeStatusCode(activity, statusCode,
		                                                                 json)) {
		                                            activity.showToastShort("获取位置失败");
		                                        }
		                                    }
		                               }
		                          }, false);
		}
	
}
