/*
 * Holds Baidu map state for MainActivity and offers marker and camera helpers that draw on it.
 * initMapView takes the BaiduMap from mMapView, so mMapView has to be assigned first, and the
 * marker and move helpers all draw on the map it sets. A marker added by addMarkerCurrent replaces
 * the previous current one, while bottom- and centre-anchored markers pile up in aroundMarkers
 * until clearAroundMarkers removes them all together. The geocoder and vibrator come from the
 * MyApplication instance behind the activity.
 */
package com.lornera.wuliubao.control.helper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapHelper {
	protected BaiduMap mBaiduMap;
	protected DrivingRouteOverlay drivingLine;
	protected MapView mMapView;
	protected MainActivity activity;
	protected Marker mineMarker;
	protected Marker moveMarker;
	protected Marker currentMarker;
	protected Map<String, Marker> driverMarkerMap = new HashMap<String, Marker>();
	protected int moveMarkerResId = R.drawable.icon_location;
	protected List<Marker> aroundMarkers = new ArrayList<Marker>();
	protected Marker driverMarker;

	public MapHelper(MainActivity activity) {
		this.activity = activity;
	}

	protected GeoCoder getGeoSearch() {
		// Returns the GeoCoder held by the application, so every helper shares that one instance.
		return ((MyApplication) activity.getApplication()).mGeoSearch;
	}

	/**
	 * Vibrates for 400 milliseconds through the vibrator held by the application.
	 */
	protected void startVibratorShort() {
		((MyApplication) activity.getApplication()).mVibrator.vibrate(400);
	}

	/**
	 * Anchor (0.5, 1) puts the icon's bottom centre on the point, like a pin, and zIndex 15 draws
	 * it above the surrounding markers at 14.
	 */
	protected Marker addMarkerCurrent(LatLng point, int resId) {// 当前图层，替换上一个当前Marker
		if (currentMarker != null)
			currentMarker.remove();
		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().anchor(0.5f, 1f)
				.position(point).icon(bitmap).zIndex(15);
		// 在地图上添加Marker，并显示
		currentMarker = (Marker) (mBaiduMap.addOverlay(option));
		return currentMarker;
	}

	protected Marker addMarkerBottom(LatLng point, int resId) {// 底部锚点的周边图层

		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().anchor(0.5f, 1f)
				.position(point).icon(bitmap).zIndex(14);
		// 在地图上添加Marker，并显示
		aroundMarkers.add((Marker) (mBaiduMap.addOverlay(option)));
		// The marker just added is the last list element, so it is read back from there.
		return aroundMarkers.get(aroundMarkers.size()-1);
	}
	/**
	 * Anchor (0.5, 0.5) puts the icon's middle on the point, and no zIndex is set.
	 */
	protected Marker addMarkerCenter(LatLng point, int resId) {// 中心锚点的周边图层
		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().anchor(0.5f, 0.5f)
				.position(point).icon(bitmap);
		// 在地图上添加Marker，并显示
		aroundMarkers.add((Marker) (mBaiduMap.addOverlay(option)));
		return aroundMarkers.get(aroundMarkers.size()-1);
	}

	protected void clearAroundMarkers() {
		// Each marker is taken off the map before the list is emptied; clearing only the list
		// would leave the overlays drawn.
		for(int i=0;i<aroundMarkers.size();i++){
			aroundMarkers.get(i).remove();
		}
		aroundMarkers.clear();
	}
	/**
	 * Jumps straight to the point at zoom level 13, with no animation.
	 */
	protected void moveToPosition(double lat, double lng) {
		// 地图移动到中心位置
		// 定义地图状态
		MapStatus mMapStatus = new MapStatus.Builder().target(new LatLng(lat, lng)).zoom(13)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	protected void initMapView() {
		// With no view the map stays null, so the marker and move helpers cannot run until a later
		// call finds a view.
		if (mMapView != null) {
			mBaiduMap = mMapView.getMap();
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		}
	}
}
