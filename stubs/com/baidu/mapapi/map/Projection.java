// Stands in for the Baidu map SDK's com.baidu.mapapi.map.Projection (screen pixels <-> LatLng for the map's current status).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * A Web-Mercator projection: at zoom z the world is 256 * 2^z pixels wide, and the map's centre
 * sits at the centre of the MapView (its current width and height; (0, 0) before layout).
 */
public final class Projection {
	private static final double MAX_LAT = 85.05112878;
	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng point) {
		if (point == null) {
			return null;
		}
		double size = worldSize(map.zoom);
		double cx = worldX(map.target.longitude, size), cy = worldY(map.target.latitude, size);
		double x = worldX(point.longitude, size) - cx + map.viewWidth() / 2.0;
		double y = worldY(point.latitude, size) - cy + map.viewHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		if (point == null) {
			return null;
		}
		double size = worldSize(map.zoom);
		double wx = worldX(map.target.longitude, size) + point.x - map.viewWidth() / 2.0;
		double wy = worldY(map.target.latitude, size) + point.y - map.viewHeight() / 2.0;
		double lng = wx / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new LatLng(lat, lng);
	}

	private static double worldSize(float zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(double lng, double size) {
		return (lng + 180.0) / 360.0 * size;
	}

	private static double worldY(double lat, double size) {
		double rad = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * size;
	}
}
