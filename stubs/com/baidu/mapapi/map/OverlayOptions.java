// Stands in for the Baidu map SDK's com.baidu.mapapi.map.OverlayOptions (the options an overlay is built from).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	/** Builds the overlay that BaiduMap.addOverlay adds. */
	abstract Overlay createOverlay();
}
