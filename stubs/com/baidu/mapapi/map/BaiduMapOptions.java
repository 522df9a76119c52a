// Stands in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMapOptions (settings for a MapView built in code).
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	boolean scaleControlEnabled = true;
	boolean zoomControlsEnabled = true;

	public BaiduMapOptions() {
	}

	/** This stand-in draws no scale bar; the setting is kept only. */
	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		scaleControlEnabled = enabled;
		return this;
	}

	/** This stand-in draws no zoom buttons; the setting is kept only. */
	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
