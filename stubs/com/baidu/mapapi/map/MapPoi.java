// Stands in for the Baidu map SDK's com.baidu.mapapi.map.MapPoi (a labelled place on the base map, passed to onMapPoiClick).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** This stand-in's base map has no labelled places, so only a test makes one (hence the public constructor). */
public final class MapPoi {
	private final LatLng position;

	public MapPoi(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
