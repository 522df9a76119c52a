// Stands in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (something drawn on the map: a Marker or a Polyline).
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
	/** The map that shows this overlay; null once removed */
	BaiduMap map;
	int zIndex;
	private Bundle extraInfo;

	/** Takes the overlay off its map. It keeps its data, so it can still be read afterwards. */
	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
		}
	}

	/** The Bundle set with setExtraInfo, the same object; null if none was set. */
	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}
}
