// Stands in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions (the builder of a Marker).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	// The SDK's default anchor is the bottom centre of the icon.
	private float anchorX = 0.5f;
	private float anchorY = 1.0f;
	private int zIndex;
	private boolean draggable;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** Fractions of the icon's width and height, 0 to 1; out of range values are ignored. */
	public MarkerOptions anchor(float anchorX, float anchorY) {
		if (anchorX >= 0 && anchorX <= 1 && anchorY >= 0 && anchorY <= 1) {
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	@Override
	Overlay createOverlay() {
		// The SDK requires both, and throws for a marker without them.
		if (position == null) {
			throw new IllegalArgumentException("when you add a marker, you must set the position");
		}
		if (icon == null) {
			throw new IllegalArgumentException("when you add a marker, you must set the icon");
		}
		Marker marker = new Marker();
		marker.position = position;
		marker.icon = icon;
		marker.anchorX = anchorX;
		marker.anchorY = anchorY;
		marker.zIndex = zIndex;
		marker.draggable = draggable;
		return marker;
	}
}
