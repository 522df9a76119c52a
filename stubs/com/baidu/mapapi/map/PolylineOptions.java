// Stands in for the Baidu map SDK's com.baidu.mapapi.map.PolylineOptions (the builder of a Polyline).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
	private List<LatLng> points;
	// The SDK's defaults: 5 px wide, black.
	private int width = 5;
	private int color = 0xFF000000;

	public PolylineOptions() {
	}

	/** As in the SDK, a line needs at least 2 points and no null point. */
	public PolylineOptions points(List<LatLng> points) {
		if (points == null) {
			throw new IllegalArgumentException("points list can not be null");
		}
		if (points.size() < 2) {
			throw new IllegalArgumentException("points count can not less than 2");
		}
		if (points.contains(null)) {
			throw new IllegalArgumentException("points list can not contains null");
		}
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(points));
		return this;
	}

	public PolylineOptions width(int width) {
		if (width > 0) {
			this.width = width;
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	@Override
	Overlay createOverlay() {
		if (points == null) {
			throw new IllegalStateException("when you add polyline, you must at least supply 2 points");
		}
		Polyline polyline = new Polyline();
		polyline.points = points;
		polyline.width = width;
		polyline.color = color;
		return polyline;
	}
}
