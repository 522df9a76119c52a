// Stands in for the Baidu map SDK's com.baidu.mapapi.map.InfoWindow (the old v3.0 form: a View shown above a point, with a click listener).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * BaiduMap.showInfoWindow adds the view to the MapView, its bottom centre on the point; with a
 * listener, the MapView takes every tap inside the view and calls the listener.
 */
public class InfoWindow {
	final View view;
	final LatLng position;
	final OnInfoWindowClickListener listener;

	public InfoWindow(View view, LatLng position, OnInfoWindowClickListener listener) {
		if (view == null || position == null) {
			throw new IllegalArgumentException("view and position can not be null");
		}
		this.view = view;
		this.position = position;
		this.listener = listener;
	}

	/** Test-facing, not in the v3.0 SDK. */
	public View getView() {
		return view;
	}

	/** Test-facing, not in the v3.0 SDK. */
	public LatLng getPosition() {
		return position;
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
