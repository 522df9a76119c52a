// Stands in for the Baidu map SDK's com.baidu.mapapi.map.Marker (an icon at a point, made from MarkerOptions).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	LatLng position;
	BitmapDescriptor icon;
	float anchorX;
	float anchorY;
	boolean draggable;

	Marker() {
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
