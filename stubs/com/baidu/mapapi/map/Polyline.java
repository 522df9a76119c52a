// Stands in for the Baidu map SDK's com.baidu.mapapi.map.Polyline (a line through points, made from PolylineOptions).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
	List<LatLng> points;
	int color;
	int width;

	Polyline() {
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
