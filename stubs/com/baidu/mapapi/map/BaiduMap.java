// Stands in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (the state of one MapView: overlays, info window, status, listeners).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Everything is kept in memory and drawn by the MapView. A status change (setMapStatus,
 * animateMapStatus) takes effect at once; the status-change listener then gets
 * onMapStatusChangeStart, onMapStatusChange and onMapStatusChangeFinish, posted to the main
 * thread as the SDK does after the map has moved (and, before the MapView's first layout, once
 * it has a size).
 */
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 19f;

	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final List<Runnable> waitingForLayout = new ArrayList<Runnable>();
	private InfoWindow infoWindow;
	private int mapType = MAP_TYPE_NORMAL;
	// The SDK's initial status: Beijing at zoom 12
	LatLng target = new LatLng(39.915, 116.404);
	float zoom = 12f;

	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapStatusChangeListener onMapStatusChangeListener;
	private OnMarkerDragListener onMarkerDragListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * The type is stored but never read: the MapView draws the same plain background for every
	 * type, where the SDK switches base maps such as satellite.
	 */
	public void setMapType(int mapType) {
		this.mapType = mapType;
		mapView.invalidate();
	}

	/** Adds the overlay the options describe and returns it (a Marker for MarkerOptions, a Polyline for PolylineOptions). */
	public Overlay addOverlay(OverlayOptions options) {
		if (options == null) {
			throw new IllegalArgumentException("overlay options can not be null");
		}
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		mapView.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		overlay.map = null;
		mapView.invalidate();
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		for (Overlay overlay : overlays) {
			overlay.map = null;
		}
		overlays.clear();
		hideInfoWindow();
		mapView.invalidate();
	}

	/** The overlays on the map, in the order they were added. (Test-facing, not in the SDK.) */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	/** Shows the window, replacing the one shown before. */
	public void showInfoWindow(InfoWindow window) {
		if (window == null) {
			return;
		}
		hideInfoWindow();
		infoWindow = window;
		mapView.attachInfoWindow(window);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.detachInfoWindow(infoWindow);
			infoWindow = null;
		}
	}

	/** The window shown now, or null. (Test-facing, not in the SDK.) */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public void setMapStatus(MapStatusUpdate update) {
		applyStatus(update);
	}

	/** Moves at once, like setMapStatus: this stand-in does not animate. */
	public void animateMapStatus(MapStatusUpdate update) {
		applyStatus(update);
	}

	private void applyStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
		}
		mapView.requestLayout();
		mapView.invalidate();
		Runnable report = new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = onMapStatusChangeListener;
				if (listener != null) {
					MapStatus status = getMapStatus();
					listener.onMapStatusChangeStart(status);
					listener.onMapStatusChange(status);
					listener.onMapStatusChangeFinish(status);
				}
			}
		};
		// The SDK reports a move once the map has been drawn at its size, so a move made before the
		// MapView's first layout is reported after that layout.
		if (viewWidth() > 0 && viewHeight() > 0) {
			mainHandler.post(report);
		} else {
			waitingForLayout.add(report);
		}
	}

	/** Called by the MapView after each layout: sends the status reports that waited for a size. */
	void onLaidOut() {
		if (viewWidth() > 0 && viewHeight() > 0) {
			for (Runnable report : waitingForLayout) {
				mainHandler.post(report);
			}
			waitingForLayout.clear();
		}
	}

	/** The current centre and zoom, with bound = the area the MapView shows at its current size. */
	public MapStatus getMapStatus() {
		LatLng a = projection.fromScreenLocation(new Point(0, viewHeight()));
		LatLng b = projection.fromScreenLocation(new Point(viewWidth(), 0));
		return new MapStatus(target, zoom,
				new LatLngBounds.Builder().include(a).include(b).build());
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public Projection getProjection() {
		return projection;
	}

	int viewWidth() {
		return mapView.getWidth();
	}

	int viewHeight() {
		return mapView.getHeight();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** Test-facing, not in the SDK. */
	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** Test-facing, not in the SDK. */
	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		onMapStatusChangeListener = listener;
	}

	/** Test-facing, not in the SDK. */
	public OnMapStatusChangeListener getOnMapStatusChangeListener() {
		return onMapStatusChangeListener;
	}

	/** Kept only: this stand-in's markers cannot be dragged. */
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	/** A tap on the MapView at (x, y) px: the top marker under it gets the marker click, else the map gets a map click. */
	void onTap(Marker hit, float x, float y) {
		if (hit != null) {
			if (onMarkerClickListener != null) {
				onMarkerClickListener.onMarkerClick(hit);
			}
		} else if (onMapClickListener != null) {
			onMapClickListener.onMapClick(projection.fromScreenLocation(
					new Point(Math.round(x), Math.round(y))));
		}
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}
}
