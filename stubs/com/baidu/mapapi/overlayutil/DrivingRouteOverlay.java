// Stands in for com.baidu.mapapi.overlayutil.DrivingRouteOverlay, the Baidu SDK demo's overlay of a driving route.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.Overlay;

import java.util.ArrayList;
import java.util.List;

/** The app only removes a route overlay; it never builds one, so this one holds no overlays until given some. */
public class DrivingRouteOverlay {
	protected final List<Overlay> overlays = new ArrayList<Overlay>();

	/** Takes every overlay of the route off the map. */
	public void removeFromMap() {
		for (Overlay overlay : overlays) {
			overlay.remove();
		}
		overlays.clear();
	}
}
