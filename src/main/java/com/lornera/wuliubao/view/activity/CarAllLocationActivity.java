/*
 * Shows the user's position and the locations of favorited drivers' trucks on a Baidu map, with a
 * name search that lists matching drivers and focuses the map on one of them. setLoc places the
 * current-position marker and calls getCar, which fills list_my from the server. setNearby then
 * draws one truck marker per entry, each tagged with a Bundle holding type, id, converted
 * coordinates and a "getinfo" flag. Tapping a "true" marker fetches vehicle details through
 * getInfo and shows them with showPop. A searched driver gets a single "false" marker whose
 * details come from the searchBean and locationbean fields instead.
 */
package com.lornera.wuliubao.view.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.FavoriteCarMapAdapter;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;
import com.lornera.wuliubao.domain.LocationSearchParserBean;
import com.lornera.wuliubao.domain.RectPointParserBean;
import com.lornera.wuliubao.domain.TrackInfoParserBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class CarAllLocationActivity extends BaseMapActivity{
	
	/**
	 * Truck locations from favor/driver/locations, from which setNearby draws markers. It is
	 * emptied when a search result is picked, so only that driver's marker remains.
	 */
	private List<RectPointParserBean> list_my;
	private List<RectPointParserBean> list_all;
	private RelativeLayout map_lay;
	
	private LinearLayout search_lay;
	private Button searchBtn;
	private EditText et;
	private LinearLayout listview_lay;
	private ListView listView;
	private ImageView favorite_car_et_clear;
	private Button refresh_btn;
	FavoriteCarMapAdapter adapter;
	private List<FavoriteCarParserBean> list_search;//收藏司机搜索列表
	/**
	 * Last tapped "true" marker. getInfo shows its reply only while this marker still carries the
	 * requested type and id, so a late reply to an earlier tap is dropped.
	 */
	private Marker currentMarker;
	private InfoWindow mInfoWindow;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_allcar_location);
		
		// Created before any request, so getCar's callback can clear it without a null check.
		list_my = new ArrayList<RectPointParserBean>();
		
		map_lay = (RelativeLayout)findViewById(R.id.map_lay);
		// Scale and zoom controls are turned off. The MapView is built in code and inserted at
		// index 0 of map_lay so the other children are drawn over it.
		BaiduMapOptions opts=new BaiduMapOptions();    
		
		opts.scaleControlEnabled(false);  
		opts.zoomControlsEnabled(false);
		mMapView = new MapView(this, opts);
		map_lay.addView(mMapView,0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		search_lay = (LinearLayout)findViewById(R.id.search_lay);
		searchBtn = (Button)findViewById(R.id.search_btn);
		et = (EditText)findViewById(R.id.favorite_car_et);
		listview_lay =(LinearLayout)findViewById(R.id.listview_lay);
		listView = (ListView)findViewById(R.id.listview);
		favorite_car_et_clear=(ImageView)findViewById(R.id.favorite_car_et_clear);
		refresh_btn = (Button)findViewById(R.id.refresh_btn);
		
		favorite_car_et_clear.setOnClickListener(this);
		// The clear button shows and hides with its frame, which also holds its word.
		((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
		searchBtn.setOnClickListener(this);
		refresh_btn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("我的车队");	
		initMapView();
		
		// Each edit that leaves text runs a silent name search. Clearing the field hides the clear
		// frame and the result list instead.
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!"".equals(s.toString())) {
					((View) favorite_car_et_clear.getParent()).setVisibility(View.VISIBLE);
					mBaiduMap.hideInfoWindow();
					// isSearch is false here, so an empty result raises no toast and the request
					// runs with its last argument true.
					getCarSearch(s.toString(),false);
				} else {
					((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
					listview_lay.setVisibility(View.GONE);
				}

			}
		});
		
		// Marker taps split on the "getinfo" flag stored in the marker's Bundle.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				if(marker.getExtraInfo()!=null){
					String flag = marker.getExtraInfo().getString("getinfo");
					// Fleet markers from setNearby: recentre and zoom on the stored coordinates,
					// remember the marker, then ask the server for its details.
					if("true".equals(flag)){
						String type = marker.getExtraInfo().getString("KEY_TYPE");
						String id = marker.getExtraInfo().getString("KEY_ID");
						double lat = marker.getExtraInfo().getDouble("lat");
						double lng = marker.getExtraInfo().getDouble("lng");
						moveToPositionMax(lat,lng);
						currentMarker = marker;
						getInfo(type, id);
					}else{
						
						// A "false" marker comes from getLocation for the chosen search result.
						// Its popup is built from the cached searchBean and locationbean without a
						// request. Once a refresh or empty search has nulled both, the tap does
						// nothing.
						if(searchBean!=null&&locationbean!=null){
							LatLng latlng = LocationUtil.gg2bd(locationbean.getLatlng().getLat(), locationbean.getLatlng().getLng());
							showPop(marker,searchBean.getDriverName(), searchBean.getPlateNumber(), searchBean.getDriverPhone(), searchBean.getModel(),searchBean.getLength()+"");
							moveToPositionMax(latlng.latitude, latlng.longitude);

							// Re-tags the marker with a fresh Bundle holding only the "false"
							// flag.
							Bundle data = new Bundle();
							data.putString("getinfo", "false");
							marker.setExtraInfo(data);
						
						}
					}
					
				}else{
					// A marker with no Bundle only closes any open popup.
					mBaiduMap.hideInfoWindow();
				}
				return false;
			}
		});
		
		// A tap on empty map or on a POI closes both the popup and the result list.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				mBaiduMap.hideInfoWindow();
				listview_lay.setVisibility(View.GONE);
				return false;
			}
			
			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();
				listview_lay.setVisibility(View.GONE);
			}
		});
		
		// The title bar's right button gets the more icon but closes the activity when pressed.
		FrameLayout moreBtn =(FrameLayout)findViewById(R.id.common_title_btn_right);
		ImageView iv =(ImageView)findViewById(R.id.common_title_btn_right_iv);
		iv.setImageResource(R.drawable.icon_more_2);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		moreBtn.setVisibility(View.VISIBLE);
		
		setLoc();
		
		// Picking a row clears list_my first, so setNearby only removes the fleet markers. It then
		// stores the row as searchBean and requests that driver's location. For example, tapping
		// row 2 stores list_search.get(2) and requests that entry's location by its id.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if(list_my!=null){
					list_my.clear();
				}
				setNearby();
						
				searchBean=list_search.get(position);
				getLocation(list_search.get(position), list_search.get(position).getId());
				
				listview_lay.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * The chosen search result and its fetched location. Marker taps read them, and the
	 * empty-search and refresh branches of onClick reset both to null.
	 */
	FavoriteCarParserBean searchBean;
	LocationSearchParserBean locationbean;
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.favorite_car_et_clear:
			et.setText("");
			listview_lay.setVisibility(View.GONE);
			((View) favorite_car_et_clear.getParent()).setVisibility(View.GONE);
			break;
		case R.id.search_btn:
			
			// The query is trimmed, so whitespace-only input counts as empty and resets the map to
			// the current position and full fleet through setLoc.
			String searchStr = et.getText().toString().trim();
			if("".equals(searchStr)){
				clearAroundMarkers();
				mBaiduMap.hideInfoWindow();
				setLoc();
				et.setText("");
				searchBean=null;
				locationbean=null;
			}else{
				// The search field's window token: getCurrentFocus() is null when no view has focus.
				ViewUtil.hideSoftInput(this, et
						.getWindowToken());
				// isSearch is true, so a search with no matches shows a toast.
				getCarSearch(searchStr,true);
			}
			break;
		case R.id.refresh_btn:
			// Refresh also calls getCar directly, so the fleet reloads even when setLoc finds no
			// current location and does nothing.
			clearAroundMarkers();
			mBaiduMap.hideInfoWindow();
			setLoc();
			et.setText("");
			getCar(false);
			searchBean=null;
			locationbean=null;
			break;
			default:
				break;
		}
	}
	
	/**
	 * Utility.getCurrentLocation can return null. Then no marker is placed and no fleet request is
	 * made. These coordinates go onto the map unconverted, while server points pass through
	 * LocationUtil.gg2bd.
	 */
	private void setLoc(){
		BDLocation loc=Utility.getCurrentLocation(this);
		if(loc!=null){
			addMarkerCurrent(new LatLng(loc.getLatitude(),loc.getLongitude()), R.drawable.icon_location);
			moveToPosition(loc.getLatitude(), loc.getLongitude());
			getCar(false);
		}
	}
	
	/**
	 * Clears the previous around-markers and then draws one truck per list_my entry.
	 * getLocation()[0] is the latitude and [1] the longitude, both converted by gg2bd. The Bundle
	 * keys written here are the ones read back by the marker listener and by getInfo's stale
	 * check. With an empty list the map is only cleared.
	 */
	private void setNearby(){
		clearAroundMarkers();
		if(list_my!=null&&list_my.size()>0){
			for(int i=0;i<list_my.size();i++){
				LatLng latlng = LocationUtil.gg2bd(list_my.get(i).getLocation()[0], list_my.get(i).getLocation()[1]);
				Marker m = addMarkerBottom(new LatLng(latlng.latitude, latlng.longitude), R.drawable.icon_map_truck);
				Bundle data = new Bundle();
				data.putString("KEY_TYPE", list_my.get(i).getType());
				data.putString("KEY_ID", list_my.get(i).getId());
				data.putString("getinfo", "true");
				data.putDouble("lat", latlng.latitude);
				data.putDouble("lng", latlng.longitude);
				m.setExtraInfo(data);
			}
		}
	}
	
	/** 弹出框 **/
	private void showPop(Marker marker , final String name,final String platenumber,final String phone , final String model, String length) {
		LatLng pt= marker.getPosition();
		View view = LayoutInflater.from(this).inflate(R.layout.car_location_pop_layout, null);
		TextView nameTV = (TextView)view.findViewById(R.id.car_pop_name);
		TextView numTV = (TextView)view.findViewById(R.id.car_pop_num);
		TextView addressTV = (TextView)view.findViewById(R.id.car_pop_address);
		TextView timeTV = (TextView)view.findViewById(R.id.car_pop_time);
		nameTV.setText("姓名："+name);
		numTV.setText("车牌号："+platenumber);
		// The model code maps to a label, and any other non-empty code shows "其他". A null or empty
		// model leaves the type view as inflated, and the same holds for length.
		if(Utility.isNotNull(model)){
			String type="";
			if(model.equals("high_sided")){
				type="高栏";
			}else if(model.equals("flatbed")){
				type="平板";
			}else if(model.equals("van")){
				type="箱式";
			}else{
				type="其他";
			}
			addressTV.setText("车型：" + type);
		}
		if(Utility.isNotNull(length)){
			timeTV.setText("车长："+length+"米");
		}
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.car_pop_call);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Utility.callPhone(CarAllLocationActivity.this, phone);
			}
		};

		// Tapping the popup dials the driver's phone.
		InfoWindow.OnInfoWindowClickListener listener2 = new InfoWindow.OnInfoWindowClickListener(){
			@Override
			public void onInfoWindowClick() {
				Utility.callPhone(CarAllLocationActivity.this, phone);
			}
		}; 

		// The popup is anchored at the marker's position.
		mInfoWindow = new InfoWindow(view,pt,listener2);
		mBaiduMap.showInfoWindow(mInfoWindow);
		
	}
	/**
	 * 获取地图上所有车辆信息(默认为车队车)
	 */
	public void getCar(final boolean inSilence){
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favor/driver/locations");
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<BaseParserBean>() {
				@Override
				public void processData(int statusCode, BaseParserBean parserObject, String json) {
					try {
						if (statusCode == 200) {
							if(Utility.isNotNull(json)){
								JSONArray ja =new JSONArray(json);
								list_my.clear();
								if(ja!=null&&ja.length()>0){
									for(int i=0;i<ja.length();i++){
										RectPointParserBean bean = new Gson().fromJson(ja.getJSONObject(i).toString(), RectPointParserBean.class);
										list_my.add(bean);
									}
								}
								setNearby();
							}
						}else{
							boolean isConflict=Utility.judgeStatusCode(CarAllLocationActivity.this, statusCode, json);
							if(!isConflict){
								showToastShort("获取信息失败");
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
	 * Makes a GET to favor/driver/map/vehicle with type and id, with the reply parsed into
	 * TrackInfoParserBean. Failure handling matches getCar.
	 */
	private void getInfo(final String type , final String id){
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("type", type);
			map.put("id", id);
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favor/driver/map/vehicle");
			bean.setParseClass(TrackInfoParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<TrackInfoParserBean>() {
				@Override
				public void processData(int statusCode, TrackInfoParserBean parserObject, String json) {
					try {
						if (statusCode == 200) {
							if(parserObject!=null){
								if(currentMarker!=null&&currentMarker.getExtraInfo().getString("KEY_TYPE").equals(type)&&currentMarker.getExtraInfo().getString("KEY_ID").equals(id)){
									showPop(currentMarker,parserObject.getDriverName(), parserObject.getPlateNumber(), parserObject.getDriverPhone(), parserObject.getModel(),parserObject.getLength());
								}
							}
						}else{
							boolean isConflict=Utility.judgeStatusCode(CarAllLocationActivity.this, statusCode, json);
							if(!isConflict){
								showToastShort("获取货车信息失败");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes a GET to favor/driver filtered by name. Each 200 reply rebuilds list_search in place
	 * and gives a new adapter the list and the query text.
	 */
	private void getCarSearch(String searchStr,final boolean isSearch) {
		final String str = searchStr;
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
								BaseParserBean parserObject,
								String json) {
							try {
								if (statusCode == 200) {
									if (Utility.isNotNull(json)) {
										if (list_search == null) {
											list_search = new ArrayList<FavoriteCarParserBean>();
										} else {
											list_search.clear();
										}
										JSONArray ja = new JSONArray(json);
										if (ja != null) {
											for (int i = 0; i < ja.length(); i++) {
												FavoriteCarParserBean itemBean = new Gson().fromJson(ja.getJSONObject(i).toString(), FavoriteCarParserBean.class);
												list_search.add(itemBean);
											}
											// The result list is shown only when there are
											// matches. With none, it keeps its current visibility,
											// and only an explicit search shows a toast.
											if (list_search.size() > 0) {
												listview_lay.setVisibility(View.VISIBLE);
											} else if(isSearch){
												showToastShort("没有搜索到相关车辆信息！");
											}
										}
										adapter = new FavoriteCarMapAdapter(CarAllLocationActivity.this,list_search, str);
										listView.setAdapter(adapter);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								showToastShort("搜索失败");
							}
						}
					}, isSearch?false:true);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	/**
	 * Makes a GET to favor/driver/{id}/location. On success it caches the location, empties
	 * list_my, and adds one truck marker at the converted point. It then zooms to the marker and
	 * opens the popup with the search result's details. The marker is tagged "false" so later taps
	 * reuse the cache. A non-200 status, a null result or any exception shows a failure toast.
	 */
	private void getLocation(final FavoriteCarParserBean vo , String id) {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("favor/driver/" + id + "/location");
			bean.setNeedEncrypting(false);
			bean.setParseClass(LocationSearchParserBean.class);
			bean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<LocationSearchParserBean>() {

						@Override
						public void processData(int statusCode,
								LocationSearchParserBean parserObject,
								String json) {
							try {
								if (statusCode == 200&&parserObject!=null) {
									locationbean = parserObject;
									
									if(list_my!=null){
										list_my.clear();
									}

									LatLng latlng = LocationUtil.gg2bd(parserObject.getLatlng().getLat(), parserObject.getLatlng().getLng());
									Marker m = addMarkerBottom(latlng, R.drawable.icon_map_truck);
									moveToPositionMax(latlng.latitude, latlng.longitude);
									showPop(m,vo.getDriverName(), vo.getPlateNumber(), vo.getDriverPhone(), vo.getModel(),vo.getLength()+"");

									Bundle data = new Bundle();
									data.putString("getinfo", "false");
									m.setExtraInfo(data);
								
								} else {
									showToastShort("获取位置信息失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								showToastShort("获取位置信息失败");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	
	/**
	 * Back first closes an open result list and consumes the key. Only a later back press reaches
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& listview_lay.isShown()) {
			listview_lay.setVisibility(View.GONE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	

}
