// Stands in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus (the camera: centre, zoom level and visible bounds).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
	/** The centre of the map */
	public final LatLng target;
	/** The zoom level, 3 to 19 */
	public final float zoom;
	/**
	 * The area the map view shows. Set on the statuses the map reports (getMapStatus and the
	 * status-change callbacks), null on statuses built with the Builder.
	 */
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.bound = bound;
	}

	@Override
	public String toString() {
		return "target: " + target + "; zoom: " + zoom + "; bound: " + bound;
	}

	public static final class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder() {
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/** A part that was not set (null target, NaN zoom) keeps the map's current value when applied. */
		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
